/*
 * Tracks whether a mirrored object's data differs from its native peer and, unless updates are
 * paused, sends it at once through Native.manager.markPeerDirty. Pauses nest by counting, so
 * updates resume only after every pauseUpdates has been matched by resumeUpdates.
 */
package melvotra.io.nativexfer;

public class NativeMirroredHelper
{
    private final INativelyMirrored d_obj;
    private int d_pauseCounter = 0;
    private boolean d_nativeDirty = false;
    
    public NativeMirroredHelper (INativelyMirrored obj)
    {
        d_obj = obj;
    }
    
    public NativeMirroredHelper clone (INativelyMirrored clone)
    {
        // The new helper starts unpaused and clean; no state is copied.
        return new NativeMirroredHelper(clone);
    }
    
    public void pauseUpdates ()
    {
        d_pauseCounter++;
    }
    
    public void resumeUpdates()
    {
        d_pauseCounter--;
        assert d_pauseCounter >= 0;
        
        // Sends any change that was marked dirty while updates were paused.
        tryUpdate();
    }
    
    protected void tryUpdate()
    {
        if (d_pauseCounter == 0 && isNativeDirty())
            forceUpdate();
    }
    
    protected void forceUpdate()
    {
        Native.manager.markPeerDirty (d_obj);
    }
    
    public void markNativeDirty ()
    {
        d_nativeDirty = true;
        tryUpdate();
    }
    
    public void markNativeClean()
    {
        d_nativeDirty = false;
    }
    
    public final boolean isNativeDirty()
    {
        return d_nativeDirty;
    }
}

/*
 * Narrows the base object to INativelyMirrored and, when the flag goes from clean to dirty, sends
 * the base object's data at once through Native.manager.markPeerDirty; further marks while already
 * dirty send nothing.
 */
package melvotra.io.nativexfer;

public final class NativelyMirroredHelper extends NativeObjectHelper
{
    private static final long serialVersionUID = -558218550125458202L;

    public NativelyMirroredHelper (INativelyMirrored baseObj)
    {
        super(baseObj);
    }
    
    @Override
    protected INativelyMirrored getBaseObject()
    {
        return (INativelyMirrored)super.getBaseObject();
    }
    
    @Override
    public void markNativeDirty ()
    {
        if (!isNativeDirty())
        {
            super.markNativeDirty();
            Native.manager.markPeerDirty(getBaseObject());
        }
    }
}

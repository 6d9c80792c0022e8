/*
 * Ties a native peer and a dirty flag to a base object. createPeer asks Native.manager to build a
 * peer of the base object's native class under this helper's key, and registers an action that
 * deletes that peer. Deserialization and clone both call createPeer, so each of those helpers gets
 * its own peer. nativeConstructed sets the dirty flag when the constructed class equals the base
 * object's native class.
 */
package melvotra.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;

public class NativeObjectHelper extends NativeKeyedObject
{
    private static final long serialVersionUID = 4676871932476490425L;
    private boolean d_nativeDirty = false;
    private INativeObject d_baseObject;
    
    public NativeObjectHelper (INativeObject baseObj)
    {
        d_baseObject = baseObj;
    }
    
    /**
     * Marks this helper dirty when the Native side has constructed an object
     * of the base object's native class.
     * @param clazz The class of the Native object that was constructed
     */
    public void nativeConstructed(Class clazz)
    {
        if (clazz.equals (d_baseObject.resolveNativeClass()))
            markNativeDirty();
    }
    
    public void createPeer()
    {
        Native.manager.createPeer(
            d_baseObject.resolveNativeClass(), getKey().intValue());
        
        final int key = getKey();
        // The action captures only the int key, not this, so it does not hold a reference to the
        // helper.
        NativeCleanerSingleton.getCleaner().register(this, ()->{
            Native.manager.deletePeer(key);
        });
    }
    
    protected INativeObject getBaseObject()
    {
        return d_baseObject;
    }
    
    private void readObject (ObjectInputStream stream)
    throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // The stream restores only Java fields, so the native peer is created again here.
        createPeer();
    }
    
    public Object clone (INativeObject baseObj)
    {
        final NativeObjectHelper clone = (NativeObjectHelper)super.clone();
        clone.d_baseObject = baseObj;
        clone.createPeer();
        clone.markNativeClean();
        // Whatever flag the original had, the returned clone is always marked dirty.
        clone.markNativeDirty();
        
        return clone;
    }
    
    public void markNativeDirty ()
    {
        d_nativeDirty = true;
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

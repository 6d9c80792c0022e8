/*
 * Gives each instance an integer key from Native.keygen and registers a cleaner action that
 * returns the key once the instance becomes unreachable. The key is either generated or, when a
 * constructor caller supplies one, registered as given. The key is transient, so deserialized
 * objects and clones get a fresh key through ensureKeyed instead of sharing their source's key.
 */
package melvotra.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import melvotra.io.TeciLogging;
import melvotra.util.Keyable;

public class NativeKeyedObject implements Serializable, Keyable, Cloneable
{
    static final long serialVersionUID = 1L;

    private transient Integer d_key = null;
    
    public NativeKeyedObject()
    {
        ensureKeyed();
    }
    
    protected NativeKeyedObject (Integer key)
    {
        if (key == null)
            ensureKeyed();
        else
        {
            d_key = key;
            Native.keygen.registerKey(this, key);
            registerKeyedObjectCleaner();
        }
    }
    
    protected void ensureKeyed()
    {
        if (d_key != null)
            return;
        
        d_key = Native.keygen.generateKey(this);
        registerKeyedObjectCleaner();
    }
    
    private void registerKeyedObjectCleaner()
    {
        // Copied to a local so the cleaner action does not capture this; capturing it would keep
        // the object reachable and the action would not run.
        final Integer key = getKey();
        assert key != null;
        
        NativeCleanerSingleton.getCleaner().register(this, ()->{
            Native.keygen.returnKey(key, null);
        });
    }
    
    private void readObject (ObjectInputStream stream)
    throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        
        ensureKeyed();
    }
    
    public static Keyable get (int key)
    {
        return Native.keygen.get(key);
    }
    
    @Override
    public Integer getKey()
    {
        return d_key;
    }
    
    @Override
    public Object clone()
    {
        final NativeKeyedObject cloned;
        try
        {
            cloned = (NativeKeyedObject)super.clone();
            // Cleared first because ensureKeyed returns early while a key is present, which would
            // leave the clone holding its source's key.
            cloned.d_key = null;
            cloned.ensureKeyed();
            return cloned;
        }
        catch (CloneNotSupportedException e)
        {
            assert false;
            TeciLogging.logUnhandledException(e);
            return null;
        }
    }
}

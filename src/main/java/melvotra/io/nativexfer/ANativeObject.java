package melvotra.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Base of Java objects owning a native peer: the peer is created with the
 * object and deleted once the object is unreachable.
 */
public abstract class ANativeObject extends NativeKeyedObject implements INativeObject
{
   private static final long serialVersionUID = 1L;

   protected ANativeObject()
   {
      createPeer();
   }

   /** Attaches to a peer created on the native side. */
   protected ANativeObject(Integer key, long cptr)
   {
      super(key);
      if (key == null)
         Native.manager.registerPeer(this, getKey(), cptr);
   }

   private void createPeer()
   {
      Native.manager.createPeer(this);
      final int key = getKey();
      NativeCleanerSingleton.getCleaner().register(this, () -> Native.manager.deletePeer(key));
   }

   private void readObject(ObjectInputStream stream)
   throws IOException, ClassNotFoundException
   {
      stream.defaultReadObject();
      createPeer();
   }

   @Override
   public Object clone()
   {
      final ANativeObject cloned = (ANativeObject)super.clone();
      cloned.createPeer();
      return cloned;
   }
}

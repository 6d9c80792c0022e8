package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import melvotra.io.nativexfer.INativeObject;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativeMirroredHelper;
import melvotra.io.nativexfer.NativeObjectHelper;

/**
 * Base of objects in the renderer's scene graph. The peer is created at once;
 * a natively mirrored subclass calls {@link #nativeConstructed} at the end of
 * its constructor so its data is first pushed once it is complete.
 */
public abstract class ISceneObject implements INativeObject, IDisplayable, Serializable
{
   private static final long serialVersionUID = 1L;

   private final NativeObjectHelper d_peer = new NativeObjectHelper(this);
   private final NativeMirroredHelper d_mirror;

   protected ISceneObject()
   {
      d_peer.createPeer();
      d_mirror = this instanceof INativelyMirrored m ? new NativeMirroredHelper(m) : null;
   }

   @Override
   public Integer getKey()
   {
      return d_peer.getKey();
   }

   protected void nativeConstructed(Class<?> clazz)
   {
      if (clazz.equals(resolveNativeClass()))
         markNativeDirty();
   }

   public void markNativeDirty()
   {
      if (d_mirror != null)
         d_mirror.markNativeDirty();
   }

   public void markNativeClean()
   {
      if (d_mirror != null)
         d_mirror.markNativeClean();
   }
}

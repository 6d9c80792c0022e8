package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/** Base of objects drawn by the renderer on their own. */
public abstract class Object3D extends ANativeObject
{
   private static final long serialVersionUID = 1L;

   private enum Methods { setVisible }

   private boolean d_visible = true;

   protected Object3D() {}
   protected Object3D(Integer key, long cptr) { super(key, cptr); }

   public void setVisible(boolean visible)
   {
      d_visible = visible;
      Native.manager.execMethod(Object3D.class, this, Methods.setVisible, visible);
   }

   public boolean isVisible()
   {
      return d_visible;
   }
}

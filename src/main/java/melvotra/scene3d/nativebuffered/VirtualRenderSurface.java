package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

/** An off-screen surface drawn with the resources of a concrete one. */
public class VirtualRenderSurface extends ARenderSurface
{
   private static final long serialVersionUID = 1L;

   private enum Methods { setBackingSurface, render }

   public VirtualRenderSurface(IConcreteRenderSurface backingSurface)
   {
      Native.manager.execMethod(VirtualRenderSurface.class, this, Methods.setBackingSurface, backingSurface);
   }

   protected VirtualRenderSurface(Integer key, long cptr) { super(key, cptr); }

   @Override
   public Class<?> resolveNativeClass()
   {
      return VirtualRenderSurface.class;
   }

   @Override
   protected void forceRender(Viewport vp)
   {
      Native.manager.execMethod(VirtualRenderSurface.class, this, Methods.render, vp);
      Native.manager.flush();
   }
}

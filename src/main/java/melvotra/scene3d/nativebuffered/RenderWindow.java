package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

/** The renderer side of a window surface; {@link RenderComponent} draws through it. */
public class RenderWindow extends ARenderSurface implements IConcreteRenderSurface
{
   private static final long serialVersionUID = 1L;

   private enum Methods { setSharingSurface, getZValue, render }

   private IRenderSurface d_sharingSurface;

   public RenderWindow(IRenderSurface sharingSurface)
   {
      setSharingSurface(sharingSurface);
   }

   protected RenderWindow(Integer key, long cptr) { super(key, cptr); }

   @Override
   public Class<?> resolveNativeClass()
   {
      return RenderWindow.class;
   }

   public IRenderSurface getSharingSurface()
   {
      return d_sharingSurface;
   }

   public void setSharingSurface(IRenderSurface sharingSurface)
   {
      d_sharingSurface = sharingSurface;
      Native.manager.execMethod(RenderWindow.class, this, Methods.setSharingSurface, sharingSurface);
   }

   @Override
   public float getZValue(int sx, int sy)
   {
      return Native.manager.execGet(RenderWindow.class, this, Methods.getZValue, Float.class, sx, sy);
   }

   @Override
   protected void forceRender(Viewport vp)
   {
      Native.manager.execMethod(RenderWindow.class, this, Methods.render, vp);
      Native.manager.flush();
   }
}

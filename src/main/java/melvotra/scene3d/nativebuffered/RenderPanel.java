package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

/** A layout region of a render surface, kept by the renderer. */
public class RenderPanel extends ANativeObject
{
   private static final long serialVersionUID = 1L;

   public RenderPanel() {}
   protected RenderPanel(Integer key, long cptr) { super(key, cptr); }

   @Override
   public Class<?> resolveNativeClass()
   {
      return RenderPanel.class;
   }
}

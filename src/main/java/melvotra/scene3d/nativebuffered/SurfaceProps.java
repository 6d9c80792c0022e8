package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

/** The pixel format asked of a native render surface. */
public class SurfaceProps implements Serializable
{
   private static final long serialVersionUID = 1L;

   public enum CompType { RGBA, COLOR_INDEX }

   public CompType compType = CompType.RGBA;
   public int multisamples = 0;
   public int nSurfs = 2;
   public int[] nColorBits = {8, 8, 8, 8};
   public int nAccumBitPlanes = 0;
   public int[] nAccumColorBits = {0, 0, 0, 0};
   public int nDepthBits = 24;
   public int nStencilBits = 8;
}

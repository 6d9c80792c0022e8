package melvotra.scene3d.nativebuffered;

import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;

/** Display settings of geometry sent to the renderer. */
public interface INativeDisplayProps extends IDisplayProps
{
   /** @return the material the renderer shows for the given one */
   public IMaterial getNativeMat(IMaterial mat);

   /** @return the chord tolerance for tessellating curves */
   public double getCurveError();

   /** @return the chord tolerance for tessellating faces */
   public double getFaceError();
}

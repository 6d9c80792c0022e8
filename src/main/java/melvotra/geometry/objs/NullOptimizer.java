package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** Shares nothing. */
public class NullOptimizer implements IPointOptimizer
{
   @Override public Point3d getExisting(Point3d p)
   {
      return p;
   }
}

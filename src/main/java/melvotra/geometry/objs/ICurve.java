package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

public interface ICurve extends IPrimitive
{
   /** @return line segments (Mesh.PT_LINESEGS) within {@code errorTol} of the curve */
   Mesh getSegments(double errorTol);

   /** @return the closest point on the curve to {@code p} */
   Point3d project(Point3d p, double tol);

   /** @return true if explicitly closed (not merely ending where it starts) */
   default boolean isClosed()
   {
      return false;
   }

   /** @return the closed curve or null */
   default ICurve close()
   {
      return isClosed()? this : null;
   }

   ICurve reverse();

   @Override ICurve optimize(IPointOptimizer pool);

   @Override ICurve transform(TransformInfo ti, int options);
}

package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

public interface IPlanarFace extends IFace
{
   /** @return the face plane, or null if degenerate */
   Plane3d getPlaneIfValid(boolean ccw);

   default Vector3d getNormalIfValid(boolean ccw)
   {
      final Plane3d plane = getPlaneIfValid(ccw);
      return (plane == null || !plane.isValid())? null : plane.getNormal();
   }

   default Point3d project(Point3d p)
   {
      final Plane3d plane = getPlaneIfValid(true);
      return (plane == null || !plane.isValid())? new Point3d(p) : plane.projectOntoPlane(p);
   }
}

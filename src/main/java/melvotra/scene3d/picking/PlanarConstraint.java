package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;

/** Snaps points to a plane. */
public class PlanarConstraint extends AProjConstraint
{
   public final Plane3d plane;

   public PlanarConstraint(Plane3d plane)
   {
      this.plane = new Plane3d(plane).normalize();
   }

   @Override
   protected Point3d project(Point3d q, Vector3d dir)
   {
      if (dir != null)
      {
         Point3d isect = Inter3D.linePlaneIntersection(q, dir, plane, 1e-9);
         if (isect != null) return isect;
      }
      return plane.projectOntoPlane(q);
   }

   @Override
   protected Point3d nearestToRay(Point3d rayBegin, Vector3d rayDir)
   {
      return Inter3D.linePlaneIntersection(rayBegin, rayDir, plane, 1e-9);
   }

   @Override protected GeomType getType() { return GeomType.FACE; }

   @Override
   public ISnapConstraint transform(Matrix4d xform)
   {
      return new PlanarConstraint(plane.transformBy(xform));
   }
}

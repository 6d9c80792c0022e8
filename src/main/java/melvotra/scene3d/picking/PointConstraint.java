package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Snaps every point to one point. */
public class PointConstraint extends AProjConstraint
{
   public final Point3d p;

   public PointConstraint(Point3d p)
   {
      this.p = new Point3d(p);
   }

   @Override protected Point3d project(Point3d q, Vector3d dir) { return new Point3d(p); }
   @Override protected Point3d nearestToRay(Point3d rayBegin, Vector3d rayDir) { return new Point3d(p); }
   @Override protected GeomType getType() { return GeomType.VERTEX; }

   @Override
   public ISnapConstraint transform(Matrix4d xform)
   {
      Point3d q = new Point3d(p);
      xform.transform(q);
      return new PointConstraint(q);
   }
}

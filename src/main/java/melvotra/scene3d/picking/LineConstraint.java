package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;

/** Snaps points to an infinite line through p along dir. */
public class LineConstraint extends AProjConstraint
{
   public final Point3d p;
   public final Vector3d dir;

   public LineConstraint(Point3d p, Vector3d dir)
   {
      this.p = new Point3d(p);
      this.dir = new Vector3d(dir);
   }

   private Point3d at(double t)
   {
      Point3d q = new Point3d(dir);
      q.scaleAdd(t, p);
      return q;
   }

   @Override
   protected Point3d project(Point3d q, Vector3d projDir)
   {
      if (projDir != null)
      {
         Point3d onLine = new Point3d();
         Point3d onRay = new Point3d();
         if (Inter3D.lineLineProximity(onLine, onRay, p, dir, q, projDir) && onLine.distance(onRay) < 1e-9)
            return onLine;
      }
      Vector3d v = new Vector3d();
      v.sub(q, p);
      return at(v.dot(dir) / dir.lengthSquared());
   }

   @Override
   protected Point3d nearestToRay(Point3d rayBegin, Vector3d rayDir)
   {
      Point3d onLine = new Point3d();
      Point3d onRay = new Point3d();
      if (Inter3D.lineLineProximity(onLine, onRay, p, dir, rayBegin, rayDir))
         return onLine;
      return project(rayBegin, null);
   }

   @Override protected GeomType getType() { return GeomType.EDGE; }

   @Override
   public ISnapConstraint transform(Matrix4d xform)
   {
      Point3d q = new Point3d(p);
      Vector3d d = new Vector3d(dir);
      xform.transform(q);
      xform.transform(d);
      return new LineConstraint(q, d);
   }
}

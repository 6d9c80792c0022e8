package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

public class LineSeg extends ACurve implements ILinearCurve
{
   private static final long serialVersionUID = 1L;

   public final Point3d p1, p2;

   public LineSeg(Point3d p1, Point3d p2)
   {
      this.p1 = p1;
      this.p2 = p2;
   }

   /** @return the point of segment a-b closest to p */
   static Point3d closest(Point3d a, Point3d b, Point3d p)
   {
      final double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
      final double len2 = dx*dx + dy*dy + dz*dz;
      double t = len2 == 0? 0 : ((p.x - a.x)*dx + (p.y - a.y)*dy + (p.z - a.z)*dz) / len2;
      t = Math.max(0, Math.min(1, t));
      return new Point3d(a.x + t*dx, a.y + t*dy, a.z + t*dz);
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof LineSeg && ((LineSeg)obj).p1.equals(p1) && ((LineSeg)obj).p2.equals(p2);
   }

   @Override public int hashCode()
   {
      return 31*p1.hashCode() + p2.hashCode();
   }

   @Override public int getNumVerts()
   {
      return 2;
   }

   @Override public Point3d getVert(int ix)
   {
      return ix == 0? p1 : p2;
   }

   @Override public ILinearCurve newCurve(Point3d... points)
   {
      return points.length == 2? new LineSeg(points[0], points[1]) : new PolyLine(points);
   }

   @Override public AABox getBoundingBox(AABox aabb)
   {
      aabb.addPoint(p1.x, p1.y, p1.z);
      aabb.addPoint(p2.x, p2.y, p2.z);
      return aabb;
   }

   @Override public Mesh getSegments(double errorTol)
   {
      return new Mesh(new Point3d[] {p1, p2}, new int[] {0, 1}, Mesh.PT_LINESEGS);
   }

   @Override public Point3d project(Point3d p, double tol)
   {
      return closest(p1, p2, p);
   }

   @Override public boolean isClosed()
   {
      return false;
   }

   @Override public LineSeg reverse()
   {
      return new LineSeg(p2, p1);
   }

   @Override public LineSeg optimize(IPointOptimizer pool)
   {
      final Point3d a = pool.getExisting(p1), b = pool.getExisting(p2);
      return (a == p1 && b == p2)? this : new LineSeg(a, b);
   }

   @Override public LineSeg transform(TransformInfo ti, int options)
   {
      return ti.isIdentity()? this : new LineSeg(Util3D.xform(ti.getMatrix(), p1), Util3D.xform(ti.getMatrix(), p2));
   }
}

package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;

/** Connected line segments through {@code points}. */
public class PolyLine extends ACurve implements ILinearCurve
{
   private static final long serialVersionUID = 1L;

   public final Point3d[] points;

   public PolyLine(Point3d[] points)
   {
      this.points = points;
   }

   @Override public int getNumVerts()
   {
      return points.length;
   }

   @Override public Point3d getVert(int ix)
   {
      return points[ix];
   }

   @Override public ILinearCurve newCurve(Point3d... pts)
   {
      return new PolyLine(pts);
   }

   @Override public AABox getBoundingBox(AABox aabb)
   {
      aabb.add(points);
      return aabb;
   }

   @Override public Mesh getSegments(double errorTol)
   {
      final int[] ixes = new int[2*Math.max(0, points.length - 1)];
      for (int i = 0; i < ixes.length; ++i) {
         ixes[i] = (i+1)/2;
      }
      return new Mesh(points, ixes, Mesh.PT_LINESEGS);
   }

   @Override public Point3d project(Point3d p, double tol)
   {
      Point3d best = points.length == 1? points[0] : null;
      for (int i = 1; i < points.length; ++i) {
         final Point3d q = LineSeg.closest(points[i-1], points[i], p);
         if (best == null || q.distanceSquared(p) < best.distanceSquared(p)) {
            best = q;
         }
      }
      return best;
   }

   @Override public PolyLine reverse()
   {
      return new PolyLine(GeomUtil.reverse(points, Point3d.class));
   }

   @Override public PolyLine optimize(IPointOptimizer pool)
   {
      final Point3d[] pts = new Point3d[points.length];
      boolean changed = false;
      for (int i = 0; i < pts.length; ++i) {
         pts[i] = pool.getExisting(points[i]);
         changed |= pts[i] != points[i];
      }
      return changed? new PolyLine(pts) : this;
   }

   @Override public PolyLine transform(TransformInfo ti, int options)
   {
      return ti.isIdentity()? this : new PolyLine(GeomUtil.xformVerts(points, ti.getMatrix()));
   }
}

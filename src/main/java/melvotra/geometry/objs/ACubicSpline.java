package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.util.theUtil;

/** A cubic curve on t in [0, 1]; coefficients c[4k..4k+3] of axis k, highest power first. */
public abstract class ACubicSpline extends ACurve
{
   private static final long serialVersionUID = 1L;

   public final double[] coefficients;

   public ACubicSpline(double[] coefficients)
   {
      this.coefficients = coefficients;
   }

   private double eval(int offset, double t)
   {
      final double[] c = coefficients;
      return ((c[offset]*t + c[offset+1])*t + c[offset+2])*t + c[offset+3];
   }

   public Point3d get(double t)
   {
      return new Point3d(eval(0, t), eval(4, t), eval(8, t));
   }

   @Override public Mesh getSegments(double errorTol)
   {
      final List<Point3d> points = new ArrayList<>();
      points.add(get(0));
      subdivide(points, 0, 1, get(0), get(1), Math.max(errorTol, 1e-9), 0);
      final int[] ixes = new int[2*(points.size()-1)];
      for (int i = 0; i < ixes.length; ++i) {
         ixes[i] = (i+1)/2;
      }
      return new Mesh(theUtil.toArray(points, Point3d.class), ixes, Mesh.PT_LINESEGS);
   }

   private void subdivide(List<Point3d> points, double t0, double t1, Point3d p0, Point3d p1, double tol, int depth)
   {
      final double tm = 0.5*(t0 + t1);
      final Point3d pm = get(tm);
      final Point3d mid = new Point3d();
      mid.interpolate(p0, p1, 0.5);
      if (depth < 16 && (depth < 2 || mid.distance(pm) > tol)) {
         subdivide(points, t0, tm, p0, pm, tol, depth+1);
         subdivide(points, tm, t1, pm, p1, tol, depth+1);
      } else {
         points.add(p1);
      }
   }

   @Override public Point3d project(Point3d p, double tol)
   {
      final Mesh segs = getSegments(tol);
      Point3d best = null;
      for (int i = 0; i < segs.indices.length; i += 2) {
         final Point3d q = LineSeg.closest(segs.vertices[segs.indices[i]], segs.vertices[segs.indices[i+1]], p);
         if (best == null || q.distanceSquared(p) < best.distanceSquared(p)) {
            best = q;
         }
      }
      return best;
   }
}

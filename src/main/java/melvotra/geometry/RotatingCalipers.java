package melvotra.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Minimum area bounding rectangle by rotating calipers over the convex hull: the best rectangle has a side on a hull edge.
 */
public class RotatingCalipers {

   /** The 4 corners, counter-clockwise, of the smallest area rectangle holding all points. */
   public static Point2d[] getMinimumBoundingRectangle(Collection<Point2d> points) {
      List<Point2d> hull = new ArrayList<>(Util2D.getConvexHull(points));
      Point2d[] best = null;
      double bestArea = Double.MAX_VALUE;
      for (int m = 0; m < hull.size(); ++m) {
         Vector2d u = Util2D.vector(hull.get(m), hull.get((m + 1) % hull.size()));
         if (Util2D.safeNormalize(u, 0) == 0) {
            continue;
         }
         double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
         for (Point2d p : hull) {
            double pu = p.x * u.x + p.y * u.y, pv = -p.x * u.y + p.y * u.x;
            minU = Math.min(minU, pu);
            maxU = Math.max(maxU, pu);
            minV = Math.min(minV, pv);
            maxV = Math.max(maxV, pv);
         }
         double area = (maxU - minU) * (maxV - minV);
         if (area < bestArea) {
            bestArea = area;
            best = new Point2d[] { corner(u, minU, minV), corner(u, maxU, minV), corner(u, maxU, maxV), corner(u, minU, maxV) };
         }
      }
      if (best == null) {
         Point2d p = points.iterator().next();
         return new Point2d[] { p, p, p, p };
      }
      return best;
   }

   private static Point2d corner(Vector2d u, double pu, double pv) {
      return new Point2d(u.x * pu - u.y * pv, u.y * pu + u.x * pv);
   }
}

package melvotra.geometry;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;

/**
 * Conversion of java.awt areas to polygons.
 */
public class AreaUtil {

   /**
    * The area, lying in the z = 0 plane of lwXform, as a world polygon: curves are flattened within tol,
    * the largest loop is the outer boundary (counter-clockwise) and the other loops are holes (clockwise).
    */
   public static IPolygon toPoly(Area area, Matrix4d lwXform, double tol) {
      List<List<Point2d>> loops = new ArrayList<>();
      List<Point2d> loop = null;
      double[] coords = new double[6];
      for (PathIterator it = area.getPathIterator(null, tol); !it.isDone(); it.next()) {
         int type = it.currentSegment(coords);
         if (type == PathIterator.SEG_MOVETO) {
            loop = new ArrayList<>();
            loops.add(loop);
         }
         if (type != PathIterator.SEG_CLOSE) {
            Point2d p = new Point2d(coords[0], coords[1]);
            if (loop.isEmpty() || loop.get(loop.size() - 1).distance(p) > tol) {
               loop.add(p);
            }
         }
      }
      List<double[]> areas = new ArrayList<>();
      List<Point3d[]> result = new ArrayList<>();
      for (List<Point2d> l : loops) {
         if (l.size() > 2 && l.get(0).distance(l.get(l.size() - 1)) <= tol) {
            l.remove(l.size() - 1);
         }
         double a = signedArea(l);
         if (l.size() < 3 || a == 0) {
            continue;
         }
         areas.add(new double[] { Math.abs(a), result.size(), a });
         Point3d[] pts = new Point3d[l.size()];
         for (int m = 0; m < pts.length; ++m) {
            pts[m] = ShapeUtil.xform(lwXform, l.get(m).x, l.get(m).y);
         }
         result.add(pts);
      }
      areas.sort(Comparator.comparingDouble((double[] a) -> a[0]).reversed());
      Point3d[][] polyLoops = new Point3d[areas.size()][];
      for (int m = 0; m < polyLoops.length; ++m) {
         Point3d[] pts = result.get((int) areas.get(m)[1]);
         boolean ccw = areas.get(m)[2] > 0;
         if (ccw != (m == 0)) {
            List<Point3d> rev = new ArrayList<>(List.of(pts));
            Collections.reverse(rev);
            pts = rev.toArray(new Point3d[0]);
         }
         polyLoops[m] = pts;
      }
      return PolyUtil.newPoly(polyLoops);
   }

   private static double signedArea(List<Point2d> loop) {
      double a = 0;
      for (int m = 0; m < loop.size(); ++m) {
         Point2d p = loop.get(m), q = loop.get((m + 1) % loop.size());
         a += p.x * q.y - q.x * p.y;
      }
      return a / 2;
   }
}

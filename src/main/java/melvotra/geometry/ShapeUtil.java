package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Helpers for java.awt shapes lying in the z = 0 plane of a local to world transform.
 */
public class ShapeUtil {

   public static Point2d extract2d(double[] coords, int offset) {
      return new Point2d(coords[offset], coords[offset + 1]);
   }

   public static Point3d extract3d(Matrix4d lwXform, double[] coords, int offset) {
      return xform(lwXform, coords[offset], coords[offset + 1]);
   }

   /** The local point (x, y, 0) in world coordinates. */
   public static Point3d xform(Matrix4d lwXform, double x, double y) {
      Point3d p = new Point3d(x, y, 0);
      lwXform.transform(p);
      return p;
   }

   /** The world bounds of shape placed by lwXform. */
   public static AABox getBounds(Shape shape, Matrix4d lwXform) {
      Rectangle2D r = shape.getBounds2D();
      AABox box = new AABox();
      if (!shape.getPathIterator(null).isDone()) {
         box.add(xform(lwXform, r.getMinX(), r.getMinY()), xform(lwXform, r.getMaxX(), r.getMinY()),
            xform(lwXform, r.getMaxX(), r.getMaxY()), xform(lwXform, r.getMinX(), r.getMaxY()));
      }
      return box;
   }

   /** A path iterator over shape with curves flattened to lines within flatness. */
   public static PathIterator getPathIterator(Shape shape, AffineTransform at, double flatness) {
      return shape.getPathIterator(at, flatness);
   }

   /** shape with the direction of each of its subpaths reversed. */
   public static Shape reverseBoundary(Shape shape) {
      return reversePath(shape);
   }

   public static Area reverseBoundary(Area area) {
      return new Area(reversePath(area));
   }

   private static Path2D.Double reversePath(Shape shape) {
      Path2D.Double result = new Path2D.Double();
      List<double[]> segs = new ArrayList<>();
      double[] coords = new double[6];
      PathIterator it = shape.getPathIterator(null);
      result.setWindingRule(it.getWindingRule());
      boolean closed = false;
      for (; !it.isDone(); it.next()) {
         int type = it.currentSegment(coords);
         if (type == PathIterator.SEG_MOVETO && !segs.isEmpty()) {
            appendReversed(result, segs, closed);
            segs.clear();
         }
         if (type == PathIterator.SEG_CLOSE) {
            closed = true;
            continue;
         }
         closed = false;
         double[] seg = new double[7];
         seg[0] = type;
         System.arraycopy(coords, 0, seg, 1, 6);
         segs.add(seg);
      }
      if (!segs.isEmpty()) {
         appendReversed(result, segs, closed);
      }
      return result;
   }

   private static int numPoints(double[] seg) {
      int type = (int) seg[0];
      return type == PathIterator.SEG_CUBICTO ? 3 : (type == PathIterator.SEG_QUADTO ? 2 : 1);
   }

   /** Appends a subpath (a moveto then segments) backwards: each segment runs from its end point to the previous one's. */
   private static void appendReversed(Path2D.Double path, List<double[]> segs, boolean closed) {
      double[] last = segs.get(segs.size() - 1);
      int n = numPoints(last);
      path.moveTo(last[2 * n - 1], last[2 * n]);
      for (int m = segs.size() - 1; m > 0; --m) {
         double[] seg = segs.get(m), prev = segs.get(m - 1);
         int pn = numPoints(prev);
         double ex = prev[2 * pn - 1], ey = prev[2 * pn];
         switch ((int) seg[0]) {
         case PathIterator.SEG_CUBICTO:
            path.curveTo(seg[3], seg[4], seg[1], seg[2], ex, ey);
            break;
         case PathIterator.SEG_QUADTO:
            path.quadTo(seg[1], seg[2], ex, ey);
            break;
         default:
            path.lineTo(ex, ey);
         }
      }
      if (closed) {
         path.closePath();
      }
   }

   /**
    * A circular arc about (cx, cy) from startAngle to endAngle (radians, counter-clockwise from the x axis with y up),
    * running counter-clockwise if ccw and clockwise otherwise.
    */
   public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double startAngle, double endAngle, boolean ccw) {
      double extent = (endAngle - startAngle) % (2 * Math.PI);
      if (ccw && extent < 0) {
         extent += 2 * Math.PI;
      } else if (!ccw && extent > 0) {
         extent -= 2 * Math.PI;
      }
      // Arc2D angles grow towards -y, so with y up they are negated
      return new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius, -Math.toDegrees(startAngle), -Math.toDegrees(extent), Arc2D.OPEN);
   }

   /** Writes shape to out, as {@link #readShape(ObjectInputStream)} reads it. */
   public static void writeShape(ObjectOutputStream out, Shape shape) throws IOException {
      out.writeBoolean(shape instanceof Area);
      out.writeObject(new SerPathIterator(shape.getPathIterator(null)));
   }

   public static Shape readShape(ObjectInputStream in) throws IOException, ClassNotFoundException {
      boolean isArea = in.readBoolean();
      Path2D.Double path = ((SerPathIterator) in.readObject()).toPath();
      return isArea ? new Area(path) : path;
   }
}

package melvotra.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * 2-D intersection and proximity functions (the 2-D forms of some of {@link Inter3D}).
 */
public class Inter2D {

   /**
    * Intersects the lines p1 + s * d1 and p2 + t * d2, storing s and t in st.
    * @return false if the lines are parallel within tol
    */
   public static boolean isectLineLine(double p1x, double p1y, double d1x, double d1y,
      double p2x, double p2y, double d2x, double d2y, double tol, double[] st) {
      double denom = Util2D.cross(d1x, d1y, d2x, d2y);
      if (Math.abs(denom) <= tol * Math.sqrt((d1x * d1x + d1y * d1y) * (d2x * d2x + d2y * d2y)) || denom == 0) {
         return false;
      }
      double dx = p2x - p1x, dy = p2y - p1y;
      st[0] = Util2D.cross(dx, dy, d2x, d2y) / denom;
      st[1] = Util2D.cross(dx, dy, d1x, d1y) / denom;
      return true;
   }

   /** The parameters {s, t} of the intersection of the lines p1 + s * d1 and p2 + t * d2, or null if they are parallel. */
   public static double[] isectLineLine(Point2d p1, Vector2d d1, Point2d p2, Vector2d d2, double tol) {
      double[] st = new double[2];
      return isectLineLine(p1.x, p1.y, d1.x, d1.y, p2.x, p2.y, d2.x, d2.y, tol, st) ? st : null;
   }

   /** The point of the line lp + t * dir nearest p. */
   public static Point2d nearestPtOnLine(Point2d lp, Vector2d dir, Point2d p) {
      return Util2D.linePoint(lp, dir, Util2D.tOnLine(lp, dir, p));
   }

   /** The t in 0..1 of the point l1 + t * (l2 - l1) nearest p. */
   public static double nearestTOnLineSeg(Point2d p, Point2d l1, Point2d l2) {
      double vx = l2.x - l1.x, vy = l2.y - l1.y;
      double lensq = vx * vx + vy * vy;
      if (lensq == 0) {
         return 0;
      }
      return Util.clampT(Util2D.dot(vx, vy, p.x - l1.x, p.y - l1.y) / lensq, 0, 1);
   }

   /** The point of the segment l1-l2 nearest p. */
   public static Point2d nearestToLineSeg(Point2d p, Point2d l1, Point2d l2) {
      return Util2D.linePoint(l1, l2, nearestTOnLineSeg(p, l1, l2));
   }

   /** The squared distance from (px, py) to the segment (l1x, l1y)-(l2x, l2y). */
   public static double distSqToNearestPtOnLineSeg(double l1x, double l1y, double l2x, double l2y, double px, double py) {
      double t = nearestTOnLineSeg(new Point2d(px, py), new Point2d(l1x, l1y), new Point2d(l2x, l2y));
      return Util2D.distanceSq(l1x + t * (l2x - l1x), l1y + t * (l2y - l1y), px, py);
   }

   /**
    * The overlap of two aligned segments as {{s1, s2}, {t1, t2}}: the parameter range on a1-a2 (increasing) and the
    * parameters of the same two points on b1-b2; null if the segments are not aligned within tol or overlap in no more than a point.
    */
   public static double[][] lineSeglineSegOverlap(Point2d a1, Point2d a2, Point2d b1, Point2d b2, double tol) {
      if (!Util2D.areLineSegsAligned(a1, a2, b1, b2, tol)) {
         return null;
      }
      Vector2d adir = Util2D.vector(a1, a2);
      double[] s = Util.clampTRange(Util2D.tOnLine(a1, adir, b1), Util2D.tOnLine(a1, adir, b2));
      if (Util2D.linePoint(a1, a2, s[0]).distance(Util2D.linePoint(a1, a2, s[1])) <= tol) {
         return null;
      }
      Vector2d bdir = Util2D.vector(b1, b2);
      double[] t = { Util2D.tOnLine(b1, bdir, Util2D.linePoint(a1, a2, s[0])), Util2D.tOnLine(b1, bdir, Util2D.linePoint(a1, a2, s[1])) };
      return new double[][] { s, t };
   }
}

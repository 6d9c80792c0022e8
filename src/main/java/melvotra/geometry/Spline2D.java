package melvotra.geometry;

import javax.vecmath.Point2d;

/**
 * 2-D Bezier splines as found in java.awt path segments, t in 0..1.
 */
public abstract class Spline2D {
   private static final int SAMPLES = 32;

   public abstract Point2d get(double t);

   /** The t of the point of the spline nearest p: the nearest of evenly spaced samples, refined by ternary search. */
   public double getClosestT(Point2d p) {
      int best = 0;
      double bestDist = Double.MAX_VALUE;
      for (int m = 0; m <= SAMPLES; ++m) {
         double d = get((double) m / SAMPLES).distanceSquared(p);
         if (d < bestDist) {
            bestDist = d;
            best = m;
         }
      }
      double lo = Math.max(0, best - 1) / (double) SAMPLES, hi = Math.min(SAMPLES, best + 1) / (double) SAMPLES;
      for (int k = 0; k < 50; ++k) {
         double t1 = lo + (hi - lo) / 3, t2 = hi - (hi - lo) / 3;
         if (get(t1).distanceSquared(p) < get(t2).distanceSquared(p)) {
            hi = t2;
         } else {
            lo = t1;
         }
      }
      return (lo + hi) / 2;
   }

   /** The quadratic from p0 with control point p1 to p2. */
   public static class Quadratic extends Spline2D {
      public final Point2d p0, p1, p2;

      public Quadratic(Point2d p0, Point2d p1, Point2d p2) {
         this.p0 = p0;
         this.p1 = p1;
         this.p2 = p2;
      }

      @Override
      public Point2d get(double t) {
         double s = 1 - t, a = s * s, b = 2 * s * t, c = t * t;
         return new Point2d(a * p0.x + b * p1.x + c * p2.x, a * p0.y + b * p1.y + c * p2.y);
      }
   }

   /** The cubic from p0 with control points p1, p2 to p3. */
   public static class Cubic extends Spline2D {
      public final Point2d p0, p1, p2, p3;

      public Cubic(Point2d p0, Point2d p1, Point2d p2, Point2d p3) {
         this.p0 = p0;
         this.p1 = p1;
         this.p2 = p2;
         this.p3 = p3;
      }

      @Override
      public Point2d get(double t) {
         double s = 1 - t, a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
         return new Point2d(a * p0.x + b * p1.x + c * p2.x + d * p3.x, a * p0.y + b * p1.y + c * p2.y + d * p3.y);
      }
   }
}

package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Barycentric coordinates of points in a 3-D triangle (points off its plane are projected onto it).
 */
public class BarycentricTriInterp3d {
   private final Point3d d_a;
   private final Vector3d d_v0, d_v1;
   private final double d_d00, d_d01, d_d11, d_invDenom;

   private BarycentricTriInterp3d(Point3d a, Vector3d v0, Vector3d v1, double d00, double d01, double d11, double denom) {
      d_a = a;
      d_v0 = v0;
      d_v1 = v1;
      d_d00 = d00;
      d_d01 = d01;
      d_d11 = d11;
      d_invDenom = 1 / denom;
   }

   /** The interpolator of triangle p1, p2, p3, or null if the triangle is degenerate. */
   public static BarycentricTriInterp3d create(Point3d p1, Point3d p2, Point3d p3) {
      Vector3d v0 = Util3D.vector(p1, p2), v1 = Util3D.vector(p1, p3);
      double d00 = v0.dot(v0), d01 = v0.dot(v1), d11 = v1.dot(v1);
      double denom = d00 * d11 - d01 * d01;
      if (!(denom > 1e-12 * d00 * d11)) {
         return null;
      }
      return new BarycentricTriInterp3d(new Point3d(p1), v0, v1, d00, d01, d11, denom);
   }

   /** The weights {w1, w2, w3} of the corners at p (summing to 1; all in 0..1 inside the triangle). */
   public double[] getParams(Point3d p) {
      Vector3d v2 = Util3D.vector(d_a, p);
      double d20 = v2.dot(d_v0), d21 = v2.dot(d_v1);
      double v = (d_d11 * d20 - d_d01 * d21) * d_invDenom;
      double w = (d_d00 * d21 - d_d01 * d20) * d_invDenom;
      return new double[] { 1 - v - w, v, w };
   }
}

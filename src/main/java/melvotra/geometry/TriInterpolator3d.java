package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * Interpolates values given at the corners of a 3-D triangle.
 */
public class TriInterpolator3d {
   private final BarycentricTriInterp3d d_interp;

   public TriInterpolator3d(Point3d a, Point3d b, Point3d c) {
      d_interp = BarycentricTriInterp3d.create(a, b, c);
   }

   /** The value at p (the mean of the corner values if the triangle is degenerate). */
   public double interpolate(Point3d p, double valA, double valB, double valC) {
      if (d_interp == null) {
         return (valA + valB + valC) / 3;
      }
      double[] w = d_interp.getParams(p);
      return w[0] * valA + w[1] * valB + w[2] * valC;
   }
}

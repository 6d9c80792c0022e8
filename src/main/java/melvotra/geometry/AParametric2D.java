package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Base of 2-D curves: segment intersections from line intersections.
 */
public abstract class AParametric2D implements IParametric2D {

   @Override
   public List<double[]> getLinesegIsects(Point2d p1, Point2d p2, double tol) {
      List<double[]> result = new ArrayList<>();
      for (double[] isect : getLineIsects(p1, Util2D.vector(p1, p2), tol)) {
         isect[1] = Util.clampTIfValid(isect[1], 0, 1, tol);
         if (!Double.isNaN(isect[1])) {
            result.add(isect);
         }
      }
      return result;
   }
}

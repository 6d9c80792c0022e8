package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * Tests boxes for intersection with the line segment p1-p2.
 */
public class LineSegRTreeTest extends RayAABoxTest {
   public static final double TOL = 1e-6;

   public LineSegRTreeTest(Point3d p1, Point3d p2) {
      super(p1, Util3D.vector(p1, p2), 1.0, TOL);
   }
}

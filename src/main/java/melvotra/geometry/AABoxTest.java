package melvotra.geometry;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Tests boxes against a search box grown by a tolerance.
 */
public class AABoxTest implements ITest<AABox> {
   private final AABox d_box;

   public AABoxTest(AABox box, double tol) {
      d_box = new AABox(box.getMinX() - tol, box.getMinY() - tol, box.getMinZ() - tol,
         box.getMaxX() + tol, box.getMaxY() + tol, box.getMaxZ() + tol);
   }

   @Override
   public Containment test(AABox bb) {
      if (bb.getMinX() > d_box.getMaxX() || bb.getMaxX() < d_box.getMinX()
         || bb.getMinY() > d_box.getMaxY() || bb.getMaxY() < d_box.getMinY()
         || bb.getMinZ() > d_box.getMaxZ() || bb.getMaxZ() < d_box.getMinZ()) {
         return Containment.OUTSIDE;
      }
      boolean inside = bb.getMinX() >= d_box.getMinX() && bb.getMaxX() <= d_box.getMaxX()
         && bb.getMinY() >= d_box.getMinY() && bb.getMaxY() <= d_box.getMaxY()
         && bb.getMinZ() >= d_box.getMinZ() && bb.getMaxZ() <= d_box.getMaxZ();
      return inside ? Containment.INSIDE : Containment.INTERSECTS;
   }
}

package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A sphere, used as a search volume.
 */
public class BoundingSphere implements ITest<AABox>, ISearchVol {
   public final Point3d center;
   public final double radius;

   public BoundingSphere(Point3d center, double radius) {
      this.center = center;
      this.radius = radius;
   }

   @Override
   public Containment test(AABox bb) {
      return Inter3D.testSphereAABB(center, radius * radius, bb.getMin(), bb.getMax());
   }

   @Override
   public AABox getBoundingBox(AABox bb) {
      bb.addPoint(center.x - radius, center.y - radius, center.z - radius);
      bb.addPoint(center.x + radius, center.y + radius, center.z + radius);
      return bb;
   }
}

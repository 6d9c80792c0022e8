package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;

class GeometryRulesTest {
   private static final double TOL = 1e-9;

   @Test
   void rTreeStaysConsistentThroughInsertRemoveAndClone() {
      Random rand = new Random(3);
      RTree<String> tree = new RTree<>();
      List<AABox> boxes = new ArrayList<>();
      List<String> ids = new ArrayList<>();
      for (int i = 0; i < 300; ++i) {
         double x = rand.nextDouble() * 100, y = rand.nextDouble() * 100, z = rand.nextDouble() * 100;
         AABox box = new AABox(x, y, z, x + 3, y + 3, z + 3);
         boxes.add(box);
         ids.add("id" + i);
         tree.insert(box, ids.get(i));
      }
      for (int i = 0; i < 300; i += 2) {
         assertTrue(tree.remove(ids.get(i)));
      }
      assertFalse(tree.remove(ids.get(0)));
      assertFalse(tree.remove("id1"), "objects are held by identity");
      assertEquals(150, tree.count());

      AABox search = new AABox(20, 20, 20, 60, 60, 60);
      List<String> expected = new ArrayList<>();
      AABox bounds = new AABox();
      for (int i = 1; i < 300; i += 2) {
         bounds.add(boxes.get(i));
         if (new AABoxTest(search, 0).test(boxes.get(i)).positive) {
            expected.add(ids.get(i));
         }
      }
      assertEquals(bounds, tree.getBoundingBox());

      Map<String, String> map = new IdentityHashMap<>();
      RTree<String> clone = tree.clone(map);
      tree.clear();
      List<String> found = new ArrayList<>();
      clone.find(new AABoxTest(search, 0), new CollResult<>(found));
      found.sort(null);
      expected.sort(null);
      assertEquals(expected, found);
      assertEquals(0, tree.count());
      assertEquals(150, clone.getCachedBounds().size());
   }

   @Test
   void pointInSolidCountsFacesFoundInRTree() {
      AABox cube = new AABox(0, 0, 0, 2, 2, 2);
      RTree<IPolygon> faces = new RTree<>();
      for (Point3d[] face : cube.getFaces()) {
         IPolygon poly = melvotra.geometry.objs.PolyUtil.newPoly(face);
         assertTrue(poly.getPlane(true).dot(new Point3d(1, 1, 1)) < 0, "faces point out of the box");
         faces.insert(new AABox(face), poly);
      }
      assertEquals(Inter3D.PointClassify.INSIDE, Inter3D.testPointInSolid(faces, new Point3d(1, 0.5, 1.5), TOL));
      assertEquals(Inter3D.PointClassify.OUTSIDE, Inter3D.testPointInSolid(faces, new Point3d(3, 1, 1), TOL));
   }

   @Test
   void boxesTransformAndTest() {
      AABox box = new AABox(new Point3d(1, 2, 3), new Point3d(0, 0, 0));
      assertEquals(new AABox(0, 0, 0, 1, 2, 3), box, "corners given in any order");
      AABox turned = box.transform(Util.rotMat(0, 0, 1, Math.PI / 2));
      assertTrue(turned.getMin().epsilonEquals(new Point3d(-2, 0, 0), TOL));
      assertTrue(turned.getMax().epsilonEquals(new Point3d(0, 1, 3), TOL));
      assertEquals(4, new AABox(0, 0, 0, 1, 1, 0).getVerts(true).length);
      assertTrue(new AABox(0, 0, 0, 2, 2, 2).scale(2).getMin().epsilonEquals(new Point3d(-1, -1, -1), TOL));

      AABox empty = new AABox();
      assertFalse(empty.isValid());
      empty.add(new AABox());
      assertFalse(empty.isValid(), "adding an empty box adds nothing");
      assertTrue(new AABox(0, 0, 0, 2e9, 1, 1).hasUnsafeBounds());
      assertEquals(new AABox(-0.5, -0.5, -0.5, 0.5, 0.5, 0.5), empty.ensureValidSize(10, 1));

      AABoxTest test = new AABoxTest(new AABox(0, 0, 0, 1, 1, 1), 0.1);
      assertEquals(Containment.INSIDE, test.test(new AABox(-0.05, 0, 0, 1, 1, 1)));
      assertEquals(Containment.INTERSECTS, test.test(new AABox(0.5, 0.5, 0.5, 3, 3, 3)));
      assertEquals(Containment.OUTSIDE, test.test(new AABox(1.2, 0, 0, 3, 1, 1)));
      assertEquals(Containment.INTERSECTS, new BoundingSphere(new Point3d(0, 0, 0), 1).test(new AABox(0.5, 0, 0, 3, 1, 1)));
   }

   @Test
   void planeFramesMapThePlaneToZZero() {
      Plane3d plane = new Plane3d(new Vector3d(0, 1, 0), new Point3d(0, 5, 0));
      Matrix4d wl = Util.getWorldToLocalXform(plane), lw = Util.getLocalToWorldXform(plane);
      Point3d local = Util3D.xform(wl, new Point3d(3, 5, 7));
      assertEquals(0, local.z, TOL);
      assertTrue(new Point3d(3, 5, 7).epsilonEquals(Util3D.xform(lw, local), TOL));
      assertEquals(0, Util.getPlane(lw).distance(new Point3d(-4, 5, 9)), TOL);
      assertEquals(Double.NaN, Util.clampTIfValid(1.1, 0, 1, 0.01));
      assertEquals(1, Util.clampTIfValid(1.005, 0, 1, 0.01));
   }

   @Test
   void areasBecomePolygonsWithHoles() {
      Area area = new Area(new Rectangle2D.Double(0, 0, 4, 4));
      area.subtract(new Area(new Rectangle2D.Double(1, 1, 2, 2)));
      IPolygon poly = AreaUtil.toPoly(area, Util.translateMat(0, 0, 5), 1e-3);
      assertEquals(2, poly.getNumLoops());
      assertEquals(4, poly.getNumPoints(1));
      assertEquals(5, poly.getPoint(0, 0).z, TOL);
      assertTrue(new Vector3d(0, 0, 1).epsilonEquals(poly.getNormal(true), TOL), "outer loop counter-clockwise");

      Area reversed = ShapeUtil.reverseBoundary(area);
      assertTrue(reversed.contains(new Point2D.Double(0.5, 0.5)) && !reversed.contains(new Point2D.Double(2, 2)));
      Point2D arcEnd = ShapeUtil.newCircularArc(0, 0, 1, 0, Math.PI / 2, true).getEndPoint();
      assertEquals(0, arcEnd.getX(), TOL);
      assertEquals(1, arcEnd.getY(), TOL, "angles run counter-clockwise with y up");

      Spline2D.Cubic cubic = new Spline2D.Cubic(new javax.vecmath.Point2d(0, 0), new javax.vecmath.Point2d(1, 2),
         new javax.vecmath.Point2d(3, 2), new javax.vecmath.Point2d(4, 0));
      assertEquals(0.5, cubic.getClosestT(new javax.vecmath.Point2d(2, 5)), 1e-6);
   }
}

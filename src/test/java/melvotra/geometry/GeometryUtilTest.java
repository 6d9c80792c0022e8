package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;

class GeometryUtilTest {
   private static final double TOL = 1e-9;

   private static Point3d p(double x, double y, double z) {
      return new Point3d(x, y, z);
   }

   /** The unit cube 0..1 as planes with outward normals. */
   private static ConvexHull unitCube() {
      return new ConvexHull(new Plane3d(-1, 0, 0, 0), new Plane3d(1, 0, 0, -1), new Plane3d(0, -1, 0, 0),
         new Plane3d(0, 1, 0, -1), new Plane3d(0, 0, -1, 0), new Plane3d(0, 0, 1, -1));
   }

   @Test
   void convexHullClassifiesBoxesAndPoints() {
      ConvexHull hull = unitCube();
      assertEquals(Containment.INSIDE, hull.test(new AABox(0.2, 0.2, 0.2, 0.8, 0.8, 0.8)));
      assertEquals(Containment.INTERSECTS, hull.test(new AABox(0.5, 0.5, 0.5, 2, 2, 2)));
      assertEquals(Containment.OUTSIDE, hull.test(new AABox(2, 2, 2, 3, 3, 3)));
      assertEquals(Containment.INSIDE, hull.test(new AABox(p(0.5, 0.5, 0.5))), "a point box is tested as a point");
      assertEquals(melvotra.geometry.Containment.INTERSECTS, hull.contains(new AABox(-1, 0.5, 0.5, 0.5, 0.6, 0.6)));

      assertEquals(Containment.INSIDE, hull.test(p(0.1, 0.1, 0.1), p(0.9, 0.9, 0.9)));
      assertEquals(Containment.INTERSECTS, hull.test(p(0.5, 0.5, 0.5), p(1.5, 0.5, 0.5)));
      assertEquals(Containment.OUTSIDE, hull.test(p(2, 0, 0)));
      assertEquals(ConvexHull.PointClassify.ON, hull.classify(p(1, 0.5, 0.5), TOL));

      ConvexHull moved = hull.transform(Util.translateMat(10, 0, 0));
      assertEquals(Containment.INSIDE, moved.test(new AABox(10.2, 0.2, 0.2, 10.8, 0.8, 0.8)));
      assertEquals(Containment.OUTSIDE, moved.test(new AABox(0.2, 0.2, 0.2, 0.8, 0.8, 0.8)));
   }

   @Test
   void inter3DIntersectsSegmentsAndRaysWithPlanesBoxesAndPolygons() {
      Plane3d ground = new Plane3d(new Vector3d(0, 0, 1), p(0, 0, 0));
      assertTrue(p(1, 1, 0).epsilonEquals(Inter3D.lineSegPlaneIntersection(p(1, 1, -1), p(1, 1, 3), ground, TOL), TOL));
      assertNull(Inter3D.lineSegPlaneIntersection(p(1, 1, 1), p(1, 1, 3), ground, TOL), "the segment stops short of the plane");
      assertNull(Inter3D.rayPlaneIntersection(p(0, 0, 1), new Vector3d(0, 0, 1), ground, TOL), "the plane is behind the ray");
      assertNotNull(Inter3D.rayPlaneIntersection(p(0, 0, 1), new Vector3d(0, 0, -1), ground, TOL));

      double[] t = Inter3D.rayAABoxIsect(p(-1, 0.5, 0.5), new Vector3d(1, 0, 0), p(0, 0, 0), p(1, 1, 1), TOL);
      assertArrayEquals(new double[] { 1, 2 }, t, TOL);
      assertNull(Inter3D.rayAABoxIsect(p(-1, 0.5, 0.5), new Vector3d(-1, 0, 0), p(0, 0, 0), p(1, 1, 1), TOL));
      assertNull(Inter3D.linesegAABoxIsect(p(-3, 0.5, 0.5), p(-2, 0.5, 0.5), new Vector3d(1, 0, 0), p(0, 0, 0), p(1, 1, 1), TOL));

      Point3d[] square = { p(0, 0, 0), p(2, 0, 0), p(2, 2, 0), p(0, 2, 0) };
      assertTrue(p(1, 1, 0).epsilonEquals(Inter3D.lineSegPolyIntersection(p(1, 1, 1), p(1, 1, -1), ground, TOL, square), TOL));
      assertNull(Inter3D.lineSegPolyIntersection(p(3, 1, 1), p(3, 1, -1), ground, TOL, square));
      assertTrue(Inter3D.pointInPoly(TOL, p(1, 1, 0), square));
      assertEquals(Inter3D.PointClassify.ON_BOUNDARY, Inter3D.classifyConvexPolyPoint(TOL, p(2, 1, 0), square));
      Point3d[][] ring = { { p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0) }, { p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0) } };
      assertEquals(Inter3D.PointClassify.OUTSIDE, Inter3D.classifySimplePolyPoint(TOL, p(2, 2, 0), ring), "inside the hole");
      assertEquals(Inter3D.PointClassify.INSIDE, Inter3D.classifySimplePolyPoint(TOL, p(0.5, 2, 0), ring));
   }

   @Test
   void polygonAreaNormalCentroidHullAndBoundingBox() {
      List<Point3d> lShape = Arrays.asList(p(0, 0, 0), p(2, 0, 0), p(2, 1, 0), p(1, 1, 0), p(1, 2, 0), p(0, 2, 0));
      assertEquals(3, Util3D.simplePolygonArea(lShape), TOL);
      assertTrue(new Vector3d(0, 0, 1).epsilonEquals(Util3D.simplePolygonNormal(lShape, true), TOL));
      assertTrue(new Vector3d(0, 0, -1).epsilonEquals(Util3D.simplePolygonNormal(lShape, false), TOL));
      assertTrue(p(5.0 / 6, 5.0 / 6, 0).epsilonEquals(Util3D.simplePolygonCentroid(lShape), TOL));
      assertEquals(-4, Util2D.simplePolygonArea(new Point2d(0, 0), new Point2d(0, 2), new Point2d(2, 2), new Point2d(2, 0)), TOL);

      List<Point2d> pts = Util2D.toList(0, 0, 2, 0, 2, 2, 0, 2, 1, 1, 1, 0.5);
      Collection<Point2d> hull = Util2D.getConvexHull(pts);
      assertEquals(4, hull.size());
      assertFalse(hull.contains(new Point2d(1, 1)));

      // a square turned 45 degrees: its minimum box is itself, not the axis-aligned box of twice the area
      List<Point2d> diamond = Util2D.toList(1, 0, 2, 1, 1, 2, 0, 1, 1, 1);
      Point2d[] box = Util2D.getMinimumBoundingBox(diamond);
      assertEquals(4, box.length);
      assertEquals(2, Math.abs(Util2D.simplePolygonArea(box)), TOL);
      for (Point2d c : box) {
         assertTrue(Util2D.toList(1, 0, 2, 1, 1, 2, 0, 1).stream().anyMatch(q -> q.epsilonEquals(c, TOL)));
      }
      assertEquals(0, Util2D.getMinimumBoundingBox(new ArrayList<>()).length);
   }

   @Test
   void concaveCentroidWrappedDuplicatesAndObtuseArc() {
      // the fan from (2, 0) turns back at the inner corner
      List<Point3d> lShape = Arrays.asList(p(2, 0, 0), p(2, 1, 0), p(1, 1, 0), p(1, 2, 0), p(0, 2, 0), p(0, 0, 0));
      assertTrue(p(5.0 / 6, 5.0 / 6, 0).epsilonEquals(Util3D.simplePolygonCentroid(lShape), TOL));
      assertEquals(1, Util3D.deleteDupPoints(0.01, true, p(0, 0, 0), p(0.001, 0, 0), p(0, 0.001, 0)).length);
      assertEquals(3, Util3D.deleteDupPoints(0.01, true, p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(1, 1.001, 0)).length);
      Vector3d to = new Vector3d(-Math.sqrt(0.5), Math.sqrt(0.5), 0);
      assertEquals(0.75 * Math.PI, Util3D.shortestArcAA(new Vector3d(1, 0, 0), to, new Vector3d(0, 0, 1), TOL).angle, TOL);
   }

   @Test
   void planesAndSegmentsIntersectAndFindClosestPoints() {
      Plane3d plane = new Plane3d(true, p(0, 0, 1), p(1, 0, 1), p(0, 1, 1));
      assertEquals(2, plane.distance(p(5, 5, -1)), TOL);
      assertTrue(p(3, 4, 1).epsilonEquals(plane.projectOntoPlane(p(3, 4, 7)), TOL));
      Plane3d moved = plane.transformBy(Util.translateMat(0, 0, 2));
      assertEquals(0, moved.distance(p(0, 0, 3)), TOL);

      LineSeg3D seg = new LineSeg3D(p(0, 0, 0), p(0, 0, 4));
      assertArrayEquals(new double[] { 0.25 }, seg.getIsects(plane, TOL), TOL);
      assertEquals(0, seg.getIsects(moved.transformBy(Util.translateMat(0, 0, 5)), TOL).length);
      assertEquals(0.5, seg.getClosestT(p(3, 0, 2)), TOL);
      assertEquals(1, seg.getClosestT(p(0, 0, 9)), TOL, "clamped to the segment");
      assertTrue(p(0, 0, 1).epsilonEquals(seg.trim(0.25, 0.5).get(0), TOL));

      LineSeg2D a = new LineSeg2D(new Point2d(0, 0), new Point2d(4, 0));
      LineSeg2D b = new LineSeg2D(new Point2d(1, -1), new Point2d(1, 1));
      List<double[]> isects = a.getIsects(b, TOL);
      assertEquals(1, isects.size());
      assertArrayEquals(new double[] { 0.25, 0.5 }, isects.get(0), TOL, "{t on a, t on b}");
      assertTrue(a.getIsects(new LineSeg2D(new Point2d(5, -1), new Point2d(5, 1)), TOL).isEmpty());
      assertTrue(a.getLineIsects(new Point2d(0, 1), new Vector2d(1, 0), TOL).isEmpty(), "parallel lines");
      assertEquals(0.75, a.getClosestT(new Point2d(3, 5)), TOL);
      double[][] overlap = a.getAlignedSegs(new LineSeg2D(new Point2d(6, 0), new Point2d(2, 0)), TOL).get(0);
      assertArrayEquals(new double[] { 0.5, 1 }, overlap[0], TOL);
      assertArrayEquals(new double[] { 1, 0.5 }, overlap[1], TOL);
   }

   @Test
   void rayTestFindsBoxesInRTree() {
      RTree<String> tree = new RTree<>();
      for (int i = 0; i < 20; ++i) {
         tree.insert(new AABox(i * 2, 0, 0, i * 2 + 1, 1, 1), "box" + i);
      }
      tree.insert(new AABox(0, 5, 0, 1, 6, 1), "off");
      List<String> found = new ArrayList<>();
      tree.find(new RayAABoxTest(p(-1, 0.5, 0.5), new Vector3d(1, 0, 0), 8, TOL), new CollResult<>(found));
      found.sort(null);
      assertEquals(Arrays.asList("box0", "box1", "box2", "box3"), found, "only boxes within the ray's length");

      found.clear();
      tree.find(new LineSegRTreeTest(p(0.5, 5.5, -1), p(0.5, 5.5, 2)), new CollResult<>(found));
      assertEquals(List.of("off"), found);
   }
}

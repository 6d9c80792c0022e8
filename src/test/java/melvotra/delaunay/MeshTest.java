package melvotra.delaunay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

public class MeshTest {

	private static void loop(MeshBuilder mb, double... xy) {
		for (int m = 0; m < xy.length; m += 2)
			mb.addEdge(new Point2d(xy[m], xy[m + 1]), new Point2d(xy[(m + 2) % xy.length], xy[(m + 3) % xy.length]));
	}

	private static double area(TriangulatorInfo ti, int t) {
		Point2d a = ti.points[ti.triangles[t * 3]], b = ti.points[ti.triangles[t * 3 + 1]],
				c = ti.points[ti.triangles[t * 3 + 2]];
		return ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) / 2;
	}

	@Test
	public void evenOddWithHoleAndRefinement() {
		for (boolean refine : new boolean[] { false, true }) {
			MeshBuilder mb = new MeshBuilder(1e-6);
			loop(mb, 0, 0, 4, 0, 4, 4, 0, 4);
			loop(mb, 1, 1, 1, 3, 3, 3, 3, 1);
			Mesh mesh = mb.build();
			if (refine)
				mesh.setMaxArea(0.25);
			assertTrue(mesh.triangulateEvenOdd(refine ? Mesh.REFINE : 0, refine ? 25 : 0));
			TriangulatorInfo ti = mesh.getOutput();
			double total = 0;
			for (int t = 0; t < ti.triangles.length / 3; t++) {
				double a = area(ti, t);
				assertTrue(a > 0 && (!refine || a <= 0.25 + 1e-12));
				total += a;
				Point2d c = new Point2d();
				for (int k = 0; k < 3; k++)
					c.scaleAdd(1 / 3.0, ti.points[ti.triangles[t * 3 + k]], c);
				assertFalse(c.x > 1 && c.x < 3 && c.y > 1 && c.y < 3, "triangle in the hole");
				assertTrue(ti.colors[t] >= 0 && ti.colors[t] < 4);
			}
			assertEquals(12, total, 1e-9);
			assertEquals(refine, ti.points.length > 8);
		}
	}

	@Test
	public void convexHullRefinementStaysInTheHull() {
		Mesh mesh = new Mesh();
		mesh.addPoint(0, 0);
		mesh.addPoint(10, 0);
		mesh.addPoint(5, 1);
		mesh.setMaxArea(0.5);
		assertTrue(mesh.triangulateConvexHull(Mesh.REFINE));
		TriangulatorInfo ti = mesh.getOutput();
		double total = 0;
		for (int t = 0; t < ti.triangles.length / 3; t++) {
			double a = area(ti, t);
			assertTrue(a > 0 && a <= 0.5 + 1e-12);
			total += a;
		}
		assertEquals(5, total, 1e-9);
	}

	@Test
	public void convexHullDelaunayAndLocation() {
		Mesh mesh = new Mesh();
		double[][] pts = { { 0, 0 }, { 5, 0 }, { 5, 3 }, { 0, 3 }, { 2, 1 }, { 3, 2 }, { 1, 2.5 }, { 4, 0.5 } };
		for (double[] p : pts)
			mesh.addPoint(p[0], p[1]);
		assertTrue(mesh.triangulateConvexHull(0));
		assertEquals(2 * pts.length - 4 - 2, mesh.getTris().size());
		for (Mesh.Triangle t : mesh.getTris()) {
			assertEquals(t, mesh.getTris().get(t.id - 1));
			for (int k = 0; k < 3; k++) {
				Mesh.OTri n = t.tri[k];
				assertEquals(t, n.tri.tri[n.orient].tri);
				assertEquals(t.v[k], n.tri.v[(n.orient + 1) % 3]);
			}
			for (double[] p : pts)
				assertTrue(GeomTests.inCircle(t.v[0].pt, t.v[1].pt, t.v[2].pt, new Point2d(p)) <= 0);
		}
		Mesh.Triangle t = mesh.findTriangle(new Point2d(2.5, 1.4));
		assertTrue(t.id > 0);
		for (int k = 0; k < 3; k++)
			assertTrue(GeomTests.orient2d(t.v[k].pt, t.v[(k + 1) % 3].pt, new Point2d(2.5, 1.4)) >= 0);
		assertTrue(mesh.findTriangle(new Point2d(9, 9)).id < 0);
		Mesh line = new Mesh();
		line.addPoint(0, 0);
		line.addPoint(1, 1);
		line.addPoint(2, 2);
		assertFalse(line.triangulateConvexHull(0));
	}
}

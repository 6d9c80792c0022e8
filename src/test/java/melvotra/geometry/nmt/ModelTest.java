package melvotra.geometry.nmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.geometry.BarycentricTriInterp3d;
import melvotra.geometry.Plane3d;
import melvotra.units.ConstantUnitSrc;

public class ModelTest {

	private static final Plane3d XY = new Plane3d(new Vector3d(0, 0, 1), new Point3d());

	private static Point3d p(double x, double y, double z) {
		return new Point3d(x, y, z);
	}

	private static Model twoSquares() {
		Model model = new Model();
		assertTrue(model.addPolygonFace(1, XY, p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 0)));
		assertTrue(model.addPolygonFace(2, XY, p(1, 0, 0), p(2, 0, 0), p(2, 1, 0), p(1, 1, 0)));
		return model;
	}

	private static List<Edge> shared(Model model) {
		return model.getEdges().stream().filter(e -> e.faces.size() == 2).collect(Collectors.toList());
	}

	private static double triArea(Triangulation tri) {
		double area = 0;
		for (int m = 0; m < tri.triangles.length; m += 3) {
			Vector3d a = new Vector3d(), b = new Vector3d();
			a.sub(tri.points[tri.triangles[m + 1]], tri.points[tri.triangles[m]]);
			b.sub(tri.points[tri.triangles[m + 2]], tri.points[tri.triangles[m]]);
			Vector3d n = new Vector3d();
			n.cross(a, b);
			area += n.z / 2;
		}
		return area;
	}

	@Test
	public void mergeDeleteAndDivide() {
		Model model = twoSquares();
		assertEquals(2, model.getFaces().size());
		assertEquals(7, model.getEdges().size());
		assertEquals(6, model.getVerts().size());
		List<Edge> shared = shared(model);
		assertEquals(1, shared.size());
		assertEquals(1, shared.get(0).v1.loc.x, 1e-9);
		assertEquals(1, shared.get(0).v2.loc.x, 1e-9);
		for (Vertex v : model.getVerts())
			assertEquals(v.loc.x == 1 ? 3 : 2, v.edges.size());
		Face right = model.getFaces(2).iterator().next();
		assertEquals(right, model.findFace(p(1.5, 0.5, 0)));
		model.deleteFace(right, true, true);
		assertEquals(1, model.getFaces().size());
		assertEquals(4, model.getEdges().size());
		assertEquals(4, model.getVerts().size());
		model.divideEdges(0.5);
		assertEquals(8, model.getEdges().size());
		assertEquals(8, model.getVerts().size());
		Face left = model.getFaces().iterator().next();
		assertEquals(8, left.outerLoop().edges.size());
		assertTrue(left.outerLoop().isValid());
		assertEquals(Face.ORIENT_CCW, NmtUtil.getFaceOrient(left.outerLoop().edges, left.plane));
		assertEquals(1, left.getArea(), 1e-9);
	}

	@Test
	public void triangulateFaceWithHole() {
		Model model = new Model();
		Point3d[][] loops = { { p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0) },
				{ p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0) } };
		assertTrue(model.addPolygonFace(XY, loops, new int[] { 1 }, Collections.nCopies(8, new int[] { 1 }),
				Collections.emptyList()));
		assertEquals(1, model.getFaces().size());
		Face face = model.getFaces().iterator().next();
		assertEquals(2, face.edgeLoops.size());
		assertEquals(12, face.getArea(), 1e-9);
		assertEquals(12, triArea(model.triangulate(Face.NO_REFINEMENT)), 1e-9);
		Triangulation refined = face.triangulate(new Face.RefinementOptions(20, 0.5, 0));
		assertEquals(12, triArea(refined), 1e-9);
		assertTrue(refined.triangles.length / 3 >= 24);
	}

	private static final IAttribInterpolator<Double> LINEAR = new IAttribInterpolator<Double>() {
		@Override
		public Double getDefault() {
			return -1.0;
		}

		@Override
		public Double interpolate(BarycentricTriInterp3d interp, double[] params, Double a, Double b, Double c) {
			return params[0] * a + params[1] * b + params[2] * c;
		}
	};

	@Test
	public void divideEdgesInterpolatesVertexAttributes() {
		Model model = new Model(LINEAR);
		Point3d[] square = { p(0, 0, 0), p(2, 0, 0), p(2, 1, 0), p(0, 1, 0) };
		assertTrue(model.addPolygonFace(XY, new Point3d[][] { square }, new int[] { 1 },
				Collections.nCopies(4, new int[] { 1 }), List.of(0.0, 2.0, 2.0, 0.0)));
		model.divideEdges(0.5);
		Face face = model.getFaces().iterator().next();
		assertEquals(12, model.getVerts().size());
		for (Vertex v : face.outerLoop())
			assertEquals(v.loc.x, (Double) v.getFaceAttrib(face), 1e-9);
	}

	@Test
	public void deleteKeepsEdgesAndMergeKeepsAttributes() {
		Model single = new Model();
		assertTrue(single.addPolygonFace(1, XY, p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 0)));
		single.deleteFace(single.getFaces().iterator().next(), false, true);
		assertEquals(4, single.getEdges().size(), "dangling edges stay when not to be deleted");
		Model model = new Model(LINEAR);
		for (int m = 0; m < 2; m++)
			assertTrue(model.addPolygonFace(XY, new Point3d[][] { { p(m, 0, 0), p(m + 1, 0, 0), p(m + 1, 1, 0), p(m, 1, 0) } },
					new int[] { m + 1 }, Collections.nCopies(4, new int[] { m + 1 }), List.of(m + 0.0, m + 1.0, m + 1.0, m + 0.0)));
		assertTrue(model.removeEdgeFromFaces(shared(model).get(0)));
		Face face = model.getFaces().iterator().next();
		for (Vertex v : face.outerLoop())
			assertEquals(v.loc.x, (Double) v.getFaceAttrib(face), 1e-9);
	}

	private static Model cube(boolean open) {
		Model model = new Model();
		double[][][] sides = { { { 0, 0, -1 }, { 0, 0, 0 }, { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } },
				{ { 0, 0, 1 }, { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 }, { 0, 1, 1 } },
				{ { 0, -1, 0 }, { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 0, 0, 1 } },
				{ { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 } },
				{ { -1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 } },
				{ { 1, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 1, 0, 1 } } };
		for (int m = 0; m < (open ? 5 : 6); m++) {
			double[][] s = sides[m];
			Point3d[] pts = new Point3d[4];
			for (int k = 0; k < 4; k++)
				pts[k] = new Point3d(s[k + 1]);
			assertTrue(model.addPolygonFace(m, new Plane3d(new Vector3d(s[0]), pts[0]), pts));
		}
		return model;
	}

	@Test
	public void closedCube() throws Exception {
		Model model = cube(false);
		assertEquals(6, model.getFaces().size());
		assertEquals(12, model.getEdges().size());
		assertEquals(8, model.getVerts().size());
		assertTrue(model.contains(p(0.5, 0.4, 0.3)));
		assertFalse(model.contains(p(1.5, 0.4, 0.3)));
		assertTrue(NmtSolidUtil.isClosedManifold(model, true));
		Model open = cube(true);
		assertFalse(NmtSolidUtil.isClosedManifold(open, true));
		NmtSolidUtil.ManifoldException e = assertThrows(NmtSolidUtil.ManifoldException.class,
				() -> NmtSolidUtil.validateClosedManifold(open, true, SI.METER, new ConstantUnitSrc(SI.METER)));
		assertTrue(e.getMessage().contains("connected to 1:"), e.getMessage());
	}

	@Test
	public void cloneAndSerialize() throws Exception {
		Model model = twoSquares();
		Model clone = model.clone();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(model);
		}
		Model read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (Model) in.readObject();
		}
		for (Model copy : List.of(clone, read)) {
			assertEquals(2, copy.getFaces().size());
			assertEquals(7, copy.getEdges().size());
			assertEquals(6, copy.getVerts().size());
			List<Edge> shared = shared(copy);
			assertEquals(1, shared.size());
			assertNotSame(shared(model).get(0), shared.get(0));
			for (Face face : shared.get(0).faces)
				assertTrue(copy.getFaces().contains(face));
			for (Vertex v : copy.getVerts())
				for (Edge e : v.edges)
					assertTrue(copy.getEdges().contains(e) && (e.v1 == v || e.v2 == v));
			assertEquals(2, copy.getFaces().stream().mapToDouble(Face::getArea).sum(), 1e-9);
			assertEquals(copy.getFaces(2).iterator().next(), copy.findFace(p(1.5, 0.5, 0)));
		}
		clone.deleteFace(clone.getFaces(2).iterator().next(), true, true);
		assertEquals(2, model.getFaces().size());
	}
}

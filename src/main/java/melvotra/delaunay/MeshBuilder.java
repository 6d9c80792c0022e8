package melvotra.delaunay;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/** Collects edges, merging end points closer than the tolerance, and builds a {@link Mesh} */
public class MeshBuilder {
	private final double d_tol;
	private final List<Point2d> d_points = new ArrayList<>();
	private final List<int[]> d_edges = new ArrayList<>();

	public MeshBuilder(double tol) {
		d_tol = tol;
	}

	private int pointIx(Point2d p) {
		for (int m = 0; m < d_points.size(); m++)
			if (d_points.get(m).distanceSquared(p) <= d_tol * d_tol)
				return m;
		d_points.add(new Point2d(p));
		return d_points.size() - 1;
	}

	public void addEdge(Point2d p1, Point2d p2) {
		int ix1 = pointIx(p1);
		int ix2 = pointIx(p2);
		if (ix1 != ix2)
			d_edges.add(new int[] { ix1, ix2 });
	}

	public Mesh build() {
		Mesh mesh = new Mesh();
		List<Mesh.Vertex> verts = new ArrayList<>(d_points.size());
		for (Point2d p : d_points)
			verts.add(mesh.addPoint(p.x, p.y));
		for (int[] e : d_edges)
			mesh.addEdge(verts.get(e[0]), verts.get(e[1]));
		return mesh;
	}
}

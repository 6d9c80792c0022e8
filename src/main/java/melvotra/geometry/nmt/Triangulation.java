package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/** Triangles over a point list: 3 point indexes per triangle */
public class Triangulation {
	public final Point3d[] points;
	public final int[] triangles;

	public Triangulation(Point3d[] points, int[] triangles) {
		this.points = points;
		this.triangles = triangles;
	}
}

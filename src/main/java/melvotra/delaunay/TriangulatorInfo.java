package melvotra.delaunay;

import javax.vecmath.Point2d;

/** Result of a triangulation: points, 3 point indexes per triangle and a colour index (0-3) per triangle */
public class TriangulatorInfo {
	public Point2d[] points;
	public int[] triangles;
	public int[] colors;

	public TriangulatorInfo(Point2d[] points, int[] triangles, int[] colors) {
		this.points = points;
		this.triangles = triangles;
		this.colors = colors;
	}
}

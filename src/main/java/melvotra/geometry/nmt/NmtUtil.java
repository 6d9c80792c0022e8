package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;

/** Helpers for group ids and edge loops of the non-manifold model */
public class NmtUtil {
	private static final int CURVE_SAMPLES = 8;

	/** @return the sorted union of two group id sets */
	public static int[] mergeGroupIds(int[] ids1, int[] ids2) {
		int[] all = Arrays.copyOf(ids1, ids1.length + ids2.length);
		System.arraycopy(ids2, 0, all, ids1.length, ids2.length);
		return Arrays.stream(all).sorted().distinct().toArray();
	}

	public static boolean findGroup(int[] ids, int id) {
		for (int m : ids)
			if (m == id)
				return true;
		return false;
	}

	/** @return ids without id (ids itself if it does not hold id) */
	public static int[] removeGroupId(int[] ids, int id) {
		return findGroup(ids, id) ? Arrays.stream(ids).filter(m -> m != id).toArray() : ids;
	}

	public static boolean equal(int[] ids1, int[] ids2) {
		return Arrays.equals(ids1, ids2);
	}

	public static Predicate<Model.FaceClassify> acceptPointsOnFace() {
		return fc -> fc.on;
	}

	/** @return closed chain of line segments through the points */
	public static List<IParametric3D> toCurves(Point3d[] points) {
		List<IParametric3D> curves = new ArrayList<>(points.length);
		for (int m = 0; m < points.length; m++)
			curves.add(new LineSeg3D(points[m], points[(m + 1) % points.length]));
		return curves;
	}

	/** Points along the loop: each use's start and, for curved edges, samples along it */
	private static List<Point3d> loopPoints(List<EdgeUse> loop) {
		List<Point3d> points = new ArrayList<>(loop.size());
		for (EdgeUse eu : loop) {
			points.add(eu.v1().loc);
			if (!eu.edge.curve.isLinear()) {
				IParametric3D curve = eu.curve();
				for (int m = 1; m < CURVE_SAMPLES; m++)
					points.add(curve.get((double) m / CURVE_SAMPLES));
			}
		}
		return points;
	}

	/** Newell's vector: twice the area of the loop times its normal */
	private static Vector3d areaVector(List<Point3d> points) {
		Vector3d n = new Vector3d();
		for (int m = 0; m < points.size(); m++) {
			Point3d p = points.get(m), q = points.get((m + 1) % points.size());
			n.x += (p.y - q.y) * (p.z + q.z);
			n.y += (p.z - q.z) * (p.x + q.x);
			n.z += (p.x - q.x) * (p.y + q.y);
		}
		return n;
	}

	/** @return the area of the loop, positive if counterclockwise about the plane normal */
	public static double loopArea(List<EdgeUse> loop, Plane3d plane) {
		Vector3d normal = plane.getNormal();
		normal.normalize();
		return areaVector(loopPoints(loop)).dot(normal) / 2;
	}

	/** @return Face.ORIENT_CCW or ORIENT_CW about the plane normal, ORIENT_NONE if the loop has no area */
	public static int getFaceOrient(List<EdgeUse> loop, Plane3d plane) {
		double area = loopArea(loop, plane);
		if (Math.abs(area) <= Model.DIST_TOL_SQ)
			return Face.ORIENT_NONE;
		return area > 0 ? Face.ORIENT_CCW : Face.ORIENT_CW;
	}

	/** @return the plane of the loop facing so that the loop is counterclockwise, null if it has no area */
	public static Plane3d calcLoopPlane(List<EdgeUse> loop) {
		List<Point3d> points = loopPoints(loop);
		Vector3d normal = areaVector(points);
		if (normal.length() / 2 <= Model.DIST_TOL_SQ)
			return null;
		normal.normalize();
		Point3d centroid = new Point3d();
		for (Point3d p : points)
			centroid.add(p);
		centroid.scale(1.0 / points.size());
		return new Plane3d(normal, centroid);
	}
}

package melvotra.geometry;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.theMath;
import melvotra.util.theUtil;

/**
 * Various utility methods for 3D geometry structures.
 */
@SuppressWarnings("javadoc")
public class Util3D {

    public static final int X_AXIS = 0;
    public static final int Y_AXIS = 1;
    public static final int Z_AXIS = 2;

    public static final Tuple3d TUP3D_ZERO = new Point3d(0.0, 0.0, 0.0);

    public static final Vector3d VEC3D_XPOS = new Vector3d(1.0, 0.0, 0.0);
    public static final Vector3d VEC3D_XNEG = new Vector3d(-1.0, 0.0, 0.0);
    public static final Vector3d VEC3D_YPOS = new Vector3d(0.0, 1.0, 0.0);
    public static final Vector3d VEC3D_YNEG = new Vector3d(0.0, -1.0, 0.0);
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0.0, 0.0, 1.0);
    public static final Vector3d VEC3D_ZNEG = new Vector3d(0.0, 0.0, -1.0);

    public static final Point3d PNT3D_XPOS = new Point3d(1.0, 0.0, 0.0);
    public static final Point3d PNT3D_XNEG = new Point3d(-1.0, 0.0, 0.0);
    public static final Point3d PNT3D_YPOS = new Point3d(0.0, 1.0, 0.0);
    public static final Point3d PNT3D_YNEG = new Point3d(0.0, -1.0, 0.0);
    public static final Point3d PNT3D_ZPOS = new Point3d(0.0, 0.0, 1.0);
    public static final Point3d PNT3D_ZNEG = new Point3d(0.0, 0.0, -1.0);

    public static final Vector3d VEC_ZERO = new Vector3d(0d, 0d, 0d);
    public static final Point3d PNT_ZERO = new Point3d(0d, 0d, 0d);

    /**
     * Interpolates the values given at the triangle corners A, B and C to the
     * point P.
     */
    public static double interpolateTriValues(Point3d A, Point3d B, Point3d C, double valA, double valB, double valC,
	    Point3d P) {
	TriInterpolator3d interp = new TriInterpolator3d(A, B, C);
	return interp.interpolate(P, valA, valB, valC);
    }

    public static Plane3d getPlane(Vector3d normal, Point3d pointOnPlane) {
	// dot with point on plane
	double d = -(normal.x * pointOnPlane.x + normal.y * pointOnPlane.y + normal.z * pointOnPlane.z);
	// The normal is used as given. A non-unit normal scales both the plane coefficients and the
	// distance values computed from them.
	return new Plane3d(normal.x, normal.y, normal.z, d);
    }

    public static Plane3d getPlane(Point3d pOnPlane, Point3d pOnNormal) {
	Vector3d normal = vector(pOnPlane, pOnNormal);
	normal.normalize();
	return getPlane(normal, pOnPlane);
    }

    public static double distance(Point3d point, Plane3d plane) {
	// This is a signed distance, positive on the normal side. It equals the true distance only
	// when the plane normal has unit length.
	return point.x * plane.x + point.y * plane.y + point.z * plane.z + plane.w;
    }

    public static boolean pointOnPlane(Point3d p, Plane3d plane, double tol) {
	double val = p.x * plane.x + p.y * plane.y + p.z * plane.z + plane.w;
	return Math.abs(val) <= tol;
    }

    // Determines whether the point is on the anti-dir side of the plane.
    public static boolean isPointBehindPlane(Point3d point, Point3d rayBegin, Vector3d dirN) {
	// d = - ( n * rayBegin )
	// for pnt on pln
	// n * (x y z) + d = 0
	// so plane can be defined by the vector n = (A, B, C) = (normal)
	// and the (x y z) of a pt on the plane,
	// or it can be defined by (A, B, C, D) = (normal) where "normal * P + D = 0"
	// where P = (x, y, z)
	// D = -(normal * Q) where Q is a point on plane
	// D term = distance of plane off origin with sign opposite normal
	double d = -(dirN.x * rayBegin.x + dirN.y * rayBegin.y + dirN.z * rayBegin.z);
	// Now it's permissible to apply the 4D dot product form with plane, point
	// Be sure to set the "point"'s H coordinate to 1 so "w" here doesn't matter
	// effectively
	double pDot = dirN.x * point.x + dirN.y * point.y + dirN.z * point.z + d;

	// Note: infinite plane vs segment hit testing could certainly be made somewhat
	// more
	// robust by considering a tolerance value.
	if (pDot < 0.0) {
	    // Point is behind the dir plane, which for an xform stack in GL is "out of
	    // screen,"
	    // toward the viewer.
	    return true;
	}

	// A point exactly on the plane, where pDot is 0, counts as not behind it.
	return false;
    }

    public static int getClosestAxis(Vector3d vec) {
	Vector3d vecNorm = new Vector3d();
	vecNorm.normalize(vec);
	double xdot = vecNorm.dot(VEC3D_XPOS);
	double ydot = vecNorm.dot(VEC3D_YPOS);
	double zdot = vecNorm.dot(VEC3D_ZPOS);

	double xdotOneDiff = Math.abs(Math.abs(xdot) - 1.0);
	double ydotOneDiff = Math.abs(Math.abs(ydot) - 1.0);
	double zdotOneDiff = Math.abs(Math.abs(zdot) - 1.0);

	int closestAxis;
	double closestOneDiff;
	// Axis sign is ignored, so -x maps to X_AXIS. On a tie between x and y, Y_AXIS wins, and z
	// replaces the choice only when it is strictly closer.
	if (xdotOneDiff < ydotOneDiff) {
	    closestAxis = X_AXIS;
	    closestOneDiff = xdotOneDiff;
	} else {
	    closestAxis = Y_AXIS;
	    closestOneDiff = ydotOneDiff;
	}

	if (zdotOneDiff < closestOneDiff) {
	    closestAxis = Z_AXIS;
	}

	return closestAxis;
    }

    public static Point3d getClosestPoint(final View view, final Point3d point, final double toleranceScreen,
	    final Point3d... testPoints) {
	return getClosestPoint(view, point, toleranceScreen, Arrays.asList(testPoints));
    }

    public static Point3d getClosestPoint(final View view, final Point3d point, final double toleranceScreen,
	    final Collection<Point3d> testPoints) {
	final Point3d pointSc = view.worldToScreen(point);
	final double tolSq = toleranceScreen * toleranceScreen;
	Point3d closestPoint = null;
	// The search starts at the squared tolerance, so only points within toleranceScreen screen
	// units qualify. If none do, the result is null.
	double closestDistSq = tolSq;

	for (final Point3d testPoint : testPoints) {
	    if (testPoint == null) {
		continue;
	    }
	    final Point3d testPointSc = view.worldToScreen(testPoint);
	    final double dx = testPointSc.x - pointSc.x;
	    final double dy = testPointSc.y - pointSc.y;
	    // Only screen x and y are compared, so depth has no effect on which point is closest.
	    final double distSq = dx * dx + dy * dy;

	    // Because the test is <=, the later of two equally close points wins.
	    if (distSq <= closestDistSq) {
		closestDistSq = distSq;
		closestPoint = testPoint;
	    }
	}

	return closestPoint;
    }

    /**
     * The tolerance is one-sided: any v1 below v2 passes. For example, lEqual(-1.5, -1.0, 0.01) is
     * true.
     */
    private static boolean lEqual(double v1, double v2, double tol) {
	return (v1 - v2) <= tol;
    }

    /**
     * Symmetric to lEqual: any v1 above v2 passes.
     */
    private static boolean gEqual(double v1, double v2, double tol) {
	return (v1 - v2) >= -tol;
    }

    /**
     * Version of the shortest-arc Quat4d generation function that uses a tolerance.
     * Creates a newly-allocated Quat4d.
     *
     * @param v1 Vector to start from.
     * @param v2 Vector to finish at.
     * @param fallbackAxis Tested value; will be used when the vectors are ~180 from
     * each other.
     * @param epsilon Tolerance on the -1/0/1 vector dot product values.
     * @return New Quat4d rotation, if any.
     */
    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d fallbackAxis, double epsilon) {
	Quat4d result = new Quat4d();

	Vector3d uv1 = new Vector3d();
	uv1.normalize(v1);
	Vector3d uv2 = new Vector3d();
	uv2.normalize(v2);
	double d = uv1.dot(uv2);

	// halfway around
	if (lEqual(d, -1.0, epsilon)) {
	    // use the fallback axis with a zero w component (a 180 degree rotation)
	    Vector3d ufa = new Vector3d();
	    ufa.normalize(fallbackAxis);
	    result.set(ufa.x, ufa.y, ufa.z, 0.0);
	    return result;
	}

	// Likewise any d >= 1 - epsilon counts as no rotation and returns the identity quaternion.
	if (gEqual(d, 1.0, epsilon)) {
	    result.set(0.0, 0.0, 0.0, 1.0);
	    return result;
	}

	Vector3d cross = new Vector3d();
	cross.cross(uv1, uv2);

	// result.w = Math.sqrt((1+d)/2)
	// result.{axis} = cross / Math.sqrt((1+d)*2)
	// This is derived from the half-angle formula. Note that the acos and sqrt are
	// combined into a single sqrt.

	double s = Math.sqrt((1 + d) * 2);
	double invs = 1 / s;
	// Example: from (1,0,0) to (0,1,0) gives d = 0 and s = sqrt(2), so the quaternion is (0, 0,
	// 0.7071, 0.7071), a 90 degree turn about +z.
	result.set(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5);
	return result;
    }

    /**
     * Variant of {@link #shortestArc(Vector3d, Vector3d, Vector3d, double)} that
     * does not normalize its arguments.
     *
     * @param from Vector to start from.
     * @param to Vector to finish at.
     * @param fallbackAxis Tested value; will be used when the vectors are ~180 from
     * each other.
     * @param epsilon Tolerance on the -1/0/1 vector dot product values.
     * @return New Quat4d rotation, if any.
     */
    public static Quat4d shortestArcN(final Vector3d from, final Vector3d to, final Vector3d fallbackAxis,
	    final double epsilon) {
	// The inputs are used as given, so from, to and fallbackAxis must already be unit length.
	// Otherwise the thresholds on d and the quaternion length are off.
	double d = from.dot(to);

	// halfway around
	if (theUtil.le(d, -1.0, epsilon)) {
	    return new Quat4d(fallbackAxis.x, fallbackAxis.y, fallbackAxis.z, 0.0);
	}

	if (theUtil.ge(d, 1.0, epsilon)) {
	    return new Quat4d(0.0, 0.0, 0.0, 1.0);
	}

	Vector3d cross = cross(from, to);
	// result.w = Math.sqrt((1+d)/2)
	// result.{axis} = cross / Math.sqrt((1+d)*2)
	// This is derived from the half-angle formula. Note that the acos and sqrt are
	// combined into a single sqrt.

	double s = Math.sqrt((1 + d) * 2);
	double invs = 1 / s;
	return new Quat4d(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5);
    }

    /**
     * Given a Quat4d, returns its total rotation angle (in radians).
     */
    public static double getRotation(Quat4d quat) {
	return getRotation(quat, null);
    }

    public static double getRotation(Quat4d inQuat, Vector3d outAxis) {
	// because quat = ( sin(rotation/2) * axis, cos(rotation/2) )
	double halfAngle = Math.acos(inQuat.w); // acos(cos(angle/2))

	if (outAxis != null) {
	    double invSinAngle = 1 / Math.sin(halfAngle);
	    outAxis.set(inQuat.x * invSinAngle, inQuat.y * invSinAngle, inQuat.z * invSinAngle);
	}

	return halfAngle * 2; // 2 * (angle/2)
    }

    public static Vector3d vector(Point3d p1, Point3d p2) {
	return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }

    public static Vector3d vectorN(Point3d p1, Point3d p2) {
	Vector3d vec = vector(p1, p2);
	vec.normalize();
	return vec;
    }

    public static Vector3d normalize(Vector3d vec) {
	double invLen = 1 / Math.sqrt(vec.x * vec.x + vec.y * vec.y + vec.z * vec.z);
	return new Vector3d(vec.x * invLen, vec.y * invLen, vec.z * invLen);
    }

    public static Vector3d cross(Vector3d v1, Vector3d v2) {
	Vector3d cross = new Vector3d();
	cross.cross(v1, v2);
	return cross;
    }

    /**
     * Normalizes the given Vector in place, if it is not zero. Returns the length;
     * zero will be returned if normalization did not occur.
     */
    public static double safeNormalize(Vector3d vec, double tol) {
	double dot = vec.lengthSquared();

	// The tolerance applies to the squared length. When it is met, vec is left unchanged and 0 is
	// returned.
	if (theUtil.eq0(dot, tol)) {
	    return 0.0;
	}

	double len = Math.sqrt(dot);
	vec.scale(1 / len);
	return len;
    }

    /**
     * Copies the given Vector into a new Vector, normalizing it if it is not zero.
     */
    public static Vector3d safeNormalizeNew(Vector3d vec, double tol) {
	Vector3d result = new Vector3d(vec);
	safeNormalize(result, tol);
	return result;
    }

    public static double dot(Tuple3d v, Tuple3d p) {
	return v.x * p.x + v.y * p.y + v.z * p.z;
    }

    public static Vector3d add(Vector3d a, Tuple3d b) {
	return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Point3d add(Point3d a, Tuple3d b) {
	return new Point3d(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Vector3d sub(Vector3d a, Tuple3d b) {
	return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Point3d sub(Point3d a, Tuple3d b) {
	return new Point3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3d scale(Vector3d a, double s) {
	return new Vector3d(a.x * s, a.y * s, a.z * s);
    }

    public static Point3d scale(Point3d a, double s) {
	return new Point3d(a.x * s, a.y * s, a.z * s);
    }

    /**
     * See {@link #invertNoThrow(Matrix4d)} for a variant that returns an Optional
     * instead of throwing an exception for non-invertible matrices.
     */
    public static Matrix4d invert(Matrix4d mat) throws NoninvertibleTransformException {
	try {
	    Matrix4d imat = new Matrix4d(mat);

	    // Matrix4d.invert() doesn't return an error value, so
	    // we have to catch the exception thrown for a singular matrix.
	    imat.invert();
	    return imat;
	} catch (Throwable t) {
	    throw new NoninvertibleTransformException(Intl.intl("Non-invertible transform matrix."));
	}
    }

    public static Optional<Matrix4d> invertNoThrow(Matrix4d mat) {
	try {
	    Matrix4d imat = new Matrix4d(mat);

	    // Matrix4d.invert() doesn't return an error value, so
	    // we have to catch the exception thrown for a singular matrix.
	    imat.invert();
	    return Optional.of(imat);
	} catch (Throwable t) {
	    return Optional.empty();
	}
    }

    public static Point3d getMidPoint(Point3d p1, Point3d p2) {
	return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
    }

    public static Vector3d negate(Vector3d p) {
	return new Vector3d(-p.x, -p.y, -p.z);
    }

    public static Vector3d negateEq(Vector3d p) {
	p.negate();
	return p;
    }

    /** Returns angle in range [0, pi/2]. */
    public static double angleWithPlane(final Plane3d plane, final Vector3d vec, final double tol) {
	final Vector3d planeNorm = plane.getNormal();

	// obtain an offset vector perpendicular to planeNorm, but within the plane
	Vector3d norm = cross(vec, planeNorm);

	// The squared cross length is compared with tol squared. A vec parallel to the normal has no
	// in-plane component, so the angle is pi / 2.
	if (theUtil.eq0(norm.dot(norm), tol * tol)) {
	    // must already be perpendicular to the plane
	    return Math.PI / 2;
	}

	// This gives planeNorm x (vec x planeNorm), the direction of vec projected into the plane. Its
	// angle to vec lies in [0, pi/2].
	norm.cross(planeNorm, norm);
	return norm.angle(vec);
    }

    /**
     * Tests whether the vector is parallel to the plane, i.e. perpendicular to its
     * normal.
     */
    public static boolean areParallel(final Plane3d plane, final Vector3d vec, final double tol) {
	return arePerpendicular(plane.getNormal(), vec, tol);
    }

    /**
     * Better named "areNormalsParallel". Does not test for when the plane normals
     * are the same but the plane directions are opposite.
     */
    public static boolean areParallel(final Plane3d plane1, final Plane3d plane2, final double tol) {
	return areParallel(plane1.getNormal(), plane2.getNormal(), tol);
    }

    public static boolean lineInPlane(final Plane3d plane, final Point3d l1, final Vector3d v, final double tol) {
	final double dist = plane.dot(l1);
	if (Math.abs(dist) > tol) {
	    return false;
	}

	return areParallel(plane, v, tol);
    }

    public static boolean linesegInPlane(final Plane3d plane, final Point3d l1, final Point3d l2, final double tol) {
	return Math.abs(plane.dot(l1)) <= tol && Math.abs(plane.dot(l2)) <= tol;
    }

    public static Point3d linesegPoint(final Point3d l1, final Point3d l2, final double t) {
	// At t == 1 the end point is copied exactly, avoiding rounding in l1 + (l2 - l1) * 1.
	if (t == 1.0) {
	    return new Point3d(l2);
	}

	return new Point3d(l1.x + (l2.x - l1.x) * t, l1.y + (l2.y - l1.y) * t, l1.z + (l2.z - l1.z) * t);
    }

    /**
     * Create a new point along a line, where {@code t} is the multiplier along the
     * line direction vector.
     */
    public static Point3d linePoint(final Point3d l1, final Vector3d vec, final double t) {
	return new Point3d(l1.x + vec.x * t, l1.y + vec.y * t, l1.z + vec.z * t);
    }

    /**
     * More efficient version of {@link #linePoint(Point3d, Vector3d, double)}.
     * Stores the result in the `result` point.
     */
    public static Point3d linePoint(final Point3d l1, final Vector3d vec, final double t, final Point3d result) {
	result.set(l1.x + vec.x * t, l1.y + vec.y * t, l1.z + vec.z * t);
	return result;
    }

    /**
     * Returns the dot product of the two vectors after normalizing them, or NaN if
     * either squared length is within tolSq.
     */
    @Deprecated
    private static double dirDotTest(final Vector3d vec1, final Vector3d vec2, final double tolSq) {
	double v1lenSq = vec1.lengthSquared();
	if (v1lenSq <= tolSq) {
	    return Double.NaN;
	}
	double v2lenSq = vec2.lengthSquared();
	if (v2lenSq <= tolSq) {
	    return Double.NaN;
	}

	Vector3d vec1n = scale(vec1, 1 / Math.sqrt(v1lenSq));
	Vector3d vec2n = scale(vec2, 1 / Math.sqrt(v2lenSq));

	return vec1n.dot(vec2n);
    }

    private static double dirDotTest(final Vector3d vec1, final Vector3d vec2) {
	double v1lenSq = vec1.lengthSquared();
	// Only an exact zero length is rejected here. Very short vectors are still normalized.
	if (v1lenSq == 0) {
	    return Double.NaN;
	}
	double v2lenSq = vec2.lengthSquared();
	if (v2lenSq == 0) {
	    return Double.NaN;
	}

	final double ilen1 = 1 / Math.sqrt(v1lenSq);
	final double ilen2 = 1 / Math.sqrt(v2lenSq);

	return vec1.x * ilen1 * vec2.x * ilen2 + vec1.y * ilen1 * vec2.y * ilen2 + vec1.z * ilen1 * vec2.z * ilen2;
    }

    @Deprecated
    public static boolean areParallel(final Vector3d vec1, final Vector3d vec2, final double tolSq) {
	final double dotTest = dirDotTest(vec1, vec2, tolSq);
	// tolSq serves both as the squared-length cutoff and as the tolerance on the dot product.
	// Zero-length vectors count as parallel.
	return Double.isNaN(dotTest) || (Math.abs(Math.abs(dotTest) - 1) <= tolSq);
    }

    /**
     * New "test" style method that returns false for the zero vectors. The
     * tolerance applies to the dot product of the normalized vectors; see
     * {@link #toParallelTol(double)}. Positive or negative still tests positive.
     */
    public static boolean testParallel(final Vector3d vec1, final Vector3d vec2, final double tol) {
	final double dotTest = dirDotTest(vec1, vec2);
	// Zero-length vectors give NaN here and therefore test false.
	return !Double.isNaN(dotTest) && (Math.abs(Math.abs(dotTest) - 1) <= tol);
    }

    /**
     * Utility function to convert from a "parallel test" angle tolerance (in
     * radians) to a dot-product value tolerance E.
     *
     * <pre>
     * Valid when:
     *    if (Math.abs(Math.abs(v1.dot(v2)) - 1.0) <= E) {
     *       return true;
     *    }
     * 
     * E = (1 - cos(ej))
     * where ej is the maximum angle within which the vectors should be considered parallel.
     * 
     * For unit vectors, cos(angle) = v1.dot(v2). The abs() above ensures that this is cleanly
     * handled for "negatively parallel" vectors.
     * </pre>
     *
     * @param angleRad Angular distance within which two vectors should be
     * considered to be parallel.
     */
    public static double toParallelTol(double angleRad) {
	// Example: one degree, about 0.01745 radians, gives a tolerance of about 1.52e-4.
	return 1 - Math.cos(angleRad);
    }

    @Deprecated
    public static boolean arePerpendicular(final Vector3d vec1, final Vector3d vec2, final double tolSq) {
	final double dotTest = dirDotTest(vec1, vec2, tolSq);
	// Zero-length vectors count as perpendicular in this form.
	return Double.isNaN(dotTest) || (Math.abs(dotTest) <= tolSq);
    }

    /**
     * New "test" style method that returns false for the zero vectors. The
     * tolerance applies to the dot product of the normalized vectors.
     * <p />
     * Positive or negative still tests positive.
     */
    public static boolean testPerpendicular(final Vector3d vec1, final Vector3d vec2, final double tol) {
	final double dotTest = dirDotTest(vec1, vec2);
	return !Double.isNaN(dotTest) && (Math.abs(dotTest) <= tol);
    }

    /**
     * Old method that tests if two lines, given by points and directions, are
     * aligned.
     */
    @Deprecated
    public static boolean areAligned(final Point3d p1, final Vector3d v1, final Point3d p2, final Vector3d v2,
	    final double tolSq) {
	return areParallel(v1, v2, tolSq) && areParallel(v1, vector(p1, p2), tolSq);
    }

    /**
     * New "test" style method that requires that the Vector norms are not zero.
     */
    public static boolean testAligned(final Point3d p1, final Vector3d v1, final Point3d p2, final Vector3d v2,
	    double parallelTol, double distSqTol) {
	if (!testParallel(v1, v2, parallelTol)) {
	    return false;
	}

	// The squared distance of p2 from the line through p1 along v1 is compared with distSqTol,
	// which is a squared distance too.
	return Inter3D.distSqToNearestPtOnLine(p1, v1, p2) <= distSqTol;
    }

    /**
     * Older style tolerance test: semantic here is that the two vectors are
     * relatively parallel and then "point in the same direction."
     * <p>
     * Vectors whose squared length is within the tolerance also return true.
     */
    @Deprecated
    public static boolean pointSameDir(final Vector3d vec1, final Vector3d vec2, final double tolSq) {
	final double dotTest = dirDotTest(vec1, vec2, tolSq);
	// Only the +1 side of the dot passes, so opposite vectors fail. Zero-length vectors pass.
	return Double.isNaN(dotTest) || (Math.abs(dotTest - 1) <= tolSq);
    }

    /**
     * Replaces the old style tolerance test. This version does not return true for
     * the zero vector.
     */
    public static boolean testSameDir(final Vector3d vec1, final Vector3d vec2, final double tol) {
	final double dotTest = dirDotTest(vec1, vec2);
	return !Double.isNaN(dotTest) && (Math.abs(dotTest - 1) <= tol);
    }

    /**
     * Tests whether each component of the vector is within 1e-9 of zero.
     */
    public static boolean isVecZero(final Vector3d vec) {
	return vec.epsilonEquals(VEC_ZERO, 1e-9);
    }

    /**
     * Returns the "line param" t value of a point along a line.
     *
     * @return t value of p binding l1 and l2, or Double.NaN if this cannot be
     * determined because l1 == l2
     */
    public static double tOnLineSeg(Point3d l1, Point3d l2, Point3d p) {
	final double l1l2x = l2.x - l1.x;
	final double l1l2y = l2.y - l1.y;
	final double l1l2z = l2.z - l1.z;
	final double l1px = p.x - l1.x;
	final double l1py = p.y - l1.y;
	final double l1pz = p.z - l1.z;
	final double dot = l1l2x * l1px + l1l2y * l1py + l1l2z * l1pz;
	final double lensq = l1l2x * l1l2x + l1l2y * l1l2y + l1l2z * l1l2z;
	// t is not clamped. Example: l1 = (0,0,0), l2 = (2,0,0) and p = (1,5,0) give t = 0.5, while
	// points beyond l2 give t > 1.
	return dot / lensq;
    }

    public static double tOnLine(Point3d lp, Vector3d ldir, Point3d p) {
	final double l1px = p.x - lp.x;
	final double l1py = p.y - lp.y;
	final double l1pz = p.z - lp.z;
	final double dot = ldir.x * l1px + ldir.y * l1py + ldir.z * l1pz;
	// t is measured in multiples of ldir. With ldir = (2,0,0) and p four units along x from lp, t
	// = 2.
	return dot / ldir.lengthSquared();
    }

    public static Point3d round(Point3d p, int numDecimals) {
	return new Point3d(theMath.round(p.x, numDecimals), theMath.round(p.y, numDecimals),
		theMath.round(p.z, numDecimals));
    }

    /**
     * Utility function; rounds each component of the point using the tolerance.
     */
    public static Point3d round(Point3d p, double tol) {
	return new Point3d(theMath.round(p.x, tol), theMath.round(p.y, tol), theMath.round(p.z, tol));
    }

    /**
     * Returns the angle between two line vectors, where it is assumed that this
     * shouldn't matter which way the two line vectors are pointing, and being
     * negatively oriented will still return the corresponding magnitude. Basically,
     * this is the unsigned angle function, but limited to [0, pi/2].
     */
    public static double lineAngle(final Vector3d l1, final Vector3d l2) {
	double vangle = l1.angle(l2);
	assert vangle >= 0;
	// Obtuse angles fold back, so 170 degrees returns 10 degrees.
	return vangle > Math.PI / 2 ? Math.PI - vangle : vangle;
    }

    /**
     * Returns the angle from v1 to v2, signed by the direction of their cross
     * product relative to the axis.
     */
    public static double angle(final Vector3d v1, final Vector3d v2, final Vector3d axis) {
	// Vector3d.angle returns 0 to Pi radians
	double absAngle = v1.angle(v2);
	Vector3d cross = cross(v1, v2);
	double dot = cross.dot(axis);

	// When the vectors are parallel or opposite, the cross is zero and the angle is returned as
	// positive.
	return dot >= 0.0 ? absAngle : -absAngle;
    }

    /**
     * Returns the angle from v1 to v2 in the range [0, 2 pi), measured around the
     * axis.
     */
    public static double angle0To2PI(final Vector3d v1, final Vector3d v2, final Vector3d axis) {
	// This is exact equality. Nearly equal vectors still go through angle() below.
	if (v1.equals(v2)) {
	    return 0.0;
	}
	// Vector3d.angle returns 0 to Pi radians
	final double absAngle = v1.angle(v2);
	final Vector3d cross = Util3D.cross(v1, v2);
	final double dot = cross.dot(axis);

	// Opposite vectors have a zero cross, so the result is pi.
	return dot >= 0.0 ? absAngle : (Math.PI * 2 - absAngle);
    }

    public static Point2d to2d(Point3d p) {
	return new Point2d(p.x, p.y);
    }

    public static Vector2d to2d(Vector2d v) {
	return new Vector2d(v.x, v.y);
    }

    /**
     * Forwards to {@link #xform2d(Matrix4d, Point3d, boolean)} with {@code false}.
     */
    public static Point2d xform2d(Matrix4d xform, Point3d p) {
	return xform2d(xform, p, false);
    }

    public static Point2d xform2d(Matrix4d xform, Point3d p, boolean normalize) {
	p = xform(xform, p, normalize);
	return new Point2d(p.x, p.y);
    }

    public static Point3d xform(Matrix4d xform, Point3d p) {
	// Note that Matrix4d.transform() doesn't actually "normalize"
	// the resulting components.
	return xform(xform, p, false);
    }

    public static Point3d xform(Matrix4d xform, Point3d p, boolean normalize) {
	// duplicate p, then xform
	p = new Point3d(p);
	if (normalize) {
	    normalizedXform(xform, p);
	} else {
	    xform.transform(p);
	}
	return p;
    }

    /**
     * Forwards to {@link #xformEq(Matrix4d, Point3d, boolean)} with {@code false}.
     */
    public static Point3d xformEq(Matrix4d xform, Point3d p) {
	return xformEq(xform, p, false);
    }

    public static Point3d xformEq(Matrix4d xform, Point3d p, boolean normalize) {
	if (normalize) {
	    normalizedXform(xform, p);
	} else {
	    xform.transform(p);
	}
	return p;
    }

    public static Vector3d xform(Matrix4d xform, Vector3d p) {
	// Matrix4d.transform(Vector3d) uses only the upper 3x3 part, so translation does not move a
	// vector.
	p = new Vector3d(p);
	xform.transform(p);
	return p;
    }

    public static void normalizedXform(Matrix4d xform, Point3d p) {
	/*
	 * Matrix4d.transform(Point3d) ignores the bottom row of the matrix. This
	 * transforms by the entire 4x4 matrix, then homogenizes by the resulting w
	 * component (one division, then three multiplications).
	 */
	final double x = xform.m00 * p.x + xform.m01 * p.y + xform.m02 * p.z + xform.m03;
	final double y = xform.m10 * p.x + xform.m11 * p.y + xform.m12 * p.z + xform.m13;
	final double z = xform.m20 * p.x + xform.m21 * p.y + xform.m22 * p.z + xform.m23;
	// reciprocal of the homogeneous w component
	final double iw = 1 / (xform.m30 * p.x + xform.m31 * p.y + xform.m32 * p.z + xform.m33);

	p.x = x * iw;
	p.y = y * iw;
	p.z = z * iw;
    }

    private static double randomVecComp(Random rand) {
	// Each component is uniform in [-1, 1) before the vector is normalized.
	return rand.nextDouble() * 2.0 - 1.0;
    }

    public static Vector3d newRandomVector(Random rand) {
	Vector3d v = new Vector3d(randomVecComp(rand), randomVecComp(rand), randomVecComp(rand));
	v.normalize();
	return v;
    }

    /**
     * Utility method that returns the signed area of a simple polygon, given a
     * counter-clockwise flag, and an axis to test the area against for its
     * direction (if given).
     *
     * <pre>
     * The direction of the normal will give the direction of the area.
     * Note that positive area doesn't imply holes are being properly accounted for!
     * </pre>
     *
     * @param verts (Trueish) simple polygon defined by a sequential array of 3D
     * points. Does not need to be a closed loop.
     * @param ccw Direction of the winding; if {@code true},
     * counterclockwise-oriented normals are positive.
     * @param posAxis If not {@code null}, is used to define the sides of the
     * "positive" normal direction of the area
     * @return The signed area of the simple polygon.
     */
    public static double simplePolygonArea(
	    final List<Point3d> verts,
	    final boolean ccw,
	    final Vector3d posAxis) {
	Vector3d cross = simplePolygonCross(verts);
	if (cross == null) {
	    return 0.0;
	}

	// div by 2 since the area can be computed from the
	// sum of the areas of the triangular sections.
	double area = 0.5 * cross.length();

	if (posAxis != null) {
	    // we want the direction of the area of this polygon
	    // to be ok: is norm dir opposite the posAxis dir?
	    if (ccw && cross.dot(posAxis) < 0.0) {
		area = -area;
	    } else if (!ccw && cross.dot(posAxis) >= 0.0) {
		area = -area;
	    }
	}
	return area;
    }

    /**
     * Calculates the unsigned area of a simple (e.g. non-intersecting) polygon;
     * forwards to {@link #simplePolygonArea(List, boolean, Vector3d)}.
     */
    public static double simplePolygonArea(final List<Point3d> verts) {
	return simplePolygonArea(verts, true, null);
    }

    public static Vector3d simplePolygonNormal(final List<Point3d> verts,
	    final boolean ccw) {
	return simplePolygonNormal(verts, ccw, 0.0);
    }

    public static Vector3d simplePolygonNormal(final List<Point3d> verts,
	    final boolean ccw,
	    final double tol) {
	Vector3d normal = simplePolygonCross(verts);
	// The squared cross length, which is four times the squared area, is compared with tol
	// squared. In effect, tol applies to twice the polygon area.
	if (normal == null || theUtil.eq0(normal.lengthSquared(), tol * tol)) {
	    return null;
	}

	normal.normalize();
	if (!ccw) {
	    normal.negate();
	}

	return normal;
    }

    public static Plane3d simplePolygonPlane(final List<Point3d> verts, final boolean ccw) {
	return simplePolygonPlane(verts, ccw, 0.0);
    }

    public static Plane3d simplePolygonPlane(final List<Point3d> verts, final boolean ccw, final double tol) {
	final Vector3d normal = simplePolygonNormal(verts, ccw, tol);
	if (normal == null) {
	    return null;
	}

	// The plane passes through the first vertex. Callers get null whenever no normal could be
	// formed.
	return new Plane3d(normal, verts.get(0));
    }

    /**
     * Returns the summed cross product of the polygon's fan triangles; its length is
     * twice the area of the given simple polygon. Returns {@code null} for fewer
     * than 3 points.
     */
    private static Vector3d simplePolygonCross(
	    final List<Point3d> verts) {
	// Fewer than three points give null, and every caller maps that to zero area or no normal.
	if (verts.size() < 3) {
	    return null;
	}

	final Point3d first = verts.get(0);

	// skip the loop-around point if that's what this is
	final int end = first.equals(verts.get(verts.size() - 1))
		? verts.size() - 1
		: verts.size();

	double ax = 0.0;
	double ay = 0.0;
	double az = 0.0;

	// first point is the rotation point P0; the previous edge vector
	// starts as P1 - P0
	Point3d p2 = verts.get(1);
	double p1x = p2.x - first.x;
	double p1y = p2.y - first.y;
	double p1z = p2.z - first.z;
	// accumulate the cross products of (Pm-1 - P0) and (Pm - P0) starting from m = 2
	for (int m = 2; m < end; ++m) {
	    // p2 = Pm - P0
	    //
	    // at the end of the loop, we move p2 to p1,
	    // so as we iterate we actually re-use each value...
	    Point3d curr = verts.get(m);
	    double p2x = curr.x - first.x;
	    double p2y = curr.y - first.y;
	    double p2z = curr.z - first.z;

	    // These are the components of (Pm-1 - P0) x (Pm - P0). For the unit square (0,0,0),
	    // (1,0,0), (1,1,0), (0,1,0), az gets 1 at m = 2 and 1 at m = 3, so the sum (0, 0, 2) is
	    // twice the area 1.
	    ax += p1y * p2z - p2y * p1z;
	    ay += p1z * p2x - p2z * p1x;
	    az += p1x * p2y - p2x * p1y;

	    p1x = p2x;
	    p1y = p2y;
	    p1z = p2z;
	}

	return new Vector3d(ax, ay, az);
    }

    /**
     * Returns the centroid of a simple (e.g. no holes or self-intersections)
     * planar, convex or concave polygon, not necessarily a triangle. Returns
     * {@code null} if the polygon has zero area.
     *
     * @param points Trueish length 3 array of polygon vertex points, similar to the
     * case of {@link #simplePolygonArea(List)}.
     */
    public static Point3d simplePolygonCentroid(final Point3d... points) {
	return simplePolygonCentroid(Arrays.asList(points));
    }

    /**
     * Returns the centroid of a simple (e.g. no holes or self-intersections)
     * planar, convex or concave polygon, not necessarily a triangle. Returns
     * {@code null} if the polygon has zero area.
     *
     * @param points Trueish length 3 array of polygon vertex points, similar to the
     * case of {@link #simplePolygonArea(List, boolean, Vector3d)}, defining a plane
     * for the calculation.
     */
    public static Point3d simplePolygonCentroid(final List<Point3d> points) {
	final double area = simplePolygonArea(points);
	// Zero area also covers fewer than three points, because simplePolygonArea returns 0 when the
	// cross is null. This keeps the assertion below true.
	if (area == 0.0) {
	    return null;
	}

	assert points.size() >= 3;

	final Point3d first = points.get(0);

	// skip the loop-around point if that's what this is
	final int end = first.equals(points.get(points.size() - 1))
		? points.size() - 1
		: points.size();

	// to calculate the area / centroid of triangles 0, 1, 2,
	// and then triangles 0, 2, 3, etc. you want to collect up
	// the triangle's perpendicular vector components
	// and area to calculate the centroid.
	double cx = 0.0;
	double cy = 0.0;
	double cz = 0.0;

	// first point is the rotation point P0; the previous edge vector
	// starts as P1 - P0
	Vector3d v1 = vector(first, points.get(1));
	Vector3d v2 = new Vector3d();
	Vector3d cross = new Vector3d();
	// The normal has unit length, so cross.dot(normal) is twice the signed area of each fan
	// triangle. Triangles folded against the winding count negatively.
	final Vector3d normal = simplePolygonNormal(points, true);

	// accumulate the fan triangles (P0, Pm-1, Pm) starting from m = 2
	for (int m = 2; m < end; ++m) {
	    // v2 = Pm - P0
	    //
	    // at the end of the loop, we move v2 to v1,
	    // so as we iterate we actually re-use each value...
	    Point3d p2 = points.get(m);
	    v2.sub(p2, first);

	    cross.cross(v1, v2);
	    double twiceSignedArea = cross.dot(normal);
	    // Each fan triangle's centroid is P0 + (v1 + v2) / 3. Weighting it by twice its area gives
	    // a sum that the 1 / (6A) factor below turns into the area-weighted mean offset from P0.
	    cx += (v1.x + v2.x) * twiceSignedArea;
	    cy += (v1.y + v2.y) * twiceSignedArea;
	    cz += (v1.z + v2.z) * twiceSignedArea;

	    v1.set(v2);
	}

	// centroid = P0 + 1 / (6A) * (accumulated sum)
	double mult = 1 / (6 * area);
	return new Point3d(first.x + mult * cx, first.y + mult * cy, first.z + mult * cz);
    }

    /**
     * Finds a plane through the first point, the next point distinct from it, and a
     * later point off the line through those two. Returns {@code null} if there is
     * none.
     */
    private static Plane3d getCoplanarBasisPlane(double tol, Point3d... points) {
	Point3d p1 = points[0];
	Point3d p2 = null;

	int m;

	// find the next point distinct from the first
	for (m = 1; m < points.length; ++m) {
	    final Point3d p = points[m];
	    if (!p.epsilonEquals(p1, tol)) {
		p2 = p;
		break;
	    }
	}

	if (p2 == null) {
	    // no way
	    return null;
	}

	// Arrays.asList is backed by parr, so writing parr[2] below updates plist without building a
	// new list.
	final Point3d[] parr = new Point3d[] {p1, p2, null};
	final List<Point3d> plist = Arrays.asList(parr);
	final Vector3d dir = vector(p1, p2);
	final double tolsq = tol * tol;

	// next point must not be on the line through p1 and p2
	++m;
	for (; m < points.length; ++m) {
	    final Point3d p = points[m];
	    // The squared distance is compared with tol squared, so points within tol of the line
	    // through p1 and p2 cannot form the third corner.
	    double distsq = Inter3D.distSqToNearestPtOnLine(p1, dir, p);
	    if (distsq <= tolsq) {
		// just continue
		continue;
	    }

	    parr[2] = p;

	    // if this returns null, then we just need to try the next point.
	    Plane3d plane = simplePolygonPlane(plist, true);
	    if (plane != null) {
		return plane;
	    }
	}

	return null;
    }

    /**
     * Tests whether all the points lie in a common plane.
     *
     * @param tol The signed distance tolerance for the coplanarity test in world
     * units.
     * @param points Check of the array of points that are (supposedly) planar.
     */
    public static boolean areCoplanar(final double tol, final Point3d... points) {
	if (points.length < 3) {
	    return true;
	}

	final Plane3d plane = getCoplanarBasisPlane(tol, points);
	// A null plane means all points coincide within tol, or none lies off the first line, and both
	// cases report false.
	if (plane == null) {
	    return false;
	}

	for (final Point3d p : points) {
	    // This uses the same tolerance as the basis search, applied to each point's distance from
	    // the plane.
	    double dist = Math.abs(plane.distance(p));
	    if (!theUtil.eq0(dist, tol)) {
		return false;
	    }
	}

	return true;
    }

    /** Perform a coplanarity test and return a list of the bad point indices. */
    public static int[] getNonCoplanar(final double tol, final Point3d... points) {
	if (points.length < 3) {
	    return new int[0];
	}

	final Plane3d plane = getCoplanarBasisPlane(tol, points);
	if (plane == null) {
	    // everything was bad
	    int[] all = new int[points.length];
	    for (int m = 0; m < all.length; ++m) {
		all[m] = m;
	    }
	    return all;
	}

	List<Integer> invalid = new ArrayList<>();
	for (int m = 0; m < points.length; ++m) {
	    final Point3d p = points[m];
	    double dist = Math.abs(plane.distance(p));
	    if (!theUtil.eq0(dist, tol)) {
		invalid.add(m);
	    }
	}

	return theUtil.toIntArray(invalid);
    }

    public static boolean isConvex(final double tol, final Point3d... points) {
	if (points.length < 3) {
	    return false;
	}

	final double tolSq = tol * tol;
	final Vector3d prevVec = new Vector3d();
	final Vector3d prevCross = new Vector3d();
	final Vector3d nextVec = new Vector3d();
	final Vector3d nextCross = new Vector3d();

	// prevVec starts as the edge P0 -> P1. Each corner m below is tested with the edges into and
	// out of point m, indices taken modulo the length.
	prevVec.sub(points[1], points[0]);
	int m;
	// find the first corner that is not collinear
	for (m = 1; m < points.length; ++m) {
	    final Point3d p1 = points[m];
	    final Point3d p2 = points[(m + 1) % points.length];
	    nextVec.sub(p2, p1);
	    prevCross.cross(prevVec, nextVec);
	    if (prevCross.lengthSquared() > tolSq) {
		// must not be too linear
		prevVec.set(nextVec);
		break;
	    }
	    // A collinear corner whose edges point against each other folds back on itself, which is
	    // never convex.
	    if (prevVec.dot(nextVec) < 0.0) {
		// must not be immediately doubling-back
		return false;
	    }
	}

	// If no corner has a cross above tolerance, the points are all collinear and do not form a
	// convex polygon.
	if (m == points.length) {
	    // all collinear?
	    return false;
	}

	// continue from the next corner, wrapping around to the start
	double prevDot = 0.0;
	// m runs up to points.length inclusive, so the corners at the last point and back at point 0
	// are both tested after wrapping.
	for (++m; m <= points.length; ++m) {
	    final Point3d p1 = points[m % points.length];
	    final Point3d p2 = points[(m + 1) % points.length];
	    nextVec.sub(p2, p1);
	    nextCross.cross(prevVec, nextVec);
	    if (nextCross.dot(nextCross) > tolSq) {
		final double dot = prevCross.dot(nextCross);
		// prevDot of zero means no reference sign yet. The first non-collinear pair sets it, and
		// later pairs must not have the opposite sign.
		if (prevDot == 0.0) {
		    // set it
		    prevDot = dot;
		} else {
		    // fail if the turn direction flips
		    if ((prevDot < 0.0 && dot > 0.0) || (prevDot > 0.0 && dot < 0.0)) {
			return false;
		    }
		}
		prevVec.set(nextVec);
		prevCross.set(nextCross);
	    } else {
		if (prevVec.dot(nextVec) < 0.0) {
		    // must not be immediately doubling-back
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Reverse the values of the components of the given points, if necessary, so
     * the point components of min are the smallest values, and the point components
     * of max are the largest values.
     *
     * @return {@code true} if the point values were rectified in place, otherwise
     * {@code false}.
     */
    public static boolean rectify(Point3d min, Point3d max) {
	boolean rectified = false;

	if (max.x < min.x) {
	    double temp = max.x;
	    max.x = min.x;
	    min.x = temp;
	    rectified = true;
	}
	if (max.y < min.y) {
	    double temp = max.y;
	    max.y = min.y;
	    min.y = temp;
	    rectified = true;
	}
	if (max.z < min.z) {
	    double temp = max.z;
	    max.z = min.z;
	    min.z = temp;
	    rectified = true;
	}

	return rectified;
    }

    public static Point3d lerp(Point3d p1, Point3d p2, double t) {
	return new Point3d(
		theUtil.lerp(p1.x, p2.x, t),
		theUtil.lerp(p1.y, p2.y, t),
		theUtil.lerp(p1.z, p2.z, t));
    }

    public static Vector3d slerp(Vector3d v1, Vector3d v2, double t) {
	// When the vectors are equal per component within 1e-9, a copy of v2 is returned and no axis
	// is needed.
	if (v1.epsilonEquals(v2, 1E-9)) {
	    return new Vector3d(v2);
	}

	// this implementation uses quaternions
	double angle = v1.angle(v2);
	Vector3d axis = cross(v1, v2);

	// quat0 is the identity, so interpolating toward quat1 by t turns v1 by t times the full angle
	// about the cross axis. The length of v1 is kept.
	AxisAngle4d aa = new AxisAngle4d(axis, 0.0);
	Quat4d quat0 = new Quat4d();
	quat0.set(aa);

	aa = new AxisAngle4d(axis, angle);
	Quat4d quat1 = new Quat4d();
	quat1.set(aa);

	quat0.interpolate(quat1, t);
	Matrix4d xform = new Matrix4d();
	xform.set(quat0);
	return xform(xform, v1);
    }

    /**
     * Deletes points from the given points that are duplicated, within the
     * indicated distance tolerance.
     *
     * @param distTol The max tolerance for a point to be considered duplicated. The
     * first of a series of identical-within-tolerance points is preferred.
     * @param wrap {@code true} to treat the points as a closed loop, otherwise do
     * not wrap around the list of points and start from 0 (and do not add
     * consecutive dup checks between point 0 and point n).
     */
    public static Point3d[] deleteDupPoints(
	    final double distTol,
	    final boolean wrap,
	    final Point3d... points) {
	if (points.length == 0) {
	    return points;
	}

	final double tolSq = distTol * distTol;
	BitSet validPoints = null;

	int firstIx;
	int secondIx;
	if (wrap) {
	    // track from last to first
	    firstIx = points.length - 1;
	    secondIx = 0;
	} else {
	    firstIx = 0;
	    secondIx = 1;
	}

	int prevIx = firstIx;
	for (int m = secondIx; m < points.length; ++m) {
	    Point3d p = points[m];

	    // The m != prevIx guard stops a point from being compared with itself. In wrap mode the
	    // last point is the first reference, so a leading point within tolerance of it is dropped.
	    // If every point is a duplicate, the last point is the one kept.
	    if (m != prevIx && points[prevIx].distanceSquared(p) <= tolSq) {
		// purge
		if (validPoints == null) {
		    // add all the bits because we at least have one false
		    validPoints = new BitSet(points.length);
		    // The BitSet is only built once a duplicate is found. When there are none, the input
		    // array itself is returned, not a copy.
		    validPoints.set(0, points.length); // set all the points to valid
		}
		validPoints.clear(m);
	    } else {
		// assign it for the next iteration
		prevIx = m;
	    }
	}

	if (validPoints == null) {
	    return points;
	}

	// allocate the compressed array and fill it in
	Point3d[] newPoints = new Point3d[validPoints.cardinality()];
	int ix = 0;
	for (int m = 0; m < points.length; ++m) {
	    if (validPoints.get(m)) {
		newPoints[ix++] = points[m];
	    }
	}

	return newPoints;
    }

    /**
     * Converts the axis and angle to a {@link Quat4d} and uses it to rotate a copy
     * of the given vector.
     */
    public static Vector3d rotate(Vector3d vec, Vector3d axis, double angle) {
	AxisAngle4d aaRot = new AxisAngle4d(axis, angle);
	Quat4d rot = new Quat4d();
	rot.set(aaRot);

	Vector3d result = new Vector3d(vec);
	rotateEq(rot, result);
	return result;
    }

    // rotates v in place by q (q * v * q^-1 for a unit quaternion)
    private static Quat4d rotateEq(Quat4d q, Tuple3d v) {
	// (tw, tx, ty, tz) is the product q * (v, 0). The lines below multiply it by the conjugate of
	// q, and the w part of that product is zero and not stored. The conjugate only equals the
	// inverse for a unit quaternion.
	final double tw = -q.x * v.x - q.y * v.y - q.z * v.z;
	final double tx = q.w * v.x + q.y * v.z - q.z * v.y;
	final double ty = q.w * v.y - q.x * v.z + q.z * v.x;
	final double tz = q.w * v.z + q.x * v.y - q.y * v.x;

	v.x = -tw * q.x + tx * q.w - ty * q.z + tz * q.y;
	v.y = -tw * q.y + tx * q.z + ty * q.w - tz * q.x;
	v.z = -tw * q.z - tx * q.y + ty * q.x + tz * q.w;

	return q;
    }

    public static AxisAngle4d shortestArcAA(final Vector3d from, final Vector3d to, final Vector3d backupAxis, final double tol) {
	final Vector3d cross = cross(from, to);
	// The cross is normalized in place. len is |from| * |to| * sin(angle), or 0 when its squared
	// length is within tol.
	final double len = safeNormalize(cross, tol);

	final Vector3d axis;
	final double angle;
	if (len == 0.0) {
	    // may be zero because it's the cross of two coincidental or diametrically
	    // opposed vectors; if from, to points are coincidental, return a zero rotation
	    if (from.epsilonEquals(to, tol)) {
		return new AxisAngle4d(backupAxis, 0.0);
	    }

	    // opposed vectors: rotate 180 degrees about the backup axis
	    angle = Math.PI;
	    axis = backupAxis;
	} else {
	    // the cross product length and the dot product give sin(angle) and cos(angle)
	    axis = cross;
	    // Both atan2 arguments carry the factor |from| * |to|, so the angle in [0, pi] does not
	    // depend on the vector lengths.
	    angle = Math.atan2(len, from.dot(to));
	}

	return new AxisAngle4d(axis, angle);
    }

    public static Matrix3d toMatrix3(double x, double y, double z, double angle) {
	return toMatrix3(new AxisAngle4d(x, y, z, angle));
    }

    public static Matrix3d toMatrix3(AxisAngle4d aa) {
	Matrix3d xform = new Matrix3d();
	xform.set(aa);
	return xform;
    }

    public static Quat4d toQuat(AxisAngle4d aa) {
	Quat4d q = new Quat4d();
	q.set(aa);
	return q;
    }

    public static Quat4d toQuat(double x, double y, double z, double angle) {
	return toQuat(new AxisAngle4d(x, y, z, angle));
    }

    /**
     * Concatenates two Quat4d rotations (represented as a single Quat4d).
     */
    public static Quat4d concatenate(Quat4d first, Quat4d second) {
	// This is the Hamilton product first * second. Rotating a vector by the result applies second,
	// then first.
	return new Quat4d(
		first.w * second.x + first.x * second.w + first.y * second.z - first.z * second.y,
		first.w * second.y - first.x * second.z + first.y * second.w + first.z * second.x,
		first.w * second.z + first.x * second.y - first.y * second.x + first.z * second.w,
		first.w * second.w - first.x * second.x - first.y * second.y - first.z * second.z);
    }

    /**
     * Returns a uniformly distributed random point in the triangle, using
     * area-weighted barycentric coordinates.
     */
    public static Point3d getRandomPointInTri(Point3d p1, Point3d p2, Point3d p3, Random rgen) {
	double r1 = rgen.nextDouble();
	double r2 = rgen.nextDouble();

	// Taking the square root of r1 spreads points evenly over the area. Without it, points crowd
	// toward p1. The three weights always sum to 1. Example: r1 = 0.25 and r2 = 0.5 give the
	// weights 0.5, 0.25 and 0.25.
	double r1sqrt = Math.sqrt(r1);
	double c1 = 1 - r1sqrt;
	double c2 = r1sqrt * (1 - r2);
	double c3 = r1sqrt * r2;

	double x = c1 * p1.x + c2 * p2.x + c3 * p3.x;
	double y = c1 * p1.y + c2 * p2.y + c3 * p3.y;
	double z = c1 * p1.z + c2 * p2.z + c3 * p3.z;

	return new Point3d(x, y, z);
    }
}

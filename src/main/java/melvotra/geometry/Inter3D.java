package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.search.IContainer;
import melvotra.geometry.search.IResult;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** 3D intersection and containment helper methods, grouped by the geometries being tested (planes, lines, segments, polygons, boxes, spheres
 * and capsules). Also contains some proximity methods. Most tests have a version returning a boolean, a version returning intersection
 * parameters and/or locations, or one that returns null if there is no intersection. */
public class Inter3D {
    /** Default tolerance used by overloads that take no tolerance. */
    public static final double DBL_EPSILON = 1e-9;

    
    // LINE3D - PLANE intersection methods

    /** Sets intersection to the point where the line through 3D points (l1,l2) meets the plane, and returns false if there is no
     * intersection. */
    public static boolean linePlaneIntersection(Point3d intersection, final Point3d l1, final Point3d l2, final Plane3d plane, final double epsilon) {
        /* A point x on the line is x = (1-t) * l1 + t * l2. At t=0, x=l1 and at t=1, x=l2.  The plane is defined for 
         * all x :  <x, planeN> + planeW = 0, where <,> is the vector dot product, planeN is the plane normal, and planeW is the plane origin-to-
         * plane distance. */
        Vector3d lineDir = new Vector3d();
        // After normalizing, t is a distance from l1. The hit may lie anywhere on the infinite
        // line, not only between l1 and l2.
        lineDir.sub(l2, l1);
        lineDir.normalize();
        return linePlaneIntersection(intersection, l1, lineDir, plane, epsilon);
    }

    /** Return the parameter at the point of intersection of the line and plane, using the linear function pointOnLine + t * lineDir, or NaN if
     * the line is parallel to the plane. */
    public static double linePlaneIntersectionT(final Point3d pointOnLine, final Vector3d lineDir, final Plane3d planeN, final double epsilon) {
        /* The plane is defined for all x :  <x, planeN> + planeW = 0, where <,> is the vector dot product, planeN is the plane normal, and planeW
         * is the plane origin-to-plane distance. */
        double dot = lineDir.x * planeN.x + lineDir.y * planeN.y + lineDir.z * planeN.z;
        // The parallel test is on the raw dot product, so its threshold scales with the lengths of
        // lineDir and the plane normal.
        if (theUtil.eq0(dot, epsilon)) {
            return Double.NaN;
        }
        // t = -(n·p + w)/(n·d). Example: plane z = 0 (n = (0,0,1), w = 0), p = (0,0,5) and d =
        // (0,0,-1) give t = 5.
        return -(planeN.w + planeN.x * pointOnLine.x + planeN.y * pointOnLine.y + planeN.z * pointOnLine.z) / dot;
    }

    /** Sets intersection to the point where the line pointOnLine + t * lineDir meets the plane, and returns true if such a point exists. */
    public static boolean linePlaneIntersection(Point3d intersection, final Point3d pointOnLine, final Vector3d lineDir, final Plane3d planeN, 
            final double epsilon) {
        double t = Inter3D.linePlaneIntersectionT(pointOnLine, lineDir, planeN, epsilon);
        if (Double.isNaN(t)) {
            return false;
        }
        intersection.x = pointOnLine.x + lineDir.x * t;
        intersection.y = pointOnLine.y + lineDir.y * t;
        intersection.z = pointOnLine.z + lineDir.z * t;
        return true;
    }

    /** Returns point of intersection of the line pointOnLine + t * lineDir and the plane, or null if there is no intersection. */
    public static Point3d linePlaneIntersection(final Point3d pointOnLine, final Vector3d lineDir, final Plane3d planeN, 
            final double epsilon) {
        Point3d p = new Point3d();
        return Inter3D.linePlaneIntersection(p, pointOnLine, lineDir, planeN, epsilon) ? p : null;
    }
    
    /** Returns the point of intersection between a line segment from 3D points l1 and l2, and the plane plane. Return null if there is no such
     * intersection in the range of 0 &lt;= t &lt;= 1. */
    public static Point3d lineSegPlaneIntersection(Point3d l1, Point3d l2, Plane3d plane, double epsilon) {
        // Direction l2 - l1 puts t = 0 at l1 and t = 1 at l2, so limiting t to 0..1 limits the hit
        // to the segment.
        double isectT = Inter3D.linePlaneIntersectionT(l1, Util3D.vector(l1, l2), plane, epsilon);
        if (Double.isNaN(isectT)) {
            return null;
        }
        isectT = Util.clampTIfValid(isectT, 0, 1, epsilon);
        if (Double.isNaN(isectT)) {
            return null;
        }
        return Util3D.linesegPoint(l1, l2, isectT);
    }
    
    /** Returns the point of intersection of a 3D ray defined by l1 + t * dir, and the plane plane, for t from 0 to Double.MAX_VALUE. Return
     * null if there is no such intersection. */
    public static Point3d rayPlaneIntersection(final Point3d l1, final Vector3d dir, final Plane3d plane, final double epsilon) {
        // Double.MAX_VALUE as maxT leaves the ray unbounded ahead of l1.
        return Inter3D.rayPlaneIntersection(l1, dir, Double.MAX_VALUE, plane, epsilon);
    }
    
    /** Returns the point of intersection of a 3D ray defined by l1 + t * dir, and the plane plane, for t from 0 to maxT. Return null if there
     * is no such intersection. */
    public static Point3d rayPlaneIntersection(final Point3d l1, final Vector3d dir, final double maxT, final Plane3d plane, final double epsilon) {
        double isectT = Inter3D.rayPlaneIntersectionT(l1, dir, maxT, plane, epsilon);
        if (Double.isNaN(isectT)) {
            return null;
        }
        return Util3D.linePoint(l1, dir, isectT);
    }
    
    /** Returns the t parameter of the intersection of a 3D ray defined by l1 + t * dir, and the plane plane, and NaN if there is
     * no such intersection or the intersection is outside 0..maxT. */
    public static double rayPlaneIntersectionT(final Point3d l1, final Vector3d dir, final double maxT, final Plane3d plane, final double epsilon) {
        double isectT = Inter3D.linePlaneIntersectionT(l1, dir, plane, epsilon);
        if (Double.isNaN(isectT)) {
            return isectT;
        }
        // Hits behind l1 or past maxT, by more than epsilon, become NaN.
        return Util.clampTIfValid(isectT, 0, maxT, epsilon); 
    }
    
    

    // LINE3D - X,Y,Z orthogonal PLANE intersection methods

    /** Sets intersection to the point where the line pointOnLine + t * lineDirN meets the plane x = xVal; returns false if the line is
     * parallel to it. */
    public static boolean lineXPlaneIntersection(Point3d intersection, final Point3d pointOnLine, final Vector3d lineDirN, final double xVal, final double epsilon) {
        // t is in units of lineDirN, so the direction need not be unit length.
        if (theUtil.eq0(lineDirN.x, epsilon)) {
            return false;
        }
        double t = (xVal - pointOnLine.x) / lineDirN.x;
        intersection.x = xVal;
        intersection.y = pointOnLine.y + lineDirN.y * t;
        intersection.z = pointOnLine.z + lineDirN.z * t;
        return true;
    }

    /** Sets intersection to the point where the line pointOnLine + t * lineDirN meets the plane y = yVal; returns false if the line is
     * parallel to it. */
    public static boolean lineYPlaneIntersection(Point3d intersection, final Point3d pointOnLine, final Vector3d lineDirN, final double yVal, final double epsilon) {
        if (theUtil.eq0(lineDirN.y, epsilon)) {
            return false;
        }
        double t = (yVal - pointOnLine.y) / lineDirN.y;
        intersection.x = pointOnLine.x + lineDirN.x * t;
        intersection.y = yVal;
        intersection.z = pointOnLine.z + lineDirN.z * t;
        return true;
    }
    
    /** Sets intersection to the point where the line pointOnLine + t * lineDirN meets the plane z = zVal; returns false if the line is
     * parallel to it. */
    public static boolean lineZPlaneIntersection(Point3d intersection, final Point3d pointOnLine, final Vector3d lineDirN, final double zVal, final double epsilon) {
        if (theUtil.eq0(lineDirN.z, epsilon)) {
            return false;
        }
        double t = (zVal - pointOnLine.z) / lineDirN.z;
        intersection.x = pointOnLine.x + lineDirN.x * t;
        intersection.y = pointOnLine.y + lineDirN.y * t;
        intersection.z = zVal;
        return true;
    }
    
    /** Return the point where the line intersects the plane z = zVal, or null if the line is parallel to it. */
    public static Point3d lineZPlaneIntersection(final Point3d pointOnLine, final Vector3d lineDirN, final double zVal, final double epsilon) {
        Point3d p = new Point3d();
        return lineZPlaneIntersection(p, pointOnLine, lineDirN, zVal, epsilon) ? p : null;
    }
    


    // LINE3D - POLYGON intersection methods

    
    public static boolean lineSegPolyIntersection(Point3d intersection, 
            final Point3d l1, final Point3d l2, final Vector3d lineDir, final Plane3d polyPlane, final double tol, final Point3d... polyPoints) {
        Point3d isect = Inter3D.lineSegPolyIntersection(l1, l2, polyPlane, tol, polyPoints);
        if (isect != null) {
            intersection.set(isect);
            return true;
        }
        return false;
    }
    
    /** Returns the point of the intersection of line segment P1-P2 with planar polygon, defined by polyPoints, lying on polyPlane. Return null
     * if there is no such intersection. */
    public static Point3d lineSegPolyIntersection(final Point3d p1, final Point3d p2, final Plane3d polyPlane, final double tol, final Point3d... polyPoints) {
        Vector3d lineDir = Util3D.vector(p1, p2);
        double t = Inter3D.linePlaneIntersectionT(p1, lineDir, polyPlane, tol);
        // The segment range is checked inclusively, within tol.
        if (!Double.isNaN(t) && theUtil.ge0(t, tol) && theUtil.le(t, 1, tol)) {
            /* Line segment intersects the plane, now check if point of intersection is inside polygon */
            Point3d p = Util3D.linePoint(p1, lineDir, t);
            if (Inter3D.pointInPoly(tol, p, polyPoints)) {
                return p;
            }
        }
        return null;
    }

    /** Returns the point of the intersection of 3D line formed by (l1, lineDir) with planar polygon, defined by polyPoints, lying on
     * polyPlane. Return null if there is no such intersection. */
    public static Point3d linePolyIntersection(final Point3d l1, final Vector3d lineDir, final Plane3d polyPlane, final double tol, final Point3d... polyPoints) {
        Point3d isect = new Point3d();
        return Inter3D.linePolyIntersection(isect, l1, lineDir, polyPlane, tol, polyPoints) ? isect : null;
    }
    
    /** Sets intersection to the point of intersection of 3D line defined by l1 + t * lineDir with planar polygon, defined by polyPoints, lying
     * on polyPlane. polyPoints must be convex. Return false if there is no such intersection. */
    public static boolean linePolyIntersection(Point3d intersection, final Point3d l1, final Vector3d lineDir, final Plane3d polyPlane, final double tol, final Point3d... polyPoints) {
        assert polyPoints.length >= 3;
        // The plane test uses a fixed 1e-9, while tol applies only to the containment test.
        if (!Inter3D.linePlaneIntersection(intersection, l1, lineDir, polyPlane, 1e-9)) {
            return false;
        }
        // intersection is overwritten even when the point falls outside the polygon and false is
        // returned.
        return Inter3D.pointInPoly(tol, intersection, polyPoints);
    }
    


    // LINE3D - POINT3D intersection/proximity methods

    /** Return true if the line through l1 with normalized direction lineDirN passes within sqrt(tolSq) of the point p. */
    public static boolean linePointIntersect(final Point3d l1, final Vector3d lineDirN, final Point3d p, final double tolSq) {
        Point3d pOnLine = Inter3D.linePointProximity(l1, lineDirN, p);
        Vector3d vec = new Vector3d();
        vec.sub(p, pOnLine);
        double lengthSq = vec.lengthSquared();
        // The limit is inclusive: a point exactly sqrt(tolSq) away counts.
        return lengthSq <= tolSq;
    }

    /** Return t parameter on line (l1, vec), such that l1 + t * vec is the nearest point on the line to p. Caution: returns normalized parameter
     * for vec=normalized dir. */
    public static double nearestTOnLine(Point3d l1, Vector3d vec, Point3d p) {
        // vec must be non-zero, since a zero vector gives 0/0, which is NaN. Example: l1 at the
        // origin, vec (2,0,0) and p (1,5,0) give t = 0.5.
        double lensq = vec.x * vec.x + vec.y * vec.y + vec.z * vec.z;
        double dx = p.x - l1.x;
        double dy = p.y - l1.y;
        double dz = p.z - l1.z;

        return (vec.x * dx + vec.y * dy + vec.z * dz) / lensq;
    }

    /** Return t parameter on line segment (l1, l2), such that l1 + t * (l2 - l1) is the nearest point on the segment to p. */
    public static double nearestTOnLineSeg(Point3d l1, Point3d l2, Point3d p) {
        double v1x = l2.x - l1.x;
        double v1y = l2.y - l1.y;
        double v1z = l2.z - l1.z;

        double lensq = v1x * v1x + v1y * v1y + v1z * v1z;
        // A zero-length segment returns 0, the l1 end.
        if (lensq == 0) {
            return 0;
        }

        double dx = p.x - l1.x;
        double dy = p.y - l1.y;
        double dz = p.z - l1.z;

        double dot = v1x * dx + v1y * dy + v1z * dz;

        // Example: l1 (0,0,0), l2 (4,0,0) and p (5,1,0) give dot 20, which is at least 16, so the
        // result is 1.
        if (dot <= 0) {
            return (0);
        }

        else if (dot >= lensq) {
            return (1);
        }
        return (dot / lensq);
    }

    /** Return squared distance from a line (l1, vec) to a point p. */
    public static double distSqToNearestPtOnLine(Point3d l1, Vector3d vec, Point3d p) {
        double lensq = vec.x * vec.x + vec.y * vec.y + vec.z * vec.z;
        double dx = p.x - l1.x;
        double dy = p.y - l1.y;
        double dz = p.z - l1.z;

        double dot = vec.x * dx + vec.y * dy + vec.z * dz;

        // By Pythagoras, this is |p - l1|^2 minus the squared projection length. vec need not be
        // unit length.
        return (dx * dx + dy * dy + dz * dz - dot * dot / lensq);
    }

    /** Return squared distance from a point p to a line segment defined by (l1, l2). */
    public static double distSqToNearestPtOnLineSeg(Point3d l1, Point3d l2, Point3d p) {

        double v1x = l2.x - l1.x;
        double v1y = l2.y - l1.y;
        double v1z = l2.z - l1.z;
        double lensq = v1x * v1x + v1y * v1y + v1z * v1z;
        if (lensq == 0) { // l1 == l2.
            return (p.distanceSquared(l1));
        }

        double v2x = p.x - l1.x; // from l1 to p
        double v2y = p.y - l1.y;
        double v2z = p.z - l1.z;

        double dot = v1x * v2x + v1y * v2y + v1z * v2z;

        if (dot <= 0.0) { // nearest to l1.
            return (p.distanceSquared(l1));
        }

        else
            if (dot >= lensq) { // nearest to l2.
                return (p.distanceSquared(l2));
            }

        /* Projection in range, use Pythagorean theorem. Clamped at 0 against rounding error. */
        return Math.max(0, v2x * v2x + v2y * v2y + v2z * v2z - dot * dot / lensq);
    }

    /** Return point on line (l1, vec) that is nearest to some point p. */
    public static Point3d nearestPointOnLine(final Point3d l1, final Vector3d vec, final Point3d p) {
        double t = nearestTOnLine(l1, vec, p);
        return Util3D.linePoint(l1, vec, t);
    }

    public static Point3d nearestPointOnLineSeg(final Point3d l1, final Point3d l2, final Point3d p) {
        double t = nearestTOnLineSeg(l1, l2, p);
        return Util3D.linesegPoint(l1, l2, t);
    }

    

    // LINESEG - LINESEG intersection and proximity methods

    public static Point3d copLineSegLineSeg(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, double tolerance) {
        double[] st = copLineSegLineSegT(l1a, l1b, l2a, l2b, tolerance);
        if (st == null) {
            return null;
        }
        return Util3D.linesegPoint(l1a, l1b, st[0]);
    }

    public static double[] copLineSegLineSegT(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, double tolerance) {
        Vector3d a = Util3D.vector(l1a, l1b);
        Vector3d b = Util3D.vector(l2a, l2b);
        
        double[] st = new double[2];
        if (!Inter3D.copLineLine(l1a, a, l2a, b, st, tolerance)) {
            return null;
        }
        if (!Util.clampTIfValid(st, 0, 1, tolerance)) {
            return null;
        }
        return st;
    }

    public static boolean areCoplanar(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, double tol) {

        // The pair is coplanar when l2b's value against the plane through l1a, l1b and l2a is
        // within tol.
        Plane3d plane = new Plane3d(true, l1a, l1b, l2a);

        double dot = plane.dot(l2b);

        return Math.abs(dot) <= tol;
    }
    
    /** Computes the parameters of the intersection of two coplanar lines l1a + s * a and l2a + t * b into st[0] and st[1]. Returns false if the
     * lines are parallel. */
    public static boolean copLineLine(final Point3d l1a, final Vector3d a, final Point3d l2a, final Vector3d b, double[] st, double valTol) {
        assert st.length >= 2;

        // With c = l2a - l1a, s = ((c×b)·(a×b))/|a×b|^2 and t = ((c×a)·(a×b))/|a×b|^2. Example:
        // l1a = (0,0,0), a = (1,0,0), l2a = (2,-3,0) and b = (0,1,0) give a×b = (0,0,1), s = 2 and
        // t = 3, and both reach (2,0,0).
        Vector3d acb = Util3D.cross(a, b);
        double acbLenSq = acb.lengthSquared();

        // The parallel test is on |a×b|, which scales with the lengths of both directions.
        if (theUtil.eq0(Math.sqrt(acbLenSq), valTol)) {
            return false;
        }

        double invACBLenSq = 1.0 / acbLenSq;

        Vector3d c = Util3D.vector(l1a, l2a);
        Vector3d temp = new Vector3d();

        temp.cross(c, b);
        st[0] = Util3D.dot(temp, acb) * invACBLenSq;

        // st[0] must be computed before these in-place negations. Negating both c and a×b leaves
        // the sign of st[1] unchanged.
        acb.negate();
        c.negate();

        temp.cross(c, a);
        st[1] = Util3D.dot(temp, acb) * invACBLenSq;

        return true;
    }
    
    public static boolean copLineLineSeg(final Point3d l1a, final Vector3d l1Dir, final Point3d l2a, final Point3d l2b, double[] st, double valTol, double epsTol) {
        Vector3d l2Dir = Util3D.vector(l2a, l2b);
        if (Inter3D.copLineLine(l1a, l1Dir, l2a, l2Dir, st, valTol)) {
            // Only the segment parameter is range-checked. st[0] along the line is unbounded.
            st[1] = Util.clampTIfValid(st[1], 0, 1, epsTol);
            return !Double.isNaN(st[1]);
        }
        return false;
    }
    

    
    // POINT3d methods

    /** Returns the point on the line through l1 with normalized direction lineDirN that is nearest to p. */
    public static Point3d linePointProximity(final Point3d l1, final Vector3d lineDirN, final Point3d p) {
        // lineDirN must be unit length, because the projection is scaled by the dot alone. With l1
        // at the origin, direction (2,0,0) and p (1,1,0), the result would be (4,0,0) rather than
        // (1,0,0).
        Vector3d dir = new Vector3d(lineDirN);
        Vector3d pvec = new Vector3d();
        pvec.sub(p, l1);
        double dot = dir.dot(pvec);
        dir.scale(dot);
        Point3d pOnLine = new Point3d();
        
        pOnLine.add(l1, dir);
        return pOnLine;
    }
    
    // LINE3D LINE3D methods

    /** Returns the point on the line nearest to the segment (l2a, l2b) if they are within sqrt(tolSq) of each other, otherwise null. */
    public static Point3d lineLineSegIntersection(final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b, final double tolSq) {
        Vector3d line2Dir = new Vector3d();
        line2Dir.sub(l2b, l2a);
        return lineLineSegIntersection(l1a, line1Dir, l2a, l2b, line2Dir, tolSq);
    }

    /** Returns the point on the line nearest to the segment (l2a, l2b) if they are within sqrt(tolSq) of each other, otherwise null. */
    public static Point3d lineLineSegIntersection(final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b, final Vector3d line2Dir,
            final double tolSq) {
        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        boolean prox = lineLineSegProximity(p1, p2, l1a, line1Dir, l2a, l2b, line2Dir);
        if (!prox) {
            return null;
        }
        Vector3d diff = new Vector3d();
        diff.sub(p2, p1);
        double lengthSq = diff.lengthSquared();
        if (lengthSq <= tolSq) {
            // The point returned lies on the line, not on the segment.
            return p1;
        }
        return null;
    }

    /** Returns the parameters of the nearest points of two line segments if they lie within tol of each other, otherwise null. */
    @Deprecated
    public static double[] lineSegLineSegIntersection(final Point3d l1a, final Point3d l1b, final Point3d l2a, final Point3d l2b, final double tol) {
        double[] proxt = lineSegLineSegProximityT(l1a, l1b, l2a, l2b, tol);
        if (proxt == null) {
            return null;
        }
        Point3d pl1 = Util3D.linesegPoint(l1a, l1b, proxt[0]);
        Point3d pl2 = Util3D.linesegPoint(l2a, l2b, proxt[1]);
        // Pairs whose clamped points are more than tol apart are rejected.
        return pl1.distance(pl2) <= tol ? proxt : null;
    }

    /** Returns the parameters of the nearest points of two line segments if their squared distance is within distSqTol, otherwise null. */
    public static double[] getLineSegLineSegIntersection(final Point3d l1a, final Point3d l1b, final Point3d l2a, final Point3d l2b,
            final double nearestTTol, final double distSqTol) {
        double[] proxt = getNearestTLinesegLineSeg(l1a, l1b, l2a, l2b, nearestTTol);
        if (proxt == null) {
            return null;
        }
        Point3d pl1 = Util3D.linesegPoint(l1a, l1b, proxt[0]);
        Point3d pl2 = Util3D.linesegPoint(l2a, l2b, proxt[1]);
        // distSqTol is compared with the squared distance.
        return pl1.distanceSquared(pl2) <= distSqTol ? proxt : null;
    }

    /** Returns the parameter range on the first segment overlapped by the second, aligned segment, or null if they are not aligned or do not
     * overlap. */
    public static double[] lineSeglineSegOverlap(final Point3d l1a, final Point3d l1b, final Point3d l2a, final Point3d l2b, final double parallelTol,
            final double distSqTol) {
        Vector3d seg1Dir = Util3D.vector(l1a, l1b);
        Vector3d seg2Dir = Util3D.vector(l2a, l2b);
        if (!Util3D.testAligned(l1a, seg1Dir, l2a, seg2Dir, parallelTol, distSqTol)) {
            return null;
        }
        // These are the parameters of l2a and l2b along segment 1, where 0 is l1a and 1 is l1b.
        double t1 = nearestTOnLine(l1a, seg1Dir, l2a);
        double t2 = nearestTOnLine(l1a, seg1Dir, l2b);
        double[] ts = Util.clampTRange(t1, t2);
        // The overlap must reach inside 0..1 and have non-zero length, so segments meeting only
        // end to end are rejected.
        if (ts[0] < 1.0 && ts[1] > 0.0 && ts[0] != ts[1]) {
            return ts;
        }
        return null;
    }
    
    /** Returns the parameters (t's) of the nearest points of two 3D lines, P = t[0] * line1Dir + l1a, Q = t[1] * line2Dir + l2a, or null if
     * the lines are parallel. Caution: returns normalized parameter for normalized directions. */
    public static double[] lineLineProximityT(final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Vector3d line2Dir, final double tol) {
        Vector3d cross = new Vector3d();
        cross.cross(line1Dir, line2Dir);
        // Parallel lines have no unique nearest pair. The test is on |line1Dir × line2Dir|, so tol
        // scales with the lengths of the directions.
        if (theUtil.eq0(cross.length(), tol)) {
            return null;
        }

        double[] t = new double[2];
        Vector3d normal2 = new Vector3d();
        normal2.cross(cross, line2Dir);
        normal2.normalize();
        Plane3d p2 = Util3D.getPlane(normal2, l2a);
        t[0] = linePlaneIntersectionT(l1a, line1Dir, p2, tol);
        if (Double.isNaN(t[0])) {
            return null;
        }
        Vector3d normal1 = new Vector3d();
        normal1.cross(cross, line1Dir);
        normal1.normalize();
        Plane3d p1 = Util3D.getPlane(normal1, l1a);
        t[1] = linePlaneIntersectionT(l2a, line2Dir, p1, tol);
        if (Double.isNaN(t[1])) {
            return null;
        }
        return t;
    }
    
    /** Returns the parameters (t's) of the nearest points of the lines through two line segments, clamped to 0..1, P = t[0] * (l1b - l1a) +
     * l1a, Q = t[1] * (l2b - l2a) + l2a, or null if the lines are parallel. */
    @Deprecated
    public static double[] lineSegLineSegProximityT(final Point3d l1a, final Point3d l1b, final Point3d l2a, final Point3d l2b, final double tol) {
        Vector3d l1Dir = Util3D.vector(l1a, l1b);
        Vector3d l2Dir = Util3D.vector(l2a, l2b);
        double[] t = lineLineProximityT(l1a, l1Dir, l2a, l2Dir, tol);
        if (t == null) {
            return null;
        }
        // The two clamps are independent of each other.
        Util.clampTs(t, 0, 1);
        return t;
    }

    /**
     * INTERSECT is about where the nearest points fall, not whether the segments touch.
     */
    public static enum LinesegClassify {
        PARALLEL, 
        INTERSECT, 
        NO_INTERSECT
    }

    /** Classify line segment / line segment pair and store the parameters of their nearest points in st. */
	public static LinesegClassify getNearestTLinesegLineSeg(Point3d s1p0, Point3d s1p1, Point3d s2p0, Point3d s2p1, double tol, double[] st) {
		return getNearestTLinesegLineSeg(s1p0.x, s1p0.y, s1p0.z, s1p1.x, s1p1.y, s1p1.z, s2p0.x, s2p0.y, s2p0.z, s2p1.x, s2p1.y, s2p1.z, tol, st); 
	}

	/** Finds the parameters of the nearest points of two line segments. If the segments are parallel, null is returned. */
    public static double[] getNearestTLinesegLineSeg(Point3d s1p0, Point3d s1p1, Point3d s2p0, Point3d s2p1, double tol) {
        double[] isect = new double[2];
        LinesegClassify result = getNearestTLinesegLineSeg(s1p0, s1p1, s2p0, s2p1, tol, isect);
        // st is filled even for parallel segments, but this form returns null for them. Callers
        // that need those parameters must use the classifying overload.
        if (result != LinesegClassify.PARALLEL) {
            return isect;
        }
        return null;
    }
    
    /** Classify line segment / line segment pair and store the parameters of their nearest points in st. */
    public static LinesegClassify getNearestTLinesegLineSeg(double s1p0x, double s1p0y, double s1p0z,  // line segment s1
    		double s1p1x, double s1p1y, double s1p1z, 
			double s2p0x, double s2p0y, double s2p0z,  // line segment s2
			double s2p1x, double s2p1y, double s2p1z, double tol, double[] st) {
  		// The segments are s1p0 + s*u and s2p0 + t*v with s and t in 0..1. When the unconstrained
  		// nearest pair falls outside the unit square, the method moves to an edge (s=0, s=1, t=0
  		// or t=1) and solves the other parameter again. st must hold at least 2 values.
  		double ux = s1p1x - s1p0x; // direction vector of line segment 1 
  		double uy = s1p1y - s1p0y; 
  		double uz = s1p1z - s1p0z;
  		double vx = s2p1x - s2p0x; // direction vector of line segment 2 
  		double vy = s2p1y - s2p0y; 
  		double vz = s2p1z - s2p0z;
  		double wx = s1p0x - s2p0x; // vector between s1.p0 and s2.p0 
  		double wy = s1p0y - s2p0y; 
  		double wz = s1p0z - s2p0z;
  		double a = dot(ux, uy, uz, ux, uy, uz); // squared length of line segment 1 
  		double b = dot(ux, uy, uz, vx, vy, vz); 
  		double c = dot(vx, vy, vz, vx, vy, vz); // squared length of line segment 2 
  		double d = dot(ux, uy, uz, wx, wy, wz); 
  		double e = dot(vx, vy, vz, wx, wy, wz); 
  		double sN, sD; // numerator and denominator of s 
  		// ac - bb is the squared length of u×v, so it is 0 for parallel segments and never
  		// negative. Example: u = (1,0,0) and v = (2,0,0) give a = 1, b = 2 and c = 4, so ac = bb =
  		// 4.
  		double tN, tD, ac = a * c, bb = b * b; // numerator and denominator of t 

  		// Avoid unnecessary calculations or "catastrophic cancellation" by checking for parallel segments first. 
  		boolean parallel = false, intersect = true;

  		/* Math.ulp is "unit in the last place", the minimum change in a double at the value. The parallel test tolerance is
  		 * expanded to at least that, or to the given tolerance squared. */
  		double tol2 = Math.max(tol * tol, Math.ulp(ac));
  		tol2 = Math.max(tol2, Math.ulp(bb));

        // This is a relative comparison of ac and bb. tol2 is raised to at least one ulp of either
        // product so that rounding alone cannot make a parallel pair look skew.
        if (theUtil.releq(ac, bb, tol2)) {
  			// For parallel segments s is fixed at 0, and t starts as e/c, the projection of s1p0
  			// onto segment 2, before the edge checks below.
  			sN = 0; sD = 1; // any non-zero value will do for sD 
  			tN = e; tD = c; 
  			parallel = true; intersect = false;
  		}

        else {
  			sD = tD = ac - bb; // always positive 
  			// The unclamped parameters are s = (b*e - c*d)/(ac - bb) and t = (a*e - b*d)/(ac -
  			// bb).
  			sN = (b * e - c * d); tN = (a * e - b * d);

            if (sN < 0) { // sN < 0 => the s=0 edge is visible 
  				sN = 0; tN = e; tD = c; intersect = false;
  			} 
  			else if (sN > sD) { // sN > sD => the s=1 edge is visible
  				// On the s=1 edge t becomes (e + b)/c, because moving the s1 end by u adds b to
  				// v·w.
  				sN = sD; tN = e + b; tD = c; intersect = false;
  			}
  		} 
        if (tN < 0.0) { // tN < 0 => the t=0 edge is visible 
  			intersect = false; tN = 0; // recompute sN for this edge 
  			// On t=0, s is -d/a, the projection of s2p0 onto segment 1, held in 0..1 by the two
  			// limits.
  			if (-d < 0) { sN = 0; }
            else if (-d > a) { sN = sD; }
  			else { sN = -d; sD = a; }
  		} 
        else if (tN > tD) { // tN > tD => the t=1 edge is visible 
  			intersect = false; tN = tD; // recompute sN for this edge 
  			// On t=1, s is (b - d)/a, the projection of s2p1 onto segment 1.
  			if ((-d + b) < 0.0) { sN = 0; } 
  			else if ((-d + b) > a) { sN = sD; } 
  			else { sN = (-d + b); sD = a; }
  		}

  		// By construction sN lies between 0 and sD and tN between 0 and tD. The clamps keep
  		// rounding from pushing the ratios out of 0..1.
  		st[0] = Util.clampT(sN / sD, 0, 1);
        st[1] = Util.clampT(tN / tD, 0, 1);

  		  // INTERSECT only means no clamp was applied, so the nearest points are interior to both
  		  // segments. The distance between those points is never tested. Parallel pairs return
  		  // PARALLEL even when they overlap.
  		  if (intersect) { return LinesegClassify.INTERSECT; } 
  		  else if (parallel) { return LinesegClassify.PARALLEL; } 
  		  return LinesegClassify.NO_INTERSECT; 
	}

	private static double dot(double p1x, double p1y, double p1z, double p2x, double p2y, double p2z)  {
		return p1x * p2x + p1y * p2y + p1z * p2z;
	}


    /** Uses lineLineProximityT to find the nearest points of a line and the line segment l2a-l2b; the segment parameter is clamped to
     * 0..1. */
    public static double[] lineLineSegProximityT(final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b, final double tol) {
        Vector3d line2Dir = Util3D.vector(l2a, l2b);
        double[] t = lineLineProximityT(l1a, line1Dir, l2a, line2Dir, tol);
        if (t == null) {
            return null;
        }
        t[1] = Util.clampT(t[1], 0, 1);
        return t;
    }

    /** Uses lineLineSegProximityT and clamps the ray parameter to 0..maxRayT. */
    public static double[] rayLineSegProximityT(final Point3d rayOrigin, final Vector3d rayDir, final double maxRayT, 
            final Point3d la, final Point3d lb, final double tol) {

        double[] isect = lineLineSegProximityT(rayOrigin, rayDir, la, lb, tol);
        if (isect == null) {
            return null;
        }
        // Clamping the ray parameter to 0..maxRayT does not solve the segment parameter again.
        isect[0] = Util.clampT(isect[0], 0, maxRayT);
        return isect;
    }

    /** Compute the nearest points of two line segments into closestOnLine1 and closestOnLine2.
     * 
     * @return False if the lines are parallel. */
    @Deprecated
    public static boolean lineSegLineSegProximity(final Point3d p1a, final Point3d p2a, final Vector3d dira, final Point3d p1b, final Point3d p2b, final Vector3d dirb, 
    		final Point3d closestOnLine1, final Point3d closestOnLine2) {

    	return lineSegLineSegProximity(p1a, p2a, dira, p1b, p2b, dirb, closestOnLine1, closestOnLine2, DBL_EPSILON);
    }
    
    /** Compute the nearest points of two line segments into closestOnLine1 and closestOnLine2.
     * 
     * @return False if the segments are parallel. */
    public static boolean getNearestPointsLinesegLineseg(final Point3d p1a, final Point3d p2a, final Vector3d dira, final Point3d p1b, final Point3d p2b, final Vector3d dirb, 
    		final Point3d closestOnLine1, final Point3d closestOnLine2) {

    	return getNearestPointsLinesegLineseg(p1a, p2a, dira, p1b, p2b, dirb, closestOnLine1, closestOnLine2, DBL_EPSILON);
    }

    /** Compute the nearest points of two line segments into closestOnLine1 and closestOnLine2.
     * 
     * @return False if the lines are parallel. */
    @Deprecated
    public static boolean lineSegLineSegProximity(final Point3d p1a, final Point3d p2a, final Vector3d dirNa, final Point3d p1b, final Point3d p2b, final Vector3d dirNb,
            final Point3d closestOnLine1, final Point3d closestOnLine2, final double tol) {
        // On false the output points are left unchanged.
        double[] t = lineSegLineSegProximityT(p1a, p2a, p1b, p2b, tol);
        if (t == null) {
            return false;
        }
        if (closestOnLine1 != null) {
            closestOnLine1.set(Util3D.linesegPoint(p1a, p2a, t[0]));
        }
        if (closestOnLine2 != null) {
            closestOnLine2.set(Util3D.linesegPoint(p1b, p2b, t[1]));
        }
        return true;
    }
    
    public static boolean getNearestPointsLinesegLineseg(final Point3d p1a, final Point3d p2a, final Vector3d dirNa, final Point3d p1b, final Point3d p2b, final Vector3d dirNb,
    		final Point3d closestOnLine1, final Point3d closestOnLine2, final double tol) {
    	// Returns false only for parallel segments, leaving the output points unchanged.
    	double[] t = getNearestTLinesegLineSeg(p1a, p2a, p1b, p2b, tol);
    	if (t == null) {
    		return false;
    	}
    	if (closestOnLine1 != null) {
    		closestOnLine1.set(Util3D.linesegPoint(p1a, p2a, t[0]));
    	}
    	if (closestOnLine2 != null) {
    		closestOnLine2.set(Util3D.linesegPoint(p1b, p2b, t[1]));
    	}
    	return true;
    }
    
    /** Compute the closest points on two 3D lines. */
    public static boolean lineLineProximity(Point3d closestOnLine1, Point3d closestOnLine2, final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Vector3d line2Dir) {
        return lineLineProximity(closestOnLine1, closestOnLine2, l1a, line1Dir, l2a, line2Dir, DBL_EPSILON);
    }
    
    /** Compute the closest points on two 3D lines.
     * 
     * @return False if the lines are parallel. */
    public static boolean lineLineProximity(Point3d closestOnLine1, Point3d closestOnLine2, final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Vector3d line2Dir, final double tol) {
        double[] proxt = lineLineProximityT(l1a, line1Dir, l2a, line2Dir, tol);
        if (proxt == null) {
            return false;
        }
        if (closestOnLine1 != null) {
            closestOnLine1.set(Util3D.linePoint(l1a, line1Dir, proxt[0]));
        }
        if (closestOnLine2 != null) {
            closestOnLine2.set(Util3D.linePoint(l2a, line2Dir, proxt[1]));
        }
        return true;
    }
    
    /** Compute the closest points on a 3D line and a line segment. */
    public static boolean lineLineSegProximity(Point3d closestOnLine1, Point3d closestOnLine2, final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b) {
        return lineLineSegProximity(closestOnLine1, closestOnLine2, l1a, line1Dir, l2a, l2b, DBL_EPSILON);
    }
    
    /** Compute the closest points on a 3D line and a line segment. */
    public static boolean lineLineSegProximity(Point3d closestOnLine1, Point3d closestOnLine2, final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b, final double tol) {
        Vector3d line2Dir = new Vector3d();
        line2Dir.sub(l2b, l2a);
        return lineLineSegProximity(closestOnLine1, closestOnLine2, l1a, line1Dir, l2a, l2b, line2Dir, tol);
    }
    
    /** Compute the closest points on a 3D line and a line segment. */
    public static boolean lineLineSegProximity(Point3d closestOnLine1, Point3d closestOnLine2, final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b, final Vector3d line2Dir) {
        return lineLineSegProximity(closestOnLine1, closestOnLine2, l1a, line1Dir, l2a, l2b, line2Dir, DBL_EPSILON);
    }
    
    /** Compute the closest points on a 3D line and a line segment. */
    public static boolean lineLineSegProximity(Point3d closestOnLine1, Point3d closestOnLine2, final Point3d l1a, final Vector3d line1Dir, final Point3d l2a, final Point3d l2b, final Vector3d line2Dir, final double tol) {
        double[] t = lineLineSegProximityT(l1a, line1Dir, l2a, l2b, tol);
        if (t == null) {
            return false;
        }
        if (closestOnLine1 != null) {
            closestOnLine1.set(Util3D.linePoint(l1a, line1Dir, t[0]));
        }
        if (closestOnLine2 != null) {
            closestOnLine2.set(Util3D.linesegPoint(l2a, l2b, t[1]));
        }
        return true;
    }
    
    public static boolean pointWithinSeg(final Point3d point, final Point3d la, final Point3d lb, final Vector3d lineDir) {
        // The projections onto lineDir are compared, so la and lb may come in either order and the
        // ends are inclusive. Only the ordering matters, so lineDir need not be unit length.
        double testDot = Util3D.dot(lineDir, point);
        double p1Dot = Util3D.dot(lineDir, la);
        double p2Dot = Util3D.dot(lineDir, lb);

        boolean outside = (testDot < p1Dot && testDot < p2Dot) 
                || (testDot > p1Dot && testDot > p2Dot);
        return !outside;
    }

    /** If point lies behind the plane through rayBegin with normal dirN, moves it to rayBegin and returns true. */
    public static boolean constrainPoint(Point3d point, final Point3d rayBegin, final Vector3d dirN) {
        if (Util3D.isPointBehindPlane(point, rayBegin, dirN)) {
            point.set(rayBegin);
            return true;
        }
        return false;
    }
    
    
    
    
    // ORTHOGONAL facet intersections 
    
    /** Return the t parameter value of intersection of the line (pOnLine, lineDir), and the plane x = planex.*/
    public static double lineXPlaneIsect(Point3d pOnLine, Vector3d lineDir, double planex, double tol) {
        if (theUtil.eq0(lineDir.x, tol)) {
            return Double.NaN;
        }
        return (planex - pOnLine.x) / lineDir.x;
    }
    
    /** Return the t parameter value of intersection of the line (pOnLine, lineDir), and the plane y = planey.*/
    public static double lineYPlaneIsect(Point3d pOnLine, Vector3d lineDir, double planey, double tol) {
        if (theUtil.eq0(lineDir.y, tol)) {
            return Double.NaN;
        }
        return (planey - pOnLine.y) / lineDir.y;
    }
    
    /** Return the t parameter value of intersection of the line (pOnLine, lineDir), and the plane z = planez.*/
    public static double lineZPlaneIsect(Point3d pOnLine, Vector3d lineDir, double planez, double tol) {
        if (theUtil.eq0(lineDir.z, tol)) {
            return Double.NaN;
        }
        return (planez - pOnLine.z) / lineDir.z;
    }
    
    /** Return the t parameter value of intersection of the line (pOnLine, lineDir), and the rectangle in the plane x = x.*/
    public static double lineXFaceIsect(Point3d pOnLine, Vector3d lineDir, double ymin, double ymax, double zmin, double zmax, double x, double tol) {
        double t = lineXPlaneIsect(pOnLine, lineDir, x, tol);
        if (Double.isNaN(t)) {
            return t;
        }
        double iy = pOnLine.y + lineDir.y * t;
        double iz = pOnLine.z + lineDir.z * t;
        // The bounds are inclusive within tol, so a line through an edge or corner hits every face
        // that meets there.
        if (theUtil.le(ymin, iy, tol) && theUtil.le(iy, ymax, tol)
                && theUtil.le(zmin, iz, tol) && theUtil.le(iz, zmax, tol)) {
            return t;
        }
        return Double.NaN;
    }
    
    /** Return the t parameter value of intersection of the line (pOnLine, lineDir), and the rectangle in the plane y = y.*/
    public static double lineYFaceIsect(Point3d pOnLine, Vector3d lineDir, double xmin, double xmax, double zmin, double zmax, double y, double tol) {
        double t = lineYPlaneIsect(pOnLine, lineDir, y, tol);
        if (Double.isNaN(t)) {
            return t;
        }
        double ix = pOnLine.x + lineDir.x * t;
        double iz = pOnLine.z + lineDir.z * t;
        if (theUtil.le(xmin, ix, tol) && theUtil.le(ix, xmax, tol)
                && theUtil.le(zmin, iz, tol) && theUtil.le(iz, zmax, tol)) {
            return t;
        }
        return Double.NaN;
    }
    
    /** Return the t parameter value of intersection of the line (pOnLine, lineDir), and the rectangle in the plane z = z.*/
    public static double lineZFaceIsect(Point3d pOnLine, Vector3d lineDir, double xmin, double xmax, double ymin, double ymax, double z, double tol) {
        double t = lineZPlaneIsect(pOnLine, lineDir, z, tol);
        if (Double.isNaN(t)) {
            return t;
        }
        double ix = pOnLine.x + lineDir.x * t;
        double iy = pOnLine.y + lineDir.y * t;
        if (theUtil.le(xmin, ix, tol) && theUtil.le(ix, xmax, tol)
                && theUtil.le(ymin, iy, tol) && theUtil.le(iy, ymax, tol)) {
            return t;
        }
        return Double.NaN;
    }
    
    public static double rayXFaceIsect(Point3d p1, Vector3d lineDir, double ymin, double ymax, double zmin, double zmax, double x, double vtol, double ttol) {
        double result = Inter3D.lineXFaceIsect(p1, lineDir, ymin, ymax, zmin, zmax, x, vtol);
        if (Double.isNaN(result)) {
            return result;
        }
        // A t slightly below 0 but within ttol is snapped to 0. Anything farther behind is
        // rejected.
        if (theUtil.lt0(result, ttol)) {
            return Double.NaN;
        }
        return result < 0.0 ? 0 : result;
    }
    
    public static double rayYFaceIsect(Point3d p1, Vector3d lineDir, double xmin, double xmax, double zmin, double zmax, double y, double vtol, double ttol) {
        double result = Inter3D.lineYFaceIsect(p1, lineDir, xmin, xmax, zmin, zmax, y, vtol);
        if (Double.isNaN(result)) {
            return result;
        }
        if (theUtil.lt0(result, ttol)) {
            return Double.NaN;
        }
        return result < 0.0 ? 0 : result;
    }
    
    public static double rayZFaceIsect(Point3d p1, Vector3d lineDir, double xmin, double xmax, double ymin, double ymax, double z, double vtol, double ttol) {
        double result = Inter3D.lineZFaceIsect(p1, lineDir, xmin, xmax, ymin, ymax, z, vtol);
        if (Double.isNaN(result)) {
            return result;
        }
        if (theUtil.lt0(result, ttol)) {
            return Double.NaN;
        }
        return result < 0.0 ? 0 : result;
    }
    
    public static double linesegXFaceIsect(Point3d p1, Point3d p2, Vector3d lineDir, double ymin, double ymax, double zmin, double zmax, double x, double vtol, double ttol) {
        double result = Inter3D.lineXFaceIsect(p1, lineDir, ymin, ymax, zmin, zmax, x, vtol);
        if (Double.isNaN(result)) {
            return result;
        }
        // t is in units of lineDir, so 0..1 spans the segment only when lineDir is p2 - p1.
        return Util.clampTIfValid(result, 0, 1, ttol);
    }
    
    public static double linesegYFaceIsect(Point3d p1, Point3d p2, Vector3d lineDir, double xmin, double xmax, double zmin, double zmax, double y, double vtol, double ttol) {
        double result = Inter3D.lineYFaceIsect(p1, lineDir, xmin, xmax, zmin, zmax, y, vtol);
        if (Double.isNaN(result)) {
            return result;
        }
        return Util.clampTIfValid(result, 0, 1, ttol);
    }
    
    public static double linesegZFaceIsect(Point3d p1, Point3d p2, Vector3d lineDir, double xmin, double xmax, double ymin, double ymax, double z, double vtol, double ttol) {
        double result = Inter3D.lineZFaceIsect(p1, lineDir, xmin, xmax, ymin, ymax, z, vtol);
        if (Double.isNaN(result)) {
            return result;
        }
        return Util.clampTIfValid(result, 0, 1, ttol);
    }
    
    public static double[] rayAABoxIsect(Point3d l1, Vector3d lineDir, Point3d boxmin, Point3d boxmax, double tol) {
        
        double[] isect = lineAABoxIsect(l1, lineDir, boxmin, boxmax, tol);
        if (isect == null) {
            return null;
        }
        // ttol turns the distance tol into parameter units. Example: tol 0.01 and |lineDir| 2 give
        // 0.005.
        double ttol = tol / lineDir.length();
        // The box lies wholly behind the ray origin when even the exit is below -ttol.
        if (theUtil.lt0(isect[1], ttol)) {
            return null;
        }
        // An origin inside the box gives an entry of 0.
        if (isect[0] < 0.0) {
            isect[0] = 0;
        }
        if (isect[1] < 0) {
            isect[1] = 0;
        }
        return isect;
    }
    
    public static double[] linesegAABoxIsect(Point3d l1, Point3d l2, Vector3d lineDir, Point3d boxmin, Point3d boxmax, double tol) {
        double[] isect = lineAABoxIsect(l1, lineDir, boxmin, boxmax, tol);
        if (isect == null) {
            return null;
        }
        
        double ttol = tol / lineDir.length();
        
        // The segment misses when the box ends before t = 0 or starts after t = 1.
        if (theUtil.lt0(isect[1], ttol) || theUtil.gt(isect[0], 1, ttol)) {
            return null;
        }
        Util.clampTs(isect, 0, 1);
        return isect;
    }

    /** Return minimum and maximum of intersection with box, or null if no intersection. */
    public static double[] lineAABoxIsect(Point3d l1, Vector3d lineDir, Point3d boxmin, Point3d boxmax, double tol) {
        // mint and maxt are the smallest and largest t over all six face hits, the entry and exit
        // of a line through the box. A line grazing one face or edge gives equal values.
        double mint = Double.MAX_VALUE;
        double maxt = -Double.MAX_VALUE;
        double t;
        
        t = lineXFaceIsect(l1, lineDir, boxmin.y, boxmax.y, boxmin.z, boxmax.z, boxmin.x, tol);
        if (!Double.isNaN(t)) {
            if (t < mint) {
                mint = t;
            }
            if (t > maxt) {
                maxt = t;
            }
        }
        
        t = lineXFaceIsect(l1, lineDir, boxmin.y, boxmax.y, boxmin.z, boxmax.z, boxmax.x, tol);
        if (!Double.isNaN(t)) {
            if (t < mint) {
                mint = t;
            }
            if (t > maxt) {
                maxt = t;
            }
        }
        
        t = lineYFaceIsect(l1, lineDir, boxmin.x, boxmax.x, boxmin.z, boxmax.z, boxmin.y, tol);
        if (!Double.isNaN(t)) {
            if (t < mint) {
                mint = t;
            }
            if (t > maxt) {
                maxt = t;
            }
        }
        
        t = lineYFaceIsect(l1, lineDir, boxmin.x, boxmax.x, boxmin.z, boxmax.z, boxmax.y, tol);
        if (!Double.isNaN(t)) {
            if (t < mint) {
                mint = t;
            }
            if (t > maxt) {
                maxt = t;
            }
        }
        
        t = lineZFaceIsect(l1, lineDir, boxmin.x, boxmax.x, boxmin.y, boxmax.y, boxmin.z, tol);
        if (!Double.isNaN(t)) {
            if (t < mint) {
                mint = t;
            }
            if (t > maxt) {
                maxt = t;
            }
        }
        
        t = lineZFaceIsect(l1, lineDir, boxmin.x, boxmax.x, boxmin.y, boxmax.y, boxmax.z, tol);
        if (!Double.isNaN(t)) {
            if (t < mint) {
                mint = t;
            }
            if (t > maxt) {
                maxt = t;
            }
        }
        // Both sentinels change together, so either check alone finds the case where no face was
        // hit.
        if (mint == Double.MAX_VALUE || maxt == -Double.MAX_VALUE) {
            return null;
        }
        return new double[] {mint, maxt};
    }

    /** Return true if two spheres intersect each other, given their center points and radii. */
    public static boolean sphereSphereIsect(Point3d p1, double r1, Point3d p2, double r2, double epsilon) {
        // The spheres must overlap by more than epsilon, so touching spheres return false.
        // Example: radii 1 and 1 at distance 2 give 0, which is not below -epsilon.
        return (p1.distance(p2) - r1 - r2 < -epsilon);
    }
    

    /** Returns outside, inside, or intersecting */
    @Deprecated
    public static int sphereContainsAABB(Point3d sphereCenter, double sphereRadiusSq, Point3d aabbMin, Point3d aabbMax) {
        return Containment.convert(Inter3D.testSphereAABB(sphereCenter, sphereRadiusSq, aabbMin, aabbMax));
    }

    public static melvotra.geometry.search.Containment testSphereAABB(Point3d sphereCenter, double sphereRadiusSq, Point3d aabbMin,
            Point3d aabbMax) {
        // The squared offsets of the center from the min and max corners serve both the corner
        // tests and the box distance sum.
        double dxm = sphereCenter.x - aabbMin.x;
        double dym = sphereCenter.y - aabbMin.y;
        double dzm = sphereCenter.z - aabbMin.z;

        double dxM = sphereCenter.x - aabbMax.x;
        double dyM = sphereCenter.y - aabbMax.y;
        double dzM = sphereCenter.z - aabbMax.z;

        double dxmSq = dxm * dxm;
        double dymSq = dym * dym;
        double dzmSq = dzm * dzm;

        double dxMSq = dxM * dxM;
        double dyMSq = dyM * dyM;
        double dzMSq = dzM * dzM;

        // Only the min and max corners are tested. A corner exactly on the sphere counts as
        // inside.
        boolean minInside = dxmSq + dymSq + dzmSq <= sphereRadiusSq;
        boolean maxInside = dxMSq + dyMSq + dzMSq <= sphereRadiusSq;

        if (minInside && maxInside) {
            return melvotra.geometry.search.Containment.INSIDE;
        }

        /* Neither corner inside: use the squared distance from the center to the box. */
        if (!minInside && !maxInside) {
            // The squared distance to the box adds only the axes where the center lies outside the
            // box's range. Example: center (5,0,0) and box (0,-1,-1)..(1,1,1) give d = 16, all
            // from x.
            double d = 0;
            if (sphereCenter.x < aabbMin.x) {
                d += dxmSq;
            } else if (sphereCenter.x > aabbMax.x) {
                d += dxMSq;
            }

            if (sphereCenter.y < aabbMin.y) {
                d += dymSq;
            } else if (sphereCenter.y > aabbMax.y) {
                d += dyMSq;
            }

            if (sphereCenter.z < aabbMin.z) {
                d += dzmSq;
            } else if (sphereCenter.z > aabbMax.z) {
                d += dzMSq;
            }
            return (d <= sphereRadiusSq) ? melvotra.geometry.search.Containment.INTERSECTS
                    : melvotra.geometry.search.Containment.OUTSIDE;
        }

        /* If one point is in and one is out, it must intersect. */
        return melvotra.geometry.search.Containment.INTERSECTS;
    }

    /** Return true if the point pt is inside or on the boundary of the convex polygon polyPoints. */
    public static boolean pointInPoly(double tol, final Point3d pt, final Point3d... polyPoints) {
        // ON_BOUNDARY also returns true.
        return classifyConvexPolyPoint(tol, pt, polyPoints).positive;
    }
    
    /**
     * positive marks the classes that count as contained, INSIDE and ON_BOUNDARY.
     */
    public static enum PointClassify {
        INSIDE(true),
        ON_BOUNDARY(true),
        OUTSIDE(false);
        
        public final boolean positive;
        private PointClassify(boolean positive) {
            this.positive = positive;
        }
    }
    
    /**
     * Any edge, or any vertex of a collapsed edge, within tol of pt returns ON_BOUNDARY at once.
     * Otherwise pt is INSIDE when edge × (pt - edge start) points the same way for every usable
     * edge. The first non-zero cross only sets the reference, so a triangle makes at most two
     * comparisons.
     */
    public static PointClassify classifyConvexPolyPoint(double tol, final Point3d pt, final Point3d... polyPoints) {
        assert polyPoints.length >= 3;
        double tolSq = tol * tol;
        Vector3d vp = new Vector3d();
        Vector3d vt = new Vector3d();
        Vector3d currentCross = new Vector3d();
        Vector3d lastCross = null;
        
        int inCount = 0;
        int outCount = 0;
        
        for (int m = 0; m < polyPoints.length; ++m) {
            Point3d p1 = polyPoints[m];
            Point3d p2 = polyPoints[(m + 1) % polyPoints.length];
            vt.sub(p2, p1);
            double vtLenSq = vt.lengthSquared();
            // An edge shorter than tol collapses to its start vertex and takes no part in the side
            // test.
            if (theUtil.eq0(vtLenSq, tolSq)) {
                if (pt.distanceSquared(p1) <= tolSq) {
                    return PointClassify.ON_BOUNDARY;
                }
            } else {
                vp.sub(pt, p1);
                double dot = vt.dot(vp);
                if (dot <= 0) {
                    // Closest point is before edge vert
                    if (pt.distanceSquared(p1) <= tolSq) {
                        return PointClassify.ON_BOUNDARY;
                    }
                } else if (dot >= vtLenSq) {
                    // Closest point is after edge vert
                    if (pt.distanceSquared(p2) <= tolSq) {
                        return PointClassify.ON_BOUNDARY;
                    }                    
                } else {
                    // Closest distance is a line
                    double distToEdgeSq = Math.max(0, vp.lengthSquared() - dot * dot / vtLenSq);
                    // This is the Pythagorean distance to the edge's line, clamped at 0 against
                    // rounding.
                    if (distToEdgeSq <= tolSq) {
                        return PointClassify.ON_BOUNDARY;
                    }
                }
                
                // Calculate in/out of poly region
                currentCross.cross(vt, vp);
                // A zero cross means pt lies on the edge's line, and such an edge counts neither
                // in nor out.
                if (currentCross.lengthSquared() != 0) {
                    if (lastCross == null) {
                        lastCross = new Vector3d(currentCross);
                    } else {
                        // Comparing against the first cross rather than a polygon normal makes the
                        // winding order irrelevant.
                        if (lastCross.dot(currentCross) < 0) {
                            ++outCount;
                        } else {
                            ++inCount;
                        }
                    }
                }
            }
        }
        
        // inCount must be positive, so a polygon with fewer than two usable edges gives OUTSIDE.
        return (outCount == 0) && (inCount > 0) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    /** Return true if the planar point tp is contained within the simple polygon defined by the simple loops in 3D. */
    public static boolean pointInSimplePoly(final double tol, final Point3d tp, final Point3d[][] loops) {
        return classifySimplePolyPoint(tol, tp, loops).positive;
    }
    
    public static PointClassify classifySimplePolyPoint(final double tol, final Point3d tp, final Point3d[][] loops) {
        if (loops.length == 0) {
            return PointClassify.OUTSIDE;
        }
        // The plane comes from the first loop only. A null plane gives OUTSIDE.
        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(loops[0]), true);
        if (plane == null) {
            return PointClassify.OUTSIDE;
        }
        return classifySimplePolyPoint(tol, tp, plane, loops);
    }

    /** Return true if the planar point tp is contained within the simple polygon defined by the simple loops in 3D. */
    public static boolean pointInSimplePoly(final double tol, final Point3d tp, final Plane3d polyPlane, final Point3d[][] loops) {
        return classifySimplePolyPoint(tol, tp, polyPlane, loops).positive;
    }
    
    public static PointClassify classifySimplePolyPoint(final double tol, final Point3d tp, final Plane3d polyPlane, final Point3d[][] loops) {
        // Tries in-plane ray directions from a fixed-seed random sequence until one gives an unambiguous result
        Random rand = new Random(0);
        Vector3d normal = polyPlane.getNormal();
        Vector3d testVec = new Vector3d();
        // testVec = normal × random vector lies in the polygon plane. The seeded Random makes the
        // sequence of directions, and so the result, the same on every call.
        for (int m = 0; m < 15; ++m) {
            Vector3d v = Util3D.newRandomVector(rand);
            testVec.cross(normal, v);
            PointClassify classify = testPointInSimplePoly(loops, tp, testVec, tol);
            if (classify != null) {
                return classify;
            }
        }
        System.err.println("Could not complete Inter3D.pointInSimplePoly using test point = " + tp.toString());
        // After 15 ambiguous directions the point is reported OUTSIDE.
        return PointClassify.OUTSIDE;
    }
    
    /** Ray crossing count test.
     * @return null if a resample is needed. */
    private static PointClassify testPointInSimplePoly(Point3d[][] loops, Point3d tp, Vector3d dir, double tol) {
        // Crossings are counted over every edge of every loop, so hole loops also flip the parity.
        // An odd count gives INSIDE.
        int numIsects = 0;
        for (int n = 0; n < loops.length; ++n) {
            Point3d[] loopVerts = loops[n];
            for (int m = 0; m < loopVerts.length; ++m) {
                Point3d e1 = loopVerts[m];
                Point3d e2 = loopVerts[(m + 1) % loopVerts.length];
                Vector3d edir = Util3D.vector(e1, e2);
                double[] isect = lineLineProximityT(tp, dir, e1, edir, tol);
                // Edges parallel to the ray are skipped, as are edges whose meeting point lies
                // outside 0..1 along the edge by more than tol.
                if (isect == null || !Util.checkRange(0, 1, isect[1], tol)) {
                    continue;
                }
                double tr = isect[0];
                double tcurve = isect[1];
                // tr near 0 means the edge passes through tp itself.
                if (theUtil.eq0(tr, tol)) {
                    return PointClassify.ON_BOUNDARY;
                } else if (tr < 0) {
                    continue;
                } else if (theUtil.eq0(tcurve, tol) || theUtil.eq(tcurve, 1, tol)) {
                    /* The ray passes through a vertex, so the crossing count would be ambiguous. */
                    return null;
                }
                ++numIsects;
            }
        }
        return numIsects % 2 != 0 ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }
    
    /** Stores the min and max projected values of face onto axis in minMax. */
    public static void projectOntoAxis(final Point3d[] face, final Vector3d axis, final double[] minMax) {
        // minMax must hold at least 2 values. axis need not be unit length, because both faces are
        // projected onto the same axis and only the order of the values matters.
        assert face.length > 2;
        double min = Util3D.dot(axis, face[0]);
        double max = min;
        for (int m = 1; m < face.length; ++m) {
            Point3d p = face[m];
            double dot = Util3D.dot(axis, p);
            if (dot < min) {
                min = dot;
            } else
                if (dot > max) {
                    max = dot;
                }
        }
        minMax[0] = min;
        minMax[1] = max;
    }
    
    /** Returns the edge vectors of the closed polygon face; edge m runs from vertex m to vertex m + 1. */
    public static Vector3d[] getEdges(final Point3d... face) {
        // The last edge closes the loop back to face[0], so n points yield n edges.
        int numEdges = face.length;
        Vector3d[] edges = new Vector3d[numEdges];
        for (int m = 0; m < numEdges; ++m) {
            Point3d p1 = face[m];
            Point3d p2 = face[(m + 1) % numEdges];
            edges[m] = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        }
        return edges;
    }
    
    /** Test for intersection of two convex faces using the separating axis theorem. */
    public static boolean faceFaceIsect(final Point3d[] face0, final Point3d[] face1, final double tol) {
        assert face0.length > 2 && face1.length > 2;
        
        Plane3d f0Plane = new Plane3d(true, face0);
        Plane3d f1Plane = new Plane3d(true, face1);
        Vector3d f0Norm = f0Plane.getNormal();
        double[] proj1 = new double[2];
        /* Check if face1 lies entirely on one side of face0's plane. [0] = min, [1] = max. */
        double pOnFaceDot = Util3D.dot(f0Norm, face0[0]);
        projectOntoAxis(face1, f0Norm, proj1);
        // If face0's plane value lies outside face1's projected range along f0Norm, face1 is
        // wholly on one side. The comparisons are strict, so touching counts as intersecting.
        if (pOnFaceDot < proj1[0] || pOnFaceDot > proj1[1]) {
            return false;
        }
        
        Vector3d f1Norm = f1Plane.getNormal();
        Vector3d[] f0Edges = getEdges(face0);
        Vector3d[] f1Edges = getEdges(face1);
        double[] proj0 = new double[2];
        
        Vector3d normCross = Util3D.cross(f0Norm, f1Norm);
        if (Util3D.safeNormalize(normCross, tol) != 0.0) {
            /* Face normals are not parallel. Check face0 against face1's plane. */
            pOnFaceDot = Util3D.dot(f1Norm, face1[0]);
            projectOntoAxis(face0, f1Norm, proj0);
            if (pOnFaceDot < proj0[0] || pOnFaceDot > proj0[1]) {
                return false;
            }
            
            /* Test the cross products of all edge pairs as separating axes. */
            for (int i1 = 0; i1 < f1Edges.length; ++i1) {
                for (int i0 = 0; i0 < f0Edges.length; ++i0) {
                    // Parallel edges give a zero cross. javax.vecmath normalization then yields
                    // NaN components, and every comparison with NaN is false, so such an axis
                    // never reports separation.
                    Vector3d vec = Util3D.cross(f0Edges[i0], f1Edges[i1]);
                    vec.normalize();
                    projectOntoAxis(face0, vec, proj0);
                    projectOntoAxis(face1, vec, proj1);
                    if (proj0[1] < proj1[0] || proj1[1] < proj0[0]) {
                        /* There is a separating axis, so no intersection. */
                        return false;
                    }
                }
            }
        } else {
            /* Cross of normals is near zero-- these are
             * essentially parallel. Test for a sep axis against
             * all of the face edges cross each other's face
             * normals. */
            for (int i0 = 0; i0 < f0Edges.length; ++i0) {
                // For coplanar faces, normal × edge lies in the plane perpendicular to the edge,
                // which makes it a 2D separating axis.
                Vector3d vec = Util3D.cross(f0Norm, f0Edges[i0]);
                vec.normalize();
                projectOntoAxis(face0, vec, proj0);
                projectOntoAxis(face1, vec, proj1);
                if (proj0[1] < proj1[0] || proj1[1] < proj0[0]) {
                    /* There is a separating axis, so no intersection. */
                    return false;
                }
            }
            for (int i1 = 0; i1 < f1Edges.length; ++i1) {
                Vector3d vec = Util3D.cross(f1Norm, f1Edges[i1]);
                vec.normalize();
                projectOntoAxis(face0, vec, proj0);
                projectOntoAxis(face1, vec, proj1);
                if (proj0[1] < proj1[0] || proj1[1] < proj0[0]) {
                    /* There is a separating axis, so no intersection. */
                    return false;
                }
            }
        }
        return true;
    }
    
    /** Tests only for an intersection of the two faces. */
    public static boolean testConvexPolyConvexPoly(final Point3d[] face0, final Point3d[] face1, final double tol) {
        Plane3d f0Plane = new Plane3d(true, face0);
        Plane3d f1Plane = new Plane3d(true, face1);
        return testConvexPolyConvexPoly(face0, f0Plane, face1, f1Plane, tol);
    }
    
    /** Tests only for an intersection of the two faces. */
    public static boolean testConvexPolyConvexPoly(final Point3d[] face0, final Plane3d f0Plane, final Point3d[] face1, final Plane3d f1Plane, final double tol) {
        // This is the same separating axis test as faceFaceIsect, except that gaps up to tol still
        // count as touching.
        assert face0.length > 2 && face1.length > 2;
        
        Vector3d f0Norm = f0Plane.getNormal();
        double[] proj1 = new double[2];
        /* Check if face1 lies entirely on one side of face0's plane. [0] = min, [1] = max. */
        double pOnFaceDot = Util3D.dot(f0Norm, face0[0]);
        projectOntoAxis(face1, f0Norm, proj1);
        if (theUtil.lt(pOnFaceDot, proj1[0], tol) || theUtil.gt(pOnFaceDot, proj1[1], tol)) {
            return false;
        }
        
        Vector3d f1Norm = f1Plane.getNormal();
        Vector3d[] f0Edges = getEdges(face0);
        Vector3d[] f1Edges = getEdges(face1);
        double[] proj0 = new double[2];
        
        // True if the cross product of v1 and v2 is a separating axis
        BiPredicate<Vector3d, Vector3d> noCrossOverlap = (v1, v2) -> {
            // proj0 and proj1 belong to the enclosing method, so each call overwrites them.
            Vector3d vec = Util3D.cross(v1, v2);
            vec.normalize();
            projectOntoAxis(face0, vec, proj0);
            projectOntoAxis(face1, vec, proj1);
            return theUtil.lt(proj0[1], proj1[0], tol) || theUtil.lt(proj1[1], proj0[0], tol);
        };
            
        Vector3d normCross = Util3D.cross(f0Norm, f1Norm);
        if (Util3D.safeNormalize(normCross, tol) != 0.0) {
            /* Face normals are not parallel. Check face0 against face1's plane. */
            pOnFaceDot = Util3D.dot(f1Norm, face1[0]);
            projectOntoAxis(face0, f1Norm, proj0);
            if (theUtil.lt(pOnFaceDot, proj0[0], tol) || theUtil.gt(pOnFaceDot, proj0[1], tol)) {
                return false;
            }
            
            /* Test the cross products of all edge pairs as separating axes. */
            for (int i1 = 0; i1 < f1Edges.length; ++i1) {
                for (int i0 = 0; i0 < f0Edges.length; ++i0) {
                    if (noCrossOverlap.test(f0Edges[i0], f1Edges[i1])) {
                        return false;
                    }
                }
            }
        } else {
            /* Cross of normals is near zero-- these are
             * essentially parallel. Test for a sep axis against
             * all of the face edges cross each other's face
             * normals. */
            for (int i0 = 0; i0 < f0Edges.length; ++i0) {
                if (noCrossOverlap.test(f0Norm, f0Edges[i0])) {
                    return false;
                }
            }
            for (int i1 = 0; i1 < f1Edges.length; ++i1) {
                if (noCrossOverlap.test(f1Norm, f1Edges[i1])) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /** Return true if the polygon face and the axis aligned box intersect. */
    public static boolean faceAABoxIsect(final double tol, final AABox box, final Point3d... face) {        
        /* If any vertex of the polygon is inside the box then there is a collision. */
        for (Point3d p : face) {
            // A vertex inside the box settles the test. Otherwise any contact must show up as a
            // crossing with one of the box's faces.
            if (box.contains(p, tol)) {
                return true;
            }
        }
        
        /* Else, poly could collide with one of the box's faces. */
        for (Point3d[] boxFace : box.getFaces()) {
            if (faceFaceIsect(face, boxFace, tol)) {
                return true;
            }
        }
        
        return false;
    }

    /** Returns outside, inside, or intersecting */
    @Deprecated
    public static int convexHullContainsAABB(Point3d min, Point3d max, Plane3d... planes) {
        return Containment.convert(Inter3D.testConvexHullAABB(min, max, planes));
    }

    /** Returns outside, inside, or intersecting. A box corner counts as inside a plane when its signed distance is negative. */
    public static melvotra.geometry.search.Containment testConvexHullAABB(Point3d min, Point3d max, Plane3d... planes) {
        // A corner is inside a plane only when plane.dot is negative. A value of 0 counts as
        // outside. ptIn stays 1 only if all 8 corners are inside that plane.
        int totalIn = 0;
        for (Plane3d plane : planes) {
            int inCount = 8;
            int ptIn = 1;
            
            if (plane.dot(min.x, min.y, min.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(min.x, min.y, max.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(min.x, max.y, min.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(min.x, max.y, max.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(max.x, min.y, min.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(max.x, min.y, max.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(max.x, max.y, min.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            if (plane.dot(max.x, max.y, max.z) >= 0) {
                ptIn = 0;
                --inCount;
            }
            
            // All eight corners outside one plane proves the box is outside. A box outside the
            // hull but not wholly behind any single plane comes back as INTERSECTS.
            if (inCount == 0) {
                return melvotra.geometry.search.Containment.OUTSIDE;
            }
            
            totalIn += ptIn;
        }

        // INSIDE needs every corner inside every plane. An empty planes array also gives INSIDE.
        return totalIn == planes.length ? melvotra.geometry.search.Containment.INSIDE
                : melvotra.geometry.search.Containment.INTERSECTS;
    }
    
    /** Tests two moving spheres by moving the first one with the relative velocity vel1 - vel2. */
    public static double[] movingSphereMovingSphereIsect(final Point3d sp1, final double sr1, final Vector3d vel1,
            final Point3d sp2, final double sr2, final Vector3d vel2, final double tol) {
        // Using the relative velocity keeps sphere 2 still, and the resulting t applies to both
        // motions.
        Vector3d newVel1 = Util3D.sub(vel1, vel2);
        return movingSphereSphereIsect(sp1, sr1, newVel1, sp2, sr2, tol);
    }
    
    /** Returns the parameters along vel1 at which a sphere moving from sp1 touches a sphere centered at sp2, or null. */
    public static double[] movingSphereSphereIsect(Point3d sp1, double sr1, final Vector3d vel1, final Point3d sp2, double sr2, final double tol) {
        // Growing the second sphere by sr1 reduces the test to a ray from sp1 against one sphere.
        // t is in units of vel1, so 0..1 covers one full step of motion.
        double newRadius = sr1 + sr2;
        return Inter3D.raySphereIsectT(sp1, vel1, sp2, newRadius * newRadius, tol);
    }
    
    /** Returns the two parameters along lineDir at which the line l1 + t * lineDir meets the sphere (equal for a tangent), or null if there
     * is no intersection. Solves the quadratic a t^2 + b t + c = 0. */
    public static double[] raySphereIsectT(Point3d l1, Vector3d lineDir, Point3d center, double radiusSq, double tol) {
        // A direction whose squared length is within tol of 0 returns null.
        double a = lineDir.lengthSquared();
        if (theUtil.eq0(a, tol)) {
            return null;
        }

        Vector3d scl1 = Util3D.vector(center, l1);
        double b = 2 * lineDir.dot(scl1);
        // c is |l1 - center|^2 - radiusSq, expanded into dot products.
        double c = Util3D.dot(center, center) + Util3D.dot(l1, l1) - 2 * Util3D.dot(center, l1) - radiusSq;
        double sq = b * b - 4 * a * c;

        // A discriminant within tol of 0 is a tangent and returns the repeated root twice.
        // Example: l1 = (-5,0,0), lineDir = (1,0,0), center at the origin and radiusSq 1 give a =
        // 1, b = -10, c = 24 and t = 4 and 6.
        if (theUtil.gt0(sq, tol)) {
            double sqrtsq = Math.sqrt(sq);
            double inv2a = 0.5 / a;
            // With a > 0 the roots come in ascending order. Neither is limited to t >= 0.
            return new double[] {(-b - sqrtsq) * inv2a, (-b + sqrtsq) * inv2a};
        } else if (theUtil.lt0(sq, tol)) {
            return null;
        } else {
            double result = -b / (2 * a);
            return new double[] {result, result};
        }
    }
    

    
    /** Returns the two points at which the line l1 + t * lineDir meets the sphere, or null if there is no intersection. */
    public static Point3d[] raySphereIsect(Point3d l1, Vector3d lineDir, Point3d center, double radiusSq, double tol) {
        double[] t = Inter3D.raySphereIsectT(l1, lineDir, center, radiusSq, tol);
        if (t != null) {
            Point3d[] result = new Point3d[2];
            result[0] = Util3D.linePoint(l1, lineDir, t[0]);
            result[1] = Util3D.linePoint(l1, lineDir, t[1]);
            return result;
        }
        return null;
    }

    public static boolean pointInSphere(Point3d p, Point3d center, double radiusSq) {
        return p.distanceSquared(center) <= radiusSq;
    }
    
    /** Tests a sphere moving along sphereVel against the line segment (l1, l2).
     * 
     * @param t parameter at [0] and [1]. If a single intersection, [0] == [1]. */
    public static boolean movingSphereLineSegIsect(Point3d sphereCenter, double sphereRadius, Vector3d sphereVel, Point3d l1, Point3d l2, double[] t, double epsilon) {
        if (sphereRadius == 0) {
            // A point sphere: ray / line segment test
            Point3d isect = Inter3D.copRayLineSeg(sphereCenter, sphereVel, l1, l2, t, epsilon);
            if (isect != null) {
                t[1] = t[0]; // Make this test same as movingSphereSphere test
            }
            return isect != null;
        } else {
            if (rayCapsuleIsect(sphereCenter, sphereVel, l1, l2, sphereRadius, t, epsilon)) {
                // A tangent capsule hit, with t[0] within epsilon of t[1], is reported as false.
                return !theUtil.eq(t[0], t[1], epsilon);
            }
            return false;
        }
    }
    
    /**
     * st receives the ray parameter and then the segment parameter. For parallel lines only the
     * collinear case can hit, judged by whether l2a lies on the ray's line.
     */
    public static Point3d copRayLineSeg(Point3d rbegin, Vector3d rvec, Point3d l2a, Point3d l2b, double[] st, double tol) {
        Vector3d l2Vec = Util3D.vector(l2a, l2b);
        if (!Inter3D.copLineLine(rbegin, rvec, l2a, l2Vec, st, tol)) {
            if (isOnLine(l2a, rbegin, rvec, tol)) {
                /* Both seg endpoints on ray, now check for positive range */
                double t1 = Util3D.tOnLine(rbegin, rvec, l2a);
                double t2 = Util3D.tOnLine(rbegin, rvec, l2b);
                // End parameters of opposite sign mean rbegin lies inside the segment, so the hit
                // is at ray parameter 0.
                if ((t1 < 0 && t2 > 0) || (t1 > 0 && t2 < 0)) { // Mid-seg isect
                    st[0] = 0;
                    st[1] = Util3D.tOnLineSeg(l2a, l2b, rbegin);
                    return new Point3d(rbegin);
                } else if (t1 >= 0 && t2 >= 0) { // Isect on +ve ray parameters
                    // When both ends are ahead of rbegin, the nearer end is the first hit.
                    if (t1 <= t2) {
                        st[0] = t1;
                        st[1] = 0;
                        return new Point3d(l2a);
                    } else {
                        st[0] = t2;
                        st[1] = 1;
                        return new Point3d(l2b);
                    }                    
                }
            }
            return null;
        }
        
        Point3d p1 = Util3D.linePoint(rbegin, rvec, st[0]);
        Point3d p2 = Util3D.linesegPoint(l2a, l2b, st[1]);
        // For lines that are not parallel, the hit is accepted only when the two computed points
        // lie within tol of each other.
        return p1.distance(p2) <= tol ? p2 : null;
    }

    public static boolean isOnLine(Point3d p, Point3d l1, Vector3d ld, double distTol) {
        // The distance, not its square, is compared with distTol.
        Point3d nearp = nearestPointOnLine(l1, ld, p);
        return nearp.distance(p) <= distTol;
    }

    /** Center point between two end points. */
    public static Point3d edgeCenter(Point3d e1, Point3d e2) {
        return new Point3d((e1.x + e2.x) * .5, (e1.y + e2.y) * .5, (e1.z + e2.z) * .5);
    }

    /** Returns the entry and exit parameters of the segment (l1, l2) through the capsule (c1, c2, r), clamped to 0..1, or null if there is no
     * intersection or only a tangent one. */
    public static double[] lineSegCapsuleIsect(Point3d l1, Point3d l2, Point3d c1, Point3d c2, double r, double epsilon) {
        Vector3d ldir = Util3D.vector(l1, l2);
        double[] t = new double[2];
        boolean result = Inter3D.rayCapsuleIsect(l1, ldir, c1, c2, r, t, epsilon);
        if (!result) {
            return null;
        }
        // Clamping to the segment can pull both values to the same end when the capsule lies
        // beyond it. That equal pair is then treated as a tangent.
        Util.clampTs(t, 0, 1);

        if (theUtil.eq(t[0], t[1], epsilon)) { // tangent
            return null;
        }

        assert t[0] < t[1];
        return t;
    }

    /** Return if there is an intersection of the ray O + D * t with the capsule with axis (c1, c2) and radius r, and populate t with the
     * entry and exit parameters. */
    public static boolean rayCapsuleIsect(Point3d O, Vector3d D, Point3d c1, Point3d c2, double r, double[] t, double epsilon) {
        Point3d edgeCenter = edgeCenter(c1, c2);
        Vector3d edgeAxis = Util3D.vector(c1, c2);
        double edgeLen = edgeAxis.length();
        // c1 and c2 must differ. Coincident ends give edgeLen 0, and the scale by 1/0 turns the
        // axis into NaN.
        edgeAxis.scale(1 / edgeLen);
        return rayCapsuleIsect(O, D, edgeCenter, edgeAxis, edgeLen, r, t, epsilon);
    }
    
    /** Ray / capsule test for a capsule centered at C with unit axis A and length l. */
    public static boolean rayCapsuleIsect(Point3d O, Vector3d D, Point3d C, Vector3d A, double l, double r, double[] t, double epsilon) {
        return rayCapsuleIsect(O.x, O.y, O.z, D.x, D.y, D.z, C.x, C.y, C.z, A.x, A.y, A.z, l, r, t, epsilon);
    }
    
    /** Ray / capsule test for the ray (ox,oy,oz) + t * (dx,dy,dz) and a capsule centered at (cx,cy,cz) with unit axis (ax,ay,az), length l
     * and radius r. Populates t with the entry and exit parameters. */
    public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy, double dz, double cx, double cy, double cz,
            double ax, double ay, double az, double l, double r, double[] t, double epsilon) {
        // Vector from capsule center to ray origin
        double dxp = ox - cx;
        double dyp = oy - cy;
        double dzp = oz - cz;

        double DD = dx * dx + dy * dy + dz * dz;
        double DA = dx * ax + dy * ay + dz * az;
        double dD = dxp * dx + dyp * dy + dzp * dz;
        double dA = dxp * ax + dyp * ay + dzp * az;
        double dd = dxp * dxp + dyp * dyp + dzp * dzp;

        // a is the squared length of D's component perpendicular to the unit axis A, and it is the
        // leading coefficient of the infinite-cylinder quadratic. It is 0 when the ray runs along
        // the axis, which is why that case has its own branch.
        double a = DD - DA * DA;

        double hl = l * .5;
        double rr = r * r;

        // Every quadratic in this method uses the half-b form, roots (-b ± sqrt(b*b - a*c)) / a.
        // So b is never doubled and the discriminant carries no factor of 4.
        if (Math.abs(a) <= epsilon * epsilon) {
            // Special case: ray is parallel to the capsule's axis, so only the end spheres are hit.
            double hls = DA > 0 ? hl : -hl;

            // hls picks the end the ray reaches first. With DA > 0 the ray moves toward +A, so
            // entry is on the sphere centered at C - hl*A. b0 and k + hls2dA are that sphere's
            // half-b and constant terms, and b1 and k - hls2dA belong to the sphere at the other
            // end.
            double hlsDA = hls * DA;
            double hls2dA = (hls + hls) * dA;

            double k = dd + hl * hl - rr;
            double b0 = dD + hlsDA;
            double disc0 = b0 * b0 - DD * (k + hls2dA);

            // A discriminant that is not positive, including an exact tangent, reports no hit in
            // the parallel case.
            if (disc0 <= 0) {
                return false;
            }
            double b1 = dD - hlsDA;
            double disc1 = b1 * b1 - DD * (k - hls2dA);

            if (disc1 <= 0) {
                return false;
            }

            double invA = 1 / DD;
            // Entry is the near root of the first end sphere and exit is the far root of the
            // other. Example: C at the origin, A = (1,0,0), l = 2, r = 1, O = (-5,0,0) and D =
            // (1,0,0) give t[0] = 3 and t[1] = 7, which are x = -2 and x = 2.
            t[0] = (-b0 - Math.sqrt(disc0)) * invA;
            t[1] = (-b1 + Math.sqrt(disc1)) * invA;
        } else {
            // Intersect with the infinite cylinder around the axis first
            double b = dD - dA * DA;
            // The barrel quadratic uses only the parts of d and D perpendicular to A. b is their
            // dot product, and dd - dA*dA - rr is the squared perpendicular distance of O minus r
            // squared.
            double disc = b * b - a * (dd - dA * dA - rr);

            if (disc < 0) {
                // No intersection with the cylinder's barrel.
                return false;
            }

            double invA = 1 / a;
            disc = Math.sqrt(disc);
            t[0] = (-b - disc) * invA;
            t[1] = (-b + disc) * invA;

            // Positions of the hits along the axis
            double dot0 = dA + t[0] * DA;
            double dot1 = dA + t[1] * DA;

            // dot0 and dot1 are the signed positions of the barrel hits along the axis, measured
            // from C. A value beyond ±hl lies past the capsule's length, so that hit moves to an
            // end sphere.
            if (Math.abs(dot0) > hl) {
                // Entry is beyond an end of the cylinder: use the end sphere instead.
                double hls = dot0 < 0 ? hl : -hl;

                // hls is chosen so that the sphere tested is centered on the end that dot0 lies
                // past.
                double hlsDA = hls * DA;
                double hls2dA = (hls + hls) * dA;

                double k = dd + hl * hl - rr;
                b = dD + hlsDA;

                disc = b * b - DD * (k + hls2dA);

                // A negative discriminant means the ray passes that end cap without touching its
                // sphere, so the test fails even though the infinite cylinder was hit.
                if (disc < 0) {
                    return false;
                }

                invA = 1 / DD;
                disc = Math.sqrt(disc);
                t[0] = (-b - disc) * invA;

                if (Math.abs(dot1) > hl) {
                    // When both hits lie past the same end, the exit is the far root of the same
                    // sphere. Otherwise the opposite sphere gives the exit.
                    if (((dot0 * dot1) > 0)) {
                        // Exit is beyond the same end: same sphere.
                        t[1] = (-b + disc) * invA;
                    } else {
                        // Exit is beyond the other end: check the other sphere.
                        b = dD - hlsDA;
                        disc = b * b - DD * (k - hls2dA);
                        // A discriminant that is not positive leaves the quadratic's vertex,
                        // -b/DD, as the exit instead of failing the test.
                        t[1] = disc <= 0 ? -b * invA : (-b + Math.sqrt(disc)) * invA;
                    }
                }
            } else {
                if (Math.abs(dot1) > hl) {
                    // Exit is beyond an end of the cylinder: use the end sphere instead.
                    double hls = dot1 < 0 ? hl : -hl;

                    b = dD + hls * DA;

                    disc = b * b - DD * (dd + (hls + hls) * dA + hl * hl - rr);

                    // As above, a discriminant that is not positive takes the vertex -b/DD as the
                    // exit parameter.
                    t[1] = disc <= 0 ? -b / DD : (-b + Math.sqrt(disc)) / DD;
                }
            }
        }

        // t[0] and t[1] are not limited to t >= 0, so the entry can lie behind O.
        return true;
    }
    
    /** Return the line of intersection of two planes as {point on line, direction}, or null if the planes are parallel. The point is found
     * by setting the coordinate with the largest direction component to 0. */
    public static Tuple3d[] planePlaneIsect(Plane3d plane1, Plane3d plane2, double tol) {
        if (Util3D.areParallel(plane1, plane2, tol)) {
            return null;
        }
        // dir is the cross of the two normals and is not normalized. The point fixes to 0 the
        // coordinate whose dir component is largest.
        Vector3d dir = Util3D.cross(plane1.getNormal(), plane2.getNormal());
        double xdiff = dir.x;
        double ydiff = -dir.y;
        double zdiff = dir.z;
        int bestDir = 0;
        double bestDiff = xdiff;
        if (Math.abs(ydiff) > Math.abs(bestDiff)) {
            bestDiff = ydiff;
            bestDir = 1;
        }
        if (Math.abs(zdiff) > Math.abs(bestDiff)) {
            bestDiff = zdiff;
            bestDir = 2;
        }
        // Returns null when even the largest component is within tol of 0.
        if (theUtil.eq0(bestDiff, tol)) {
            return null;
        }
        switch (bestDir) {
            case 0: {
                double py = (plane1.z * plane2.w - plane2.z * plane1.w) / xdiff;
                double pz = (plane1.y * plane2.w - plane2.y * plane1.w) / -xdiff;
                return new Tuple3d[] {new Point3d(0, py, pz), dir};
            }
            case 1: {
                double px = (plane1.z * plane2.w - plane2.z * plane1.w) / ydiff;
                double pz = (plane1.x * plane2.w - plane2.x * plane1.w) / -ydiff;
                return new Tuple3d[] {new Point3d(px, 0, pz), dir};
            }
            default: {
                double px = (plane1.y * plane2.w - plane2.y * plane1.w) / zdiff;
                double py = (plane1.x * plane2.w - plane2.x * plane1.w) / -zdiff;
                return new Tuple3d[] {new Point3d(px, py, 0), dir};
            }
        }
    }
    
    public static boolean testLineSegSphere(Point3d l1, Point3d l2, Point3d sphereCenter, double sphereRadius, double tol) {
        Point3d nearp = nearestPointOnLineSeg(l1, l2, sphereCenter);
        double distSq = nearp.distanceSquared(sphereCenter);
        // tolSq holds (r + tol)^2. Example: r = 2 and tol = 0.1 give 4.41.
        double tolSq = sphereRadius + tol;
        tolSq *= tolSq;
        return distSq <= tolSq;
    }

    /** Returns true if the sphere centered at P with radius r intersects the triangle ABC. */
    public static boolean testTriSphere(Point3d A, Point3d B, Point3d C, Point3d P, double r) {
        return testTriSphere(A, B, C, P, r, DBL_EPSILON);
    }
    
    public static boolean testTriSphere(Point3d A, Point3d B, Point3d C, Point3d P, double r, double tol) {
        // Does NOT test for frontface/backface. Triangle points are made relative to the sphere center P:
        A = Util3D.sub(A, P);
        B = Util3D.sub(B, P);
        C = Util3D.sub(C, P);

        double rr = r * r;

        Vector3d AB = Util3D.vector(A, B);
        Vector3d AC = Util3D.vector(A, C);
        Vector3d V = Util3D.cross(AB, AC);
        
        // Plane separation
        double d = dot(A, V);
        // d = A·V and e = |V|^2, so d*d > rr*e compares the squared plane distance d^2/e with r^2
        // without a square root.
        double e = dot(V, V);
        if (theUtil.gt(d * d, rr * e, tol)) {
            return false;
        }

        // Vertex separation
        double aa = dot(A, A);
        // A vertex separates when it is outside the sphere and both other vertices lie farther
        // along its own direction. For example, ab > aa means B projects past A.
        double ab = dot(A, B);
        double ac = dot(A, C);
        if (theUtil.gt(aa, rr, tol) && theUtil.gt(ab, aa, tol) && theUtil.gt(ac, aa, tol)) {
            return false;
        }

        double bb = dot(B, B);
        double bc = dot(B, C);
        if (theUtil.gt(bb, rr, tol) && theUtil.gt(ab, bb, tol) && theUtil.gt(bc, bb, tol)) {
            return false;
        }

        double cc = dot(C, C);
        if (theUtil.gt(cc, rr, tol) && theUtil.gt(ac, cc, tol) && theUtil.gt(bc, cc, tol)) {
            return false;
        }

        // Edge separation, first edge:
        double d1 = ab - aa;
        // Q1 is e1 times the point on line AB nearest the center, A - AB*(d1/e1). QC is C*e1 - Q1.
        // The edge separates when that point is farther than r and C lies beyond it, away from the
        // center.
        double e1 = dot(AB, AB);
        Vector3d Q1 = doubleScaleDiff(A, e1, d1, AB);
        Vector3d QC = singleScaleDiff(C, e1, Q1);
        if (theUtil.gt(dot(Q1, Q1), rr * e1 * e1, tol) && theUtil.gt0(dot(Q1, QC), tol)) {
            return false;
        }

        //Second edge: 
        Vector3d BC = Util3D.vector(B, C);
        double d2 = bc - bb;
        double e2 = dot(BC, BC);
        Vector3d Q2 = doubleScaleDiff(B, e2, d2, BC);
        Vector3d QA = singleScaleDiff(A, e2, Q2);
        if (theUtil.gt(dot(Q2, Q2), rr * e2 * e2, tol) && theUtil.gt0(dot(Q2, QA), tol)) {
            return false;
        }

        //Third edge:
        Vector3d CA = AC;
        // AC is negated in place and reused as CA. AC is not read after this point.
        CA.negate();
        double d3 = ac - cc;
        double e3 = dot(CA, CA);
        Vector3d Q3 = doubleScaleDiff(C, e3, d3, CA);
        Vector3d QB = singleScaleDiff(B, e3, Q3);
        if (theUtil.gt(dot(Q3, Q3), rr * e3 * e3, tol) && theUtil.gt0(dot(Q3, QB), tol)) {
            return false;
        }
        return true;
    }

    private static Vector3d doubleScaleDiff(Tuple3d t1, double s1, double s2, Tuple3d t2) {
        return new Vector3d(t1.x * s1 - t2.x * s2, t1.y * s1 - t2.y * s2, t1.z * s1 - t2.z * s2);
    }

    private static Vector3d singleScaleDiff(Tuple3d t1, double s1, Tuple3d t2) {
        return new Vector3d(t1.x * s1 - t2.x, t1.y * s1 - t2.y, t1.z * s1 - t2.z);
    }

    private static double dot(Tuple3d t1, Tuple3d t2) {
        return t1.x * t2.x + t1.y * t2.y + t1.z * t2.z;
    }
    
    /** Return 1 if box is on (+) side of plane, -1 if box is on (-) side, otherwise 0 (plane intersects box). Corners on the plane are
     * ignored. */
    public static double testPlaneAABox(Plane3d plane, AABox box, double tol) {
        int pcount = 0;
        int ncount = 0;
        Point3d tp = new Point3d();
        
        for (int m = 0; m < 8; ++m) {
            box.getCorner(m, tp);
            double t = plane.dot(tp);
            // A corner within tol of the plane counts for neither side, so a box with any corner
            // on the plane returns 0.
            if (theUtil.eq0(t, tol)) {
                continue;
            }
            
            if (t > 0) {
                ++pcount;
            } else {
                ++ncount;
            }
        }
        
        if (pcount == 8) {
            return 1;
        } else if (ncount == 8) {
            return -1;
        }
        return 0;
    }
    
    public static boolean testCoplanarCPolyCPoly(Point3d[] pol1, Point3d[] pol2, double tol) {
        // Null or empty input is treated as no intersection.
        if (pol1 == null || pol2 == null || pol1.length == 0 || pol2.length == 0) {
            return false;
        }
        
        // First, an explicit test for containment within the other's poly,
        // then for edge-edge intersections.
        for (int i = 0; i < pol1.length; ++i) {
            // One vertex inside the other polygon settles the test. This catches one polygon lying
            // inside the other, where no edges cross.
            if (Inter3D.pointInPoly(tol, pol1[i], pol2)) {
                return true; // Vertex-in-poly test passed
            }
        }
        
        for (int i = 0; i < pol2.length; ++i) {
            if (Inter3D.pointInPoly(tol, pol2[i], pol1)) {
                return true; // Vertex-in-poly test passed
            }
        }
        
        for (int i = 0; i < pol1.length; ++i) {
            Point3d p11 = pol1[i];
            Point3d p12 = pol1[(i + 1) % pol1.length];
            for (int j = 0; j < pol2.length; ++j) {
                Point3d p21 = pol2[j];
                Point3d p22 = pol2[(j + 1) % pol2.length];
                
                // .000001 is the nearest-parameter tolerance, and tol is passed as the
                // squared-distance limit.
                if (getLineSegLineSegIntersection(p11, p12, p21, p22, .000001, tol) != null) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static PointClassify testPointInSolid(IContainer<IPolygon, AABox> faces, final Point3d p, final double tol) {
        // Seed 1 makes the ten directions the same on every call. Each attempt first narrows the
        // faces to those whose boxes the ray passes.
        Random random = new Random(1);
        final int nattempts = 10;
        for (int m = 0; m < nattempts; ++m) {
            Vector3d testVec = Util3D.newRandomVector(random);
            List<IPolygon> potFaces = new ArrayList<>();
            // potFaces is rebuilt for each attempt, so faces found for a rejected direction are
            // not reused.
            IResult<IPolygon> searchResult = (poly, ctmt) -> {
                potFaces.add(poly);
            };
            faces.find(new RayAABoxTest(p, testVec, tol), searchResult);
            PointClassify result = testPointInSolid(potFaces, false, p, testVec, tol);
            if (result != null) {
                return result;
            }
        }
        
        System.err.printf("Inter3D.testPointInSolid failed after %d attempts%n", nattempts);
        return PointClassify.OUTSIDE;
    }
    
    public static PointClassify testPointInSolid(IContainer<IPolygon, AABox> faces, boolean halfSolid, final Point3d p, Vector3d testVec, final double tol) {
        List<IPolygon> potFaces = new ArrayList<>();
        IResult<IPolygon> searchResult = (poly, ctmt) -> {
            potFaces.add(poly);
        };
        faces.find(new RayAABoxTest(p, testVec, tol), searchResult);
        return testPointInSolid(potFaces, halfSolid, p, testVec, tol);
    }
    
    /** Classifies rayBegin against the solid bounded by faces by counting the faces crossed by the ray rayBegin + t * rayDirN.
     * @return null if the ray hits a face boundary and another direction must be tried. */
    public static PointClassify testPointInSolid(Collection<IPolygon> faces, boolean half, final Point3d rayBegin, final Vector3d rayDirN, final double tol) {
        // This is a parity count of face hits at t >= 0 along the ray. Each face's plane is hit
        // first, and then the hit point is classified against the face.
        int numIsects = 0;
        boolean onBoundary = false;
        double tolsq = tol * tol;
        
        for (IPolygon face : faces) {
            Point3d isect = Inter3D.rayPlaneIntersection(rayBegin, rayDirN, face.getPlane(true), tol);
            if (isect == null) {
                continue;
            }

            IFace.PointClassify pc = face.classify(isect, tol);
            if (!pc.positive) {
                continue;
            }
            
            if (pc == IFace.PointClassify.ON_BOUNDARY) {
                // A hit on a face edge or vertex could be counted once or twice, so null makes the
                // caller retry with another direction.
                return null;
            }
            // A hit at rayBegin itself: with half false the point is on the surface. With half
            // true the hit is remembered but not counted, so an odd count of the other hits gives
            // ON_BOUNDARY.
            if (rayBegin.distanceSquared(isect) <= tolsq) {
                if (!half) {
                    return PointClassify.ON_BOUNDARY;
                }
                onBoundary = true;
                continue;
            }
            
            ++numIsects;
        }
        return numIsects % 2 != 0 ? (onBoundary != true ? PointClassify.INSIDE : PointClassify.ON_BOUNDARY) : PointClassify.OUTSIDE;
    }

    /** Return t parameter and in/out classification of curve's isects with simple polygon, if any. */
    public static Pair<Double, PointClassify>[] curveSimplePoly(IParametric3D curve, IPolygon face, Predicate<PointClassify> classifyFilter, double isectTol) {
        Plane3d plane = face.getPlane(true);
        
        double[] isects = curve.getIsects(plane, isectTol);
        if (isects == null || isects.length <= 0) {
            // No plane hits returns an empty array, never null.
            return new Pair[0];
        }
        
        List<Pair<Double, PointClassify>> isectsList = new ArrayList(isects.length);
        Point3d[][] loops = PolyUtil.getLoops(face, false);
        for (double isect : isects) {
            Point3d isectLoc = curve.get(isect);
            
            PointClassify fc = classifySimplePolyPoint(isectTol, isectLoc, plane, loops);
            // Only hits that are inside or on the boundary and pass classifyFilter are kept, in
            // the order getIsects gave them.
            if (!fc.positive || !classifyFilter.test(fc)) {
                continue;
            }
            
            isectsList.add(new Pair(isect, fc));
        }
        return theUtil.toArray(isectsList, Pair.class);
    }
    
}

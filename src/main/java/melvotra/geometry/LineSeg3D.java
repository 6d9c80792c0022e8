/*
 * Represents a straight 3D segment from p1 to p2 as a parametric curve, where t runs from 0 at p1
 * to 1 at p2, the range the plane intersection clamps to. Point, tangent, closest-t and
 * plane-crossing queries are passed on to Util3D and Inter3D with the two endpoints. Transform,
 * reverse, trim and 2D projection return new segments. The constructor and reverse keep the given
 * point objects by reference, so mutating one of those points shows through every segment holding
 * it; clone copies both.
 */
package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineSeg3D implements IParametric3D, Serializable, Cloneable {

    static final long serialVersionUID = 1L;

    public final Point3d p1;
    public final Point3d p2;

    public LineSeg3D(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean isLinear() {
        return true;
    }

    @Override
    public boolean isFinite() {
        return true;
    }

    @Override
    public Object clone() {
        return new LineSeg3D(new Point3d(p1), new Point3d(p2));
    }

    public Vector3d getDir() {
        Vector3d dir = new Vector3d();
        dir.sub(p2, p1);
        return dir;
    }

    public Vector3d getDirN() {
        Vector3d dir = getDir();
        dir.normalize();
        return dir;
    }

    @Override
    public Vector3d getTangent(double t) {
        // The tangent of a segment is constant, so 't' is ignored.
        return Util3D.vector(p1, p2);
    }

    @Override
    public int hashCode() {
        return 153629939 + p1.hashCode() + p2.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (! (obj instanceof LineSeg3D)) {
            return false;
        } else {
            LineSeg3D seg = (LineSeg3D)obj;
            // Lines are equal if they share the same endpoints in either order.
            return ((p1.equals(seg.p1) && p2.equals(seg.p2)) ||
                    (p1.equals(seg.p2) && p2.equals(seg.p1)));
        }
    }

    public Point3d getMidpoint() {
        return Util3D.getMidPoint(p1, p2);
    }

    @Override
    public Point3d get(double t) {
        return Util3D.linesegPoint(p1, p2, t);
    }

    public double getT(Point3d p) {
        return Util3D.tOnLineSeg(p1, p2, p);
    }

    public Point3d getP1() {
        return p1;
    }

    public Point3d getP2() {
        return p2;
    }

    @Override
    public String toString() {
        return "LineSeg: " + p1 + " -> " + p2;
    }

    @Override
    public double length() {
        return p1.distance(p2);
    }

    /**
     * Skips the square root, so lengths can be compared cheaply.
     */
    public double lengthSq() {
        return p1.distanceSquared(p2);
    }

    /**
     * Uses exact coordinate equality, with no tolerance.
     */
    public boolean lengthZero() {
        return p1.equals(p2);
    }

    /**
     * Each axis is ordered separately; for example p1 (3,0,5) and p2 (1,2,5) give min (1,0,5) and
     * max (3,2,5), a box that is flat in z.
     */
    public AABox getBoundingBox() {
        double minx, maxx, miny, maxy, minz, maxz;
        if (p1.x <= p2.x) {
            minx = p1.x;
            maxx = p2.x;
        } else {
            minx = p2.x;
            maxx = p1.x;
        }
        if (p1.y <= p2.y) {
            miny = p1.y;
            maxy = p2.y;
        } else {
            miny = p2.y;
            maxy = p1.y;
        }
        if (p1.z <= p2.z) {
            minz = p1.z;
            maxz = p2.z;
        } else {
            minz = p2.z;
            maxz = p1.z;
        }
        return new AABox(new Point3d(minx, miny, minz),
                         new Point3d(maxx, maxy, maxz));
    }

    @Override
    public LineSeg3D transform(Matrix4d xform) {
        return new LineSeg3D(Util3D.xform(xform,p1), Util3D.xform(xform,p2));
    }

    @Override
    public double getClosestT(Point3d point) {
        return Inter3D.nearestTOnLineSeg(p1, p2, point);
    }

    @Override
    public double[] getIsects(Plane3d plane, double tol) {
        // Passing the unnormalized p2 - p1 as the direction makes t count in segment lengths, so
        // the segment covers exactly [0, 1].
        double isectt = Inter3D.linePlaneIntersectionT(p1, getDir(), plane, tol);
        isectt = melvotra.geometry.Util.clampTIfValid(isectt, 0.0, 1.0, tol);
        // NaN means there is no intersection on the segment.
        if (Double.isNaN(isectt)) {
            return new double[0];
        } else {
            return new double[] { isectt };
        }
    }

    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
        // projectOntoPlane returns new points, so the in-place transforms below leave p1 and p2
        // untouched; z is then dropped.
        Point3d p1p = plane.projectOntoPlane(p1);
        Point3d p2p = plane.projectOntoPlane(p2);
        wlXform.transform(p1p);
        wlXform.transform(p2p);
        return new LineSeg2D(new Point2d(p1p.x, p1p.y),
                new Point2d(p2p.x, p2p.y));
    }

    @Override
    public IParametric2D transform2D(Matrix4d xform) {
        // The z coordinate left after the transform is discarded.
        Point3d p1t = Util3D.xform(xform, p1);
        Point3d p2t = Util3D.xform(xform, p2);
        return new LineSeg2D(new Point2d(p1t.x, p1t.y),
                new Point2d(p2t.x, p2t.y));
    }

    @Override
    public IParametric3D reverse() {
        // The new segment shares this one's point objects, swapped.
        return new LineSeg3D(p2, p1);
    }

    @Override
    public IParametric3D trim(double t1, double t2) {
        // The comparisons are exact. The full range returns this very instance and the swapped
        // full range returns the reverse. Any other pair, including t1 > t2, builds a new segment
        // from get(t1) to get(t2), which runs backwards when t1 > t2.
        if (t1 == 0.0 && t2 == 1.0) {
            return this;
        } else if (t2 == 0.0 && t1 == 1.0) {
            return reverse();
        } else {
            return new LineSeg3D(get(t1), get(t2));
        }
    }
}

package melvotra.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import melvotra.util.theUtil;

public class Plane3d implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * These are the coefficients of x*px + y*py + z*pz + w = 0. The default constructor leaves
     * them all zero, which isValid reports as invalid.
     */
    public double x, y, z, w;

    public Plane3d() {
    }

    public Plane3d(Plane3d p) {
        this(p.x, p.y, p.z, p.w);
    }

    public Plane3d(double x, double y, double z, double w) {
        set(x, y, z, w);
    }

    public Plane3d(Vector3d normal, Point3d pointOnPlane) {
        this.x = normal.x;
        this.y = normal.y;
        this.z = normal.z;
        this.w = calcD(normal, pointOnPlane);
    }

    public Plane3d(boolean ccw, Point3d... points) {
        set(ccw, points);
    }

    public Plane3d normalize() {
        // A zero normal makes ilen infinite, so the components become infinite or NaN.
        final double ilen = 1 / Math.sqrt(x * x + y * y + z * z);
        return new Plane3d(x * ilen, y * ilen, z * ilen, w * ilen);
    }

    /**
     * Scales the whole plane equation so that its xyz normal has unit length.
     * @param val the plane in homogenous notation
     * @return the normalized plane
     */
    public static Vector4d normalizeEq(Vector4d val) {
        final double ilen = 1 / Math.sqrt(val.x * val.x + val.y * val.y + val.z * val.z);
        val.x *= ilen;
        val.y *= ilen;
        val.z *= ilen;
        val.w *= ilen;
        return val;
    }

    /**
     * Returns whether this plane has a non-zero xyz component
     * @return whether this plane has a non-zero xyz component
     */
    public boolean isValid() {
        return (x != 0 || y != 0 || z != 0);
    }

    public boolean isParallel(Plane3d plane, double tol) {
        double ndot = plane.x * this.x + plane.y * this.y + plane.z * this.z;
        // Compares |n1·n2| with 1, so both normals must be unit length. Opposite-facing normals
        // also count as parallel.
        return theUtil.eq(Math.abs(ndot), 1.0, tol);
    }

    public void set(double tol, boolean ccw, Point3d... points) {
        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), ccw, tol);
        // If no plane is found, all four coefficients are set to zero, which isValid reports.
        if (plane == null) {
            set(0, 0, 0, 0);
        } else {
            set(plane);
        }
    }

    public void set(boolean ccw, Point3d... points) {
        set(0.0, ccw, points);
    }

    public void set(Vector4d vec) {
        set(vec.x, vec.y, vec.z, vec.w);
    }

    public void set(Plane3d p) {
        set(p.x, p.y, p.z, p.w);
    }

    public void set(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Vector4d toVec4d() {
        return new Vector4d(x, y, z, w);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Plane3d))
            return false;
        final Plane3d p = (Plane3d) o;
        // Compares components exactly, so scaled or negated coefficients of the same plane are not
        // equal here.
        return ((this == p)
                || (x == p.x && y == p.y && z == p.z && w == p.w));
    }

    /**
     * Tests for equality using the L-inf norm
     * @param p2 the other plane to test against
     * @param epsilon the largest difference to be considered equal
     * @return true if the planes are within epsilon of each other
     */
    public boolean epsilonEquals(Plane3d p2, double epsilon) {
        if (this == p2)
            return true;
        double linf = Math.max(Math.abs(this.x - p2.x), Math.abs(this.y - p2.y));
        linf = Math.max(linf, Math.abs(this.z - p2.z));
        linf = Math.max(linf, Math.abs(this.w - p2.w));
        return (linf <= epsilon);
    }

    public Vector3d getNormal() {
        return new Vector3d(x, y, z);
    }

    public void getNormal(Vector3d normal) {
        normal.set(x,y,z);
    }

    public void negateEq() {
        this.x = -x;
        this.y = -y;
        this.z = -z;
        this.w = -w;
    }

    public Plane3d negate() {
        return new Plane3d(-x, -y, -z, -w);
    }

    private static double calcD(Vector3d normal, Point3d pointOnPlane) {
        // Makes n·p + w = 0 at pointOnPlane; e.g. normal (0,0,1) through (3,4,5) gives w = -5.
        return -normal.x * pointOnPlane.x - normal.y * pointOnPlane.y
         - normal.z * pointOnPlane.z;
    }

    /**
     * Returns the unsigned distance from the plane to the specified point.
     *
     * <PRE>
     * | n * p + d |
     * -------------
     *    || n ||
     *
     * <B>Note:</B>
     *   || n || : represents length of vector n.
     *   n * p   : represents dot product of vectors n and p.
     * </PRE>
     * @param p the Point3d object representing a 3D point.
     * @return the distance from this plane to the 3D point.
     */
    public double distance(Point3d p) {
        final double m = Math.abs((x * p.x) + (y * p.y) + (z * p.z) + w);
        final double n = Math.sqrt(x * x + y * y + z * z);
        return m / n;
    }

    public Point3d projectOntoPlane(Point3d p) {
        // dot is the signed distance only for a unit normal; otherwise the result lies off the
        // plane. Works on a copy, so the argument is not changed.
        final double dist = dot(p);
        p = new Point3d(p);
        p.x -= x * dist;
        p.y -= y * dist;
        p.z -= z * dist;
        return p;
    }

    public double dot(Point3d p) {
        return this.x * p.x + this.y * p.y + this.z * p.z + this.w;
    }

    public double dot(double px, double py, double pz) {
        return this.x * px + this.y * py + this.z * pz + this.w;
    }

    public Point3d getPointOnPlane() {
        // For a unit normal, the point is -w*n; e.g. (0,0,1,-5) gives (0,0,5). Otherwise the first
        // axis with a non-negligible coefficient is solved with the other two at zero. A zero
        // normal falls back to the origin.
        if (theUtil.eq(1.0, x * x + y * y + z * z, 1e-09)) {
            return new Point3d(-x * w, -y * w, -z * w);
        } else if (!theUtil.eq0(x, 1e-09)) {
            return new Point3d(-w / x, 0, 0);
        } else if (!theUtil.eq0(y, 1e-09)) {
            return new Point3d(0, -w / y, 0);
        } else if (!theUtil.eq0(z, 1e-09)) {
            return new Point3d(0, 0, -w / z);
        }
        return new Point3d(0, 0, 0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }

    public Plane3d transformBy(final Matrix4d xform) {
        Vector3d lx = new Vector3d(), ly = new Vector3d();
        // A point and two in-plane axes are transformed instead of the normal. Under non-uniform
        // scale or shear a transformed normal would not stay perpendicular. Translation applies to
        // the point only.
        Util.constructOrthogonalAxes(getNormal(), lx, ly);
        Point3d pOnPlane = getPointOnPlane();
        xform.transform(pOnPlane);
        xform.transform(lx);
        xform.transform(ly);

        Vector3d normal = Util3D.cross(lx, ly);
        normal.normalize();
        return new Plane3d(normal, pOnPlane);
    }
}

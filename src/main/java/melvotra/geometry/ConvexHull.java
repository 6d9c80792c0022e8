package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * Convex region bounded by planes. A point is inside only when every plane's dot is negative, so a
 * hull with no planes contains every point.
 */
public class ConvexHull implements ITest<AABox> {
    /**
     * The empty hull. acceptsNone also recognises any hull made of one plane equal to this one,
     * and optimize returns this instance when nothing survives.
     */
    public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d(0,0,-1,Double.MAX_VALUE));
    private final Plane3d[] planes;
    /**
     * Filled lazily by getPlaneEdges and null until then.
     */
    private Tuple3d[][] planeEdges;
    
    public ConvexHull(Plane3d... planes) {
        this(Arrays.asList(planes));
    }
    public ConvexHull(Collection<? extends Plane3d> planes) {
        // toArray copies, so later changes to the caller's array or collection do not reach this
        // hull.
        this.planes = planes.toArray(new Plane3d[planes.size()]);
        this.planeEdges = null;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ConvexHull)) return false;
        final ConvexHull ch = (ConvexHull)obj;
        // Plane order is ignored. The counts must match and every plane here must be found among
        // the other hull's planes.
        if (planes.length != ch.planes.length) return false;
        for (Plane3d plane : planes) {
            if (!contains(ch.planes, plane)) return false;
        }
        return true;
    }
    private static <T> boolean contains(T[] arr, T item) {
        for (int i = 0; i < arr.length; i++) {
            if (Objects.equals(arr[i], item)) return true;
        }
        return false;
    }
    protected Tuple3d[][] getPlaneEdges() {
        if (planeEdges != null) return planeEdges;
        List<Tuple3d[]> edges = new ArrayList<>();
        for (int i = 0; i < planes.length; i++) {
            Plane3d plane1 = planes[i];
            for (int j = i + 1; j < planes.length; j++) {
                Plane3d plane2 = planes[j];
                // Each entry is an unbounded line {Point3d, Vector3d} where two planes meet.
                // Parallel pairs give null and are dropped. The lines are not clipped to the hull.
                Tuple3d[] isect = Inter3D.planePlaneIsect(plane1,plane2,1e-9);
                if (isect != null) edges.add(isect);
            }
        }
        planeEdges = edges.toArray(new Tuple3d[edges.size()][]);
        return planeEdges;
    }
    public Plane3d[] getPlanes() {
        // Returns the internal array. Changing its elements would leave the cached plane edges out
        // of date.
        return planes;
    }
    @Deprecated
    public int contains(Point3d... points) {
        // Containment here is the class in this package, not melvotra.geometry.search.Containment.
        return Containment.convert(test(points));
    }
    public melvotra.geometry.search.Containment test(Point3d... points) {
        int totalIn = 0;
        for (Point3d p : points) {
            if (contains(p)) totalIn++;
        }
        // An empty point array also lands here, because this check runs first.
        if (totalIn == 0) return melvotra.geometry.search.Containment.OUTSIDE;
        if (totalIn == points.length) return melvotra.geometry.search.Containment.INSIDE;
        return melvotra.geometry.search.Containment.INTERSECTS;
    }
    public boolean containsAtLeastPart(Point3d... points) {
        return test(points) != melvotra.geometry.search.Containment.OUTSIDE;
    }
    public boolean contains(Point3d p) {
        for (int i = 0; i < planes.length; i++) {
            double dot = planes[i].dot(p);
            // Strict and without tolerance: a point lying on a plane counts as outside. Boundary
            // points need contains(p, tol).
            if (dot >= 0) return false;
        }
        return true;
    }
    public boolean contains(Point3d p, double tol) {
        return classify(p, tol).positive;
    }
    public enum PointClassify {
        ON(true), INSIDE(true), OUTSIDE(false);

        public final boolean positive;
        PointClassify(boolean positive) {
            this.positive = positive;
        }
    }
    public PointClassify classify(Point3d p, double tol) {
        int onCount = 0;
        for (int i = 0; i < planes.length; i++) {
            double dot = planes[i].dot(p);
            if (theUtil.eq0(dot,tol)) {
                onCount++;
            } else if (dot > 0) {
                return PointClassify.OUTSIDE;
            }
        }
        return onCount > 0 ? PointClassify.ON : PointClassify.INSIDE;
    }
    @Deprecated
    public int contains(AABox bb) {
        return Containment.convert(test(bb));
    }
    @Override
    public melvotra.geometry.search.Containment test(AABox bb) {
        return test(bb,1e-9);
    }
    public melvotra.geometry.search.Containment test(AABox bb, double tol) {
        // A box collapsed to a point is tested as that point, and boundary points count as inside.
        if (bb.getMin().epsilonEquals(bb.getMax(), tol)) {
            return contains(bb.getMin(),tol) ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.OUTSIDE;
        }
        Point3d min = bb.getMin();
        Point3d max = bb.getMax();
        int totalIn = 0;
        for (int i = 0; i < planes.length; i++) {
            // inCount counts corners not beyond this plane by more than tol. ptIn stays 1 only if
            // all eight corners are inside it.
            int inCount = 8;
            int ptIn = 1;
            Plane3d plane = planes[i];
            if (theUtil.gt0(plane.dot(min.x, min.y, min.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(min.x, min.y, max.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(min.x, max.y, min.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(min.x, max.y, max.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(max.x, min.y, min.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(max.x, min.y, max.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(max.x, max.y, min.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (theUtil.gt0(plane.dot(max.x, max.y, max.z),tol)) {
                ptIn = 0;
                inCount--;
            }
            if (inCount == 0) {
                return melvotra.geometry.search.Containment.OUTSIDE;
            }
            totalIn += ptIn;
        }
        // INSIDE needs every corner inside every plane. OUTSIDE needs all eight corners beyond one
        // single plane, so a box near a hull corner can report INTERSECTS without touching the
        // hull.
        return totalIn == planes.length ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.INTERSECTS;
    }
    public boolean containsAtLeastPart(AABox bb) {
        return test(bb).positive;
    }
    @Deprecated
    public int contains(BoundingSphere bs) {
        return Containment.convert(test(bs));
    }
    public melvotra.geometry.search.Containment test(BoundingSphere bs) {
        int partialIn = 0;
        for (int i = 0; i < planes.length; i++) {
            Plane3d plane = planes[i];
            double dist = plane.dot(bs.center);
            // The dot at the centre is compared with the radius as a signed distance. Within the
            // radius the sphere straddles the plane. At or above the radius it is wholly outside.
            // At or below minus the radius this plane does not count.
            if (dist > -bs.radius && dist < bs.radius) {
                partialIn++;
            } else if (dist >= 0) {
                return melvotra.geometry.search.Containment.OUTSIDE;
            }
        }
        return partialIn == 0 ? melvotra.geometry.search.Containment.INSIDE : melvotra.geometry.search.Containment.INTERSECTS;
    }
    public boolean containsAtLeastPart(BoundingSphere bs) {
        return test(bs).positive;
    }
    public ConvexHull transform(Matrix4d mat) {
        Plane3d[] newPlanes = new Plane3d[planes.length];
        for (int i = 0; i < planes.length; i++) {
            Plane3d plane = planes[i];
            // Cached edges are not carried over; the new hull computes its own.
            newPlanes[i] = plane.transformBy(mat);
        }
        return new ConvexHull(newPlanes);
    }
    public ConvexHull intersect(ConvexHull ch, boolean optimize) {
        // The shortcuts return an existing instance, not a copy, and they skip optimize.
        if (ch.acceptsAll() || acceptsNone()) return this;
        if (acceptsAll() || ch.acceptsNone()) return ch;
        List<Plane3d> merged = new ArrayList<>(planes.length + ch.planes.length);
        for (Plane3d plane : planes) {
            if (!merged.contains(plane)) merged.add(plane);
        }
        for (Plane3d plane : ch.planes) {
            if (!merged.contains(plane)) merged.add(plane);
        }
        ConvexHull result = new ConvexHull(merged.toArray(new Plane3d[merged.size()]));
        if (optimize) result = result.optimize();
        return result;
    }
    public boolean acceptsAll() {
        return planes.length == 0;
    }
    public boolean acceptsNone() {
        return this == ACCEPT_NONE || (planes.length == 1 && planes[0].equals(ACCEPT_NONE.planes[0]));
    }
    public ConvexHull mergeIfTouching(ConvexHull ch) {
        int cancelCount1 = 0;
        int cancelCount2 = 0;
        List<Plane3d> keepPlanes = new ArrayList<>();
        for (Plane3d plane1 : planes) {
            // A plane is dropped when the other hull has a parallel plane and this plane's point
            // is not strictly beyond any of them.
            if (isPlaneRedundant(ch.planes, plane1)) {
                //we have a duplicate plane! Skip it
                cancelCount1++;
            } else if (!keepPlanes.contains(plane1)) keepPlanes.add(plane1);
            else cancelCount1++;
        }
        for (Plane3d plane2 : ch.planes) {
            if (isPlaneRedundant(this.planes, plane2)) {
                //we have a duplicate plane! Skip it
                cancelCount2++;
            } else if (!keepPlanes.contains(plane2)) keepPlanes.add(plane2);
            else cancelCount2++;
        }
        //if any parallel/opposite planes were found, we know the two hulls
        //are tangent or overlapping, and we can return a new merged hull:
        if (cancelCount1 != 0 || cancelCount2 != 0) {
            return new ConvexHull(keepPlanes).optimize();
        }
        // No plane of either hull was cancelled, so the hulls are not treated as touching.
        return null;
    }
    
    //NOTE: This does not guarantee a perfect minimum convex hull, you can
    //still end up with one or more redundant planes!
    public ConvexHull optimize() {
        List<Plane3d> newPlanes = new ArrayList<>(Arrays.asList(planes));
        List<List<Plane3d>> parSets = getParallelSets(planes);
        //first, eliminate any planes that are always overidden
        //by other planes that are facing the same direction
        for (List<Plane3d> list : parSets) {
            List<Plane3d> invalidPlanes = new ArrayList<>();
            for (Plane3d plane : list) {
                // Same-facing z<1 and z<2: a point on z=2 lies outside z<1, so z<2 is dropped and
                // z<1 stays.
                if (!isValidPlane(list, plane)) invalidPlanes.add(plane);
            }
            //if all the planes are invalid, we know the whole hull is empty
            if (invalidPlanes.size() == list.size()) return ACCEPT_NONE;
            //else eliminate them
            for (Plane3d invalidPlane : invalidPlanes) {
                // remove drops only the first equal occurrence.
                newPlanes.remove(invalidPlane);
            }
        }
        //if all othe remaining planes are parallel, we don't have to do anything else
        //as the parallel planes test already did its job
        if (areAllParallel(newPlanes)) {
            return new ConvexHull(newPlanes);
        }
        //else, we have to do more interesting stuff.
        List<Plane3d> tempList = new ArrayList<>();
        for (Plane3d plane1 : newPlanes) {
            for (Plane3d plane2 : newPlanes) {
                // Identity, not equals: two equal but distinct plane objects are still tested
                // against each other.
                if (plane1 == plane2) continue;//skip intersection with ourself
                // plane1 is kept if any of its lines with another plane survives clipping by all
                // the remaining planes.
                boolean isPart = partOfMinHullOutline(newPlanes, plane1, plane2);
                //if we found an intersection,
                //this plane is a part of the minimum convex hull, so keep it
                if (isPart) {
                    tempList.add(plane1);
                    break;
                }
            }
        }
        newPlanes = tempList;
        if (newPlanes.isEmpty()) return ACCEPT_NONE;
        return new ConvexHull(newPlanes.toArray(new Plane3d[newPlanes.size()]));
    }
    private static boolean partOfMinHullOutline(List<Plane3d> planes, Plane3d plane1, Plane3d plane2) {
        Tuple3d[] lineIsect = Inter3D.planePlaneIsect(plane1,plane2,1e-9);
        // Parallel planes share no line.
        if (lineIsect == null) return false;
        double[] clipped = clipToMinHull(planes, (Point3d)lineIsect[0], (Vector3d)lineIsect[1], plane1, plane2);
        return clipped != null;
    }
    //returns a parameter range as an array, or null if the line
    //does not intersect the min hull of the planes
    private static double[] clipToMinHull(List<Plane3d> planes, Point3d l1, Vector3d ldir, Plane3d plane1, Plane3d plane2) {
        // The range starts unbounded in both directions.
        double t1 = -Double.MAX_VALUE;
        double t2 = Double.MAX_VALUE;
        for (Plane3d plane3 : planes) {
            if (plane3 == plane1 || plane3 == plane2) continue;//skip testing against
            //clipping planes, because they're implicitly always a clip plane
            double isect = Inter3D.linePlaneIntersectionT(l1, ldir, plane3, 1e-9);
            // NaN means the line runs parallel to plane3, so the base point decides for the whole
            // line.
            if (Double.isNaN(isect)) {
                //see if the plane eliminates the line
                if (plane3.dot(l1) > 0) {
                    return null;
                } else {
                    //else it has no effect on the range so skip it
                }
            } else if (isect <= t1) {
                //check if the plane is outside the curent t1-t2 line range
                Point3d p = Util3D.linePoint(l1, ldir, t1);
                if (plane3.dot(p) > 0) {
                    return null;
                } else {
                    //else skip this plane
                }
            } else if (isect >= t2) {
                //check if the plane is outside the curent t1-t2 line range
                Point3d p = Util3D.linePoint(l1, ldir, t2);
                if (plane3.dot(p) > 0) {
                    return null;
                } else {
                    //else skip this plane
                }
            } else {
                // A direction along the normal means the line leaves the half-space going forward,
                // so the crossing caps t2. Otherwise it raises t1.
                if (ldir.dot(plane3.getNormal()) >= 0) {
                    //then we're decreasing the line
                    t2 = isect;
                } else {
                    //else we're increasing the line
                    t1 = isect;
                }
                //if the range is no longer a line then we don't hit the min hull
                if (t1 >= t2) return null;
            }
        }
        // Either bound can still be plus or minus Double.MAX_VALUE when no plane limits that side.
        return new double[] { t1, t2 };
    }
    private static boolean areAllParallel(List<Plane3d> list) {
        // An empty list counts as all parallel.
        if (list.isEmpty()) return true;
        Plane3d first = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            if (!first.isParallel(list.get(i),1e-9)) return false;
        }
        return true;
    }
    //if your plane is valid return true,
    //return false if your plane is eclipsed by another plane facing the same direction
    //only use with parallel planes chosen from the "list" parameter!
    private static boolean isValidPlane(List<Plane3d> list, Plane3d plane) {
        for (Plane3d plane2 : list) {
            // Equal planes skip each other, so exact duplicates both stay valid.
            if (plane2.equals(plane)) continue;
            if (plane2.isParallel(plane,1e-9)) {
                //we need to make sure the first plane is facing the same direction.
                //if it is, and it's the same or further away, then the second plane is never needed
                double dot = parallelPlaneDot(plane2, plane);
                if (theUtil.ge0(dot,1e-9)) return false;
            }
        }
        return true;
    }
    private static List<List<Plane3d>> getParallelSets(Plane3d[] list) {
        List<List<Plane3d>> sets = new ArrayList<>();
        for (Plane3d plane : list) {
            List<Plane3d> parset = null;
            for (List<Plane3d> parset1 : sets) {
                // Planes are grouped only by parallelism with each set's first member.
                if (parset1.get(0).isParallel(plane,1e-9)) {
                    parset = parset1;
                    break;
                }
            }
            if (parset == null) {
                parset = new ArrayList<>();
                sets.add(parset);
            }
            parset.add(plane);
        }
        return sets;
    }
    private static boolean isPlaneRedundant(Plane3d[] list, Plane3d plane) {
        int parCount = 0;
        for (Plane3d plane2 : list) {
            boolean par = plane.isParallel(plane2, 1e-9);
            if (par) {
                parCount++;

                //we need to make sure the first plane is facing the same direction.
                //if it is, and it's the same or further away, then the second plane is never needed
                double dot = parallelPlaneDot(plane2, plane);
                // The plane lies strictly beyond a parallel one by more than the tolerance, so it
                // still bounds the result.
                if (theUtil.gt(dot,0,1e-9)) return false;
            }
        }
        // With no parallel plane in the list, the plane is never redundant.
        return parCount > 0;
    }
    private static double parallelPlaneDot(Plane3d plane1, Plane3d plane2) {
        // The sign tells which side of plane1 the plane2 lies on.
        Point3d testPoint = plane2.getPointOnPlane();
        return plane1.dot(testPoint);
    }
    public boolean intersectsLineSeg(Point3d p1, Point3d p2, double tol) {
        if (contains(p1,tol) || contains(p2,tol)) return true;
        Vector3d ldir = Util3D.vector(p1, p2);
        for (Plane3d plane : planes) {
            // t runs from 0 at p1 to 1 at p2, because the direction is built from p1 to p2.
            double t = Inter3D.linePlaneIntersectionT(p1, ldir, plane, 1e-9);
            if (Double.isNaN(t)) continue;
            else if (theUtil.ge0(t, tol) && theUtil.le(t,1,tol)) {
                Point3d p = Util3D.linePoint(p1, ldir, t);
                if (contains(p, tol)) return true;
            }
        }
        return false;
    }
    public boolean intersectsConvexPoly(double tol, Point3d... poly) {
        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly), true);
        // A polygon that yields no plane reports no intersection.
        if (plane == null) return false;
        return intersectsConvexPoly(tol,plane,poly);
    }
    public boolean intersectsConvexPoly(double tol, Plane3d polyPlane, Point3d... poly) {
        //check if any poly point lies inside the hull
        for (Point3d p : poly) {
            if (contains(p,tol)) return true;
        }
        //check if any poly edge crosses a hull plane inside the hull
        for (int i = 0; i < poly.length; i++) {
            Point3d p1 = poly[i];
            // The modulo closes the polygon by joining the last vertex to the first.
            Point3d p2 = poly[(i+1)%poly.length];
            for (Plane3d plane : planes) {
                Point3d isect = Inter3D.lineSegPlaneIntersection(p1, p2, plane,tol);
                if (isect != null && contains(isect,tol)) {
                    return true;
                }
            }
        }
        //check if any hull edge passes through the poly
        for (Tuple3d[] edge : getPlaneEdges()) {
            Point3d p = (Point3d)edge[0];
            Vector3d v = (Vector3d)edge[1];
            Point3d isect = Inter3D.linePolyIntersection(p, v, polyPlane, tol, poly);
            if (isect != null && contains(isect,tol)) {
                return true;
            }
        }
        return false;
    }
    public List<LineSeg> getEdges() {
        Tuple3d[][] edges = getPlaneEdges();
        // ts[i] holds the min and max meeting parameter on line i. It starts inverted so the first
        // meeting sets both.
        double[][] ts = new double[edges.length][2];
        for (double[] t : ts) {
            t[0] = Double.MAX_VALUE;
            t[1] = -Double.MAX_VALUE;
        }
        for (int i = 0; i < edges.length; i++) {
            Tuple3d[] e1 = edges[i];
            Point3d p1 = (Point3d)e1[0];
            Vector3d v1 = (Vector3d)e1[1];
            double[] t1 = ts[i];
            for (int j = i+1; j < edges.length; j++) {
                Tuple3d[] e2 = edges[j];
                Point3d p2 = (Point3d)e2[0];
                Vector3d v2 = (Vector3d)e2[1];
                double[] t2 = ts[j];
                double[] isect = Inter3D.lineLineProximityT(p1, v1, p2, v2, 1e-9);
                // Closest approach counts only when both points coincide within 1e-9, that is,
                // when the lines actually meet.
                if (isect != null && Util3D.linePoint(p1,v1,isect[0]).epsilonEquals(Util3D.linePoint(p2,v2,isect[1]),1e-9)) {
                    if (isect[0] < t1[0]) t1[0] = isect[0];
                    if (isect[0] > t1[1]) t1[1] = isect[0];
                    if (isect[1] < t2[0]) t2[0] = isect[1];
                    if (isect[1] > t2[1]) t2[1] = isect[1];
                }
            }
        }
        List<LineSeg> segs = new ArrayList<>();
        for (int i = 0; i < edges.length; i++) {
            double[] t = ts[i];
            // Fewer than two distinct meeting points give no segment. This includes untouched
            // ranges, which are still MAX and -MAX.
            if (theUtil.ge(t[0],t[1],1e-9)) continue;//skip null lines
            Tuple3d[] e = edges[i];
            Point3d p = (Point3d)e[0];
            Vector3d v = (Vector3d)e[1];
            // Endpoints are the outermost meeting points on the line. They are not tested against
            // the hull's planes.
            LineSeg ls = new LineSeg(Util3D.linePoint(p, v, t[0]), Util3D.linePoint(p, v, t[1]));
            segs.add(ls);
        }
        return segs;
    }
}

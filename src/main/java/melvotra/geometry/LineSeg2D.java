/*
 * Models a straight 2D segment from p1 to p2, traced by a parameter t where 0 gives p1 and 1 gives
 * p2. Point lookup, tangents, closest-point and intersection queries are delegated to Util2D and
 * Inter2D. Subsegments are new objects with new endpoints, but reverse and the setters work on the
 * stored point objects themselves.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public class LineSeg2D extends AParametric2D implements IParametric2D {
    public final Point2d p1;
    public final Point2d p2;

    public LineSeg2D(Point2d p1, Point2d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public double length() {
        return p1.distance(p2);
    }

    @Override
    public boolean isValid(double tol) {
        return !p1.epsilonEquals(p2, tol);
    }

    @Override
    public void setBegin(Point2d p) {
        // Copies into the Point2d held since construction, so whoever passed that point to the
        // constructor, or a reversed segment sharing it, sees the change too.
        p1.set(p);
    }

    @Override
    public void setEnd(Point2d p) {
        p2.set(p);
    }

    @Override
    public boolean epsilonEquals(IParametric2D parm2, double tolerance) {
        if (this == parm2) return true;
        if (!(parm2 instanceof LineSeg2D)) return false;
        final LineSeg2D seg = (LineSeg2D) parm2;
        return p1.epsilonEquals(seg.p1, tolerance) && p2.epsilonEquals(seg.p2, tolerance);
    }

    @Override
    public Point2d get(double t) {
        return Util2D.linePoint(p1, p2, t);
    }

    @Override
    public Vector2d getTangent(double t) {
        // The same vector for every t, since the segment is straight.
        return Util2D.vector(p1, p2);
    }

    @Override
    public double getClosestT(Point2d point) {
        return Inter2D.nearestTOnLineSeg(point, p1, p2);
    }

    @Override
    public List<double[]> getLineIsects(Point2d l1, Vector2d dir, double tol) {
        double[] isect = Inter2D.isectLineLine(p1, Util2D.vector(p1,p2), l1, dir,tol);
        if (isect == null) return Collections.EMPTY_LIST;
        isect[0] = Util.clampTIfValid(isect[0], 0, 1, tol);
        // A NaN from clampTIfValid means no usable hit on this segment, so the result is empty.
        if (Double.isNaN(isect[0])) return Collections.EMPTY_LIST;
        return Arrays.asList(new double[][] {isect});
    }

    @Override
    public List<double[]> getIsects(IParametric2D parm2, double tol) {
        List<double[]> isects = parm2.getLinesegIsects(p1, p2,tol);
        // Reverses each pair so that, as in getLineIsects, this segment's parameter comes first.
        for (double[] isect : isects) {
            double temp = isect[0];
            isect[0] = isect[1];
            isect[1] = temp;
        }
        return isects;
    }

    @Override
    public List<double[][]> getAlignedSegs(IParametric2D parm2, double tol) {
        if (!(parm2 instanceof LineSeg2D)) return Collections.EMPTY_LIST;
        final LineSeg2D ls = (LineSeg2D) parm2;
        double[][] aligned = Inter2D.lineSeglineSegOverlap(p1, p2, ls.p1, ls.p2,tol);
        if (aligned == null) return Collections.EMPTY_LIST;
        ArrayList<double[][]> align = new ArrayList<>(1);
        align.add(aligned);
        return align;
    }

    @Override
    public IParametric2D subsegment(double t1, double t2) {
        // Clamping keeps the piece within the segment; t1 greater than t2, say 0.8 and 0.2, gives
        // a piece running backwards.
        t1 = Util.clampT(t1, 0, 1);
        t2 = Util.clampT(t2, 0, 1);
        return new LineSeg2D(get(t1), get(t2));
    }

    @Override
    public void append(Path2D.Double path) {
        // Only a lineTo is added, so the path must already stand at p1.
        path.lineTo(p2.x, p2.y);
    }

    @Override
    public IParametric2D reverse() {
        // The new segment holds the same two point objects, so later setBegin or setEnd calls on
        // either one change both.
        return new LineSeg2D(p2, p1);
    }
    @Override
    public String toString() {
        return super.toString() + ": " + p1 + " -> " + p2;
    }
}

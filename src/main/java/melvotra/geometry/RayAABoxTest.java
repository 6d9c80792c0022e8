/*
 * Tests whether a ray from p1 along lineDir, optionally cut off at a maximum t, crosses an
 * axis-aligned box, answering INTERSECTS or OUTSIDE.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

public class RayAABoxTest implements ITest<AABox> {
    private final Point3d d_p1;
    private final Vector3d d_lineDir;
    private final double d_maxT;
    private final double d_tol;

    public RayAABoxTest(Point3d p1, Vector3d lineDir, double tol) {
        this(p1, lineDir, Double.POSITIVE_INFINITY, tol);
    }

    public RayAABoxTest(Point3d p1, Vector3d lineDir, double maxT, double tol) {
        d_p1 = p1;
        d_lineDir = lineDir;
        // The limit is widened by tol so that a box touching exactly at maxT still counts.
        d_maxT = maxT + tol;
        d_tol = tol;
    }

    @Override
    public melvotra.geometry.search.Containment test(AABox bb) {
        final double [] isect = Inter3D.lineAABoxIsect(d_p1, d_lineDir, bb.getMin(), bb.getMax(), d_tol);
        // A hit needs the interval's far end not to lie behind p1, within tol, and its near end
        // not to start past the widened maxT.
        if (isect != null && theUtil.ge0(isect[1], d_tol) && (isect[0] <= d_maxT)) {
            return melvotra.geometry.search.Containment.INTERSECTS;
        }
        return melvotra.geometry.search.Containment.OUTSIDE;
    }
}

/*
 * Snapshot of a camera's pose, zoom factor and location, clip distances and an IFrustumRecord
 * supplied by the camera implementation. The constructor copies its vecmath arguments, but the
 * public fields hold mutable points. slerp blends two snapshots at parameter t. equals compares
 * every field exactly, and tolEquals compares them within a tolerance.
 */
package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Point3d loc;
    public final Point3d ref;
    public final Vector3d up;
    public final double zoom;
    public final Point2d zoomLoc;
    public final double near;
    public final double far;
    public final IFrustumRecord frustum;

    public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc,
            double near, double far, IFrustumRecord frustum) {
        // Copies keep later changes to the caller's vectors out of the record.
        this.loc = new Point3d(loc);
        this.ref = new Point3d(ref);
        this.up = new Vector3d(up);
        this.zoom = zoom;
        this.zoomLoc = new Point2d(zoomLoc);
        this.near = near;
        this.far = far;
        // frustum is stored by reference, not copied.
        this.frustum = frustum;
    }

    /**
     * Declaring equals here makes it part of the contract that CameraRecord.equals and tolEquals
     * call on frustum.
     */
    public interface IFrustumRecord {
        @Override
        public abstract boolean equals(Object obj);
        public abstract boolean tolEquals(IFrustumRecord other, double tol);
        public abstract IFrustumRecord slerp(IFrustumRecord ct, double t);
    }

    public CameraRecord slerp(CameraRecord ct, double t) {
        Point3d newLoc, newRef;
        // When both records share a reference point within 1e-9 per coordinate, the eye orbits it:
        // the direction is slerped and the distance lerped separately. For example, eyes 10 units
        // east and 20 units north of the same ref give, at t=0.5, an eye 15 units away at 45
        // degrees.
        if (this.ref.epsilonEquals(ct.ref, 1e-09)) {
            // Both were looking at the same item
            Vector3d vec1 = Util3D.vector(this.loc, this.ref);
            Vector3d vec2 = Util3D.vector(ct.loc, ct.ref);
            double dist1 = vec1.length();
            double dist2 = vec2.length();
            newRef = ct.ref;
            Vector3d vect = Util3D.slerp(vec1, vec2, t);
            vect.normalize();
            vect.scale(theUtil.lerp(dist1, dist2, t));
            newLoc = Util3D.sub(newRef, vect);  // subtract vect from ref
        } else {
            // translate points directly
            newLoc = Util3D.lerp(this.loc, ct.loc, t);
            newRef = Util3D.lerp(this.ref, ct.ref, t);
        }
        Vector3d newUp = Util3D.slerp(this.up, ct.up, t);

        // make sure we generate a true orthonormal basis
        Vector3d newView = Util3D.vectorN(newLoc, newRef);
        Vector3d right = Util3D.cross(newView, newUp);
        newUp = Util3D.cross(right, newView);
        newUp.normalize();

        // Zoom, zoom location, near and far are lerped linearly, and frustum blending is delegated
        // to the implementation.
        return new CameraRecord(newLoc, newRef, newUp,
                theUtil.lerp(this.zoom, ct.zoom, t),
                Util2D.lerp(this.zoomLoc, ct.zoomLoc, t),
                theUtil.lerp(this.near, ct.near, t),
                theUtil.lerp(this.far, ct.far, t),
                this.frustum.slerp(ct.frustum, t));
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        // Every field is compared exactly, including doubles with ==.
        if (obj == this) { return true; }
        if (!(obj instanceof CameraRecord)) { return false; }
        final CameraRecord cc = (CameraRecord) obj;
        return this.zoom == cc.zoom && this.near == cc.near && this.far == cc.far
                && this.frustum.equals(cc.frustum)
                && this.zoomLoc.equals(cc.zoomLoc) && this.loc.equals(cc.loc)
                && this.ref.equals(cc.ref) && this.up.equals(cc.up);
    }

    /**
     * Same fields as equals, each compared within tol; epsilonEquals applies tol to each
     * coordinate.
     */
    public boolean tolEquals(CameraRecord cc, double tol) {
        return theUtil.eq(this.zoom, cc.zoom, tol) && theUtil.eq(this.near, cc.near, tol)
                && theUtil.eq(this.far, cc.far, tol)
                && this.frustum.tolEquals(cc.frustum, tol)
                && this.zoomLoc.epsilonEquals(cc.zoomLoc, tol) && this.loc.epsilonEquals(cc.loc, tol)
                && this.ref.epsilonEquals(cc.ref, tol) && this.up.epsilonEquals(cc.up, tol);
    }
}

/*
 * Abstract camera whose state (eye position, reference point, up vector, zoom, clip distances and
 * an optional custom transform) lives on the native side. Almost every method packs its arguments
 * into an exec call keyed by a Methods constant and decodes the reply through NativeManager. The
 * helpers orbit, rotate, translateWorld, translateEye and resetRotation each read the pose once
 * with getPositionInfo, do the vector math in Java and write it back once with setPositionInfo.
 * The position, reference, up and zoom setters call markDirty, which notifies observers registered
 * through addObserver; setClip, setCustomTransform and fitClipping do not. Subclasses supply the
 * projection-specific parts and capture, while apply replays a CameraRecord through the setters.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Observer;
import java.util.function.Function;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.ObservableMediator;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public abstract class Camera extends ANativeObject {

    private static final long serialVersionUID = 8596915943524309601L;

    /**
     * Selectors for vecToPointAlongLocalAxis; any other value reaches the assert in its default
     * branch.
     */
    public static final int LOCALAXIS_FORWARD = 0;
    public static final int LOCALAXIS_RIGHT = 1;
    public static final int LOCALAXIS_UP = 2;

    protected abstract double calcScreenZValue(double distFromCamera);
    protected abstract Point3d constrainPointToView(Point3d pointW, Point3d screenXY);

    public abstract Vector3d getViewVector(Point3d screenPtInView);
    public abstract Function<Point3d, Vector3d> getViewVectorFunction();

    public abstract double getSubjectSize(); // Estimation of the size of the subject

    /**
     * Holds the three vectors that define the pose. The constructor stores the references it is
     * given, and the helpers below edit these points in place before sending the whole object
     * back.
     */
    public static class Position {
        public final Point3d pos;
        public final Point3d ref;
        public final Vector3d up;
        public Position(Point3d loc, Point3d ref, Vector3d up) { this.pos = loc; this.ref = ref; this.up = up; }
    }

    static {
        nb3dUtil.registerTypes();

        // Position goes over the wire as pos, ref, up in that order, and readPosition must read
        // the same order, so the writer and reader have to change together.
        NativeManager.registerWriter(Position.class, (m, v) -> {
            nb3dUtil.write(m, v.pos);
            nb3dUtil.write(m, v.ref);
            nb3dUtil.write(m, v.up);
        });
        NativeManager.registerReader(Position.class, Camera::readPosition);
    }

    private static Position readPosition(INativeStream m) {
        // Java evaluates constructor arguments left to right, so the three reads consume the
        // stream in the order pos, ref, up.
        return new Position(nb3dUtil.readP3d(m), nb3dUtil.readP3d(m), nb3dUtil.readV3d(m));
    }

    /**
     * Each constant selects the native operation for an exec call. Some constants serve several
     * Java overloads: setPosition, setReference and setUp are sent either with one vecmath object
     * or with three doubles.
     */
    private enum Methods {
        setPositionInfo, getPositionInfo, setPosition, setReference, setUp, setCustomTransform,
        getCustomTransform, worldToView, viewToWorld, worldToScreen, screenToWorld, viewToScreen,
        screenToView, worldToCamera, screenToCamera, reset, getMatrix, setCopyCam, setClip,
        getClip, zoom, zoomAboutPoint, setZoom, getZoom, fitClipping
    }

    /**
     * Per-instance observer list that markDirty notifies.
     */
    private final ObservableMediator d_observable = new ObservableMediator();

    public static final int MAT_TRANSFORM = 0;
    public static final int MAT_INV_TRANSFORM = 1;
    public static final int MAT_VIEW = 2;
    public static final int MAT_INV_VIEW = 3;
    public static final int MAT_PROJECTION = 4;
    public static final int MAT_INV_PROJECTION = 5;
    public static final int MAT_WORLD_TO_SCREEN = 6;
    public static final int MAT_SCREEN_TO_WORLD = 7;

    /**
     * Coordinate-system ids. getTransform forwards its from and to ints unchanged to the native
     * getMatrix call.
     */
    public static final int CS_SCREEN = 0;
    public static final int CS_PROJECTION = 1;
    public static final int CS_EYE = 2;
    public static final int CS_WORLD = 3;
    public static final int CS_MODEL = 4;

    protected Camera() {}
    /**
     * Each setter below is its own native call. The first three also fire markDirty, although no
     * observer can be registered yet while the constructor runs.
     */
    public Camera(Point3d pos, Point3d ref, Vector3d up, double near, double far) {
        this.setPosition(pos);
        this.setReference(ref);
        this.setUpVector(up);
        this.setClip(near, far);
    }
    /**
     * Binds this object to an existing native object, identified by the key and pointer passed to
     * ANativeObject.
     */
    protected Camera(Integer key, long cptr) { super(key, cptr); }

    public Class resolveNativeClass() { return Camera.class; }
    /**
     * Used for calls where no reply is read.
     */
    private void exec(Methods method, Object... args) { Native.manager.execMethod(Camera.class, this, method, args); }
    /**
     * Used for calls whose reply NativeManager decodes as a single value of retType.
     */
    private <T> T exec(Methods method, Class<T> retType, Object... args) { return Native.manager.execGet(Camera.class, this, method, retType, args); }
    /**
     * Used for compound replies: the lambda reads whatever the native side wrote back, such as a
     * Position or a flagged matrix.
     */
    private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) { return Native.manager.exec(Camera.class, this, method, get, args); }

    public void setCustomTransform(Matrix4d xform) {
        // The wire format starts with a flag. A lone false clears the transform. True is followed
        // by the matrix and its inverse, which is computed here so the native side receives both;
        // a singular matrix is sent with the identity as its inverse.
        Object[] args = xform == null ? new Object[] { false } : new Object[] { true, xform, invert(xform) };
        exec(Methods.setCustomTransform, args);
    }

    private static Matrix4d invert(Matrix4d xform) {
        // invertNoThrow's empty result is replaced by IDENTITY4d, so this method never throws and
        // never returns null.
        return Util3D.invertNoThrow(xform).orElse(GeomConstants.IDENTITY4d);
    }

    public Matrix4d getCustomTransform() {
        // Mirrors the setter's format: a false flag gives null, meaning no custom transform is
        // set.
        return exec(Methods.getCustomTransform, m -> m.readBoolean() ? nb3dUtil.readMatrix(m) : null); }

    public Matrix4d getInverseCustomTransform() {
        Matrix4d xform = getCustomTransform();
        // The inverse is recomputed in Java from the fetched matrix, with the same fallback to the
        // identity for a singular matrix.
        return xform == null ? null : invert(xform);
    }

    protected AABox toView(AABox bb) {
        Matrix4d xform = getCustomTransform();
        if (xform == null) {
            return bb;
        } else {
            // The box is copied first so the caller's box is not transformed in place. When no
            // transform is set, the caller's own instance is returned.
            bb = new AABox(bb);
            bb.transformEq(xform);
            return bb;
        }
    }

    protected Vector3d toView(Vector3d v) {
        Matrix4d xform = getCustomTransform();
        // As with the box, the argument itself is returned, not a copy, when no custom transform
        // is set.
        return xform != null ? Util3D.xform(xform, v) : v;
    }

    protected Point3d toView(Point3d p) {
        Matrix4d xform = getCustomTransform();
        return xform != null ? Util3D.xform(xform, p) : p;
    }

    public void setCopyCam(Camera cam) { exec(Methods.setCopyCam, cam); }

    public abstract Camera createCopyCam();

    public void addObserver(Observer ob) { d_observable.addObserver(ob); }
    public void removeObserver(Observer ob) { d_observable.deleteObserver(ob); }

    /**
     * Keeps the eye where it is but discards orientation: up becomes +Z and the reference sits one
     * unit along +Y from the eye. For example, an eye at (5,2,1) gets ref (5,3,1) and up (0,0,1).
     */
    public void resetRotation() {
        final Position p = getPositionInfo();
        // The eye is copied before pos is zeroed, because both ref and pos are rebuilt from it
        // below.
        Point3d originalPos = new Point3d(p.pos);
        p.up.set(0., 0., 1.);
        p.ref.set(0., 1., 0.);
        p.pos.set(0., 0., 0.);
        p.ref.add(originalPos);
        p.pos.add(originalPos);
        setPositionInfo(p);
    }

    /**
     * One native round trip returns pos, ref and up together. The single-field getters below each
     * repeat this whole call.
     */
    public Camera.Position getPositionInfo() { return exec(Methods.getPositionInfo, Camera::readPosition); }

    // NOTE! sets markDirty
    public void setPositionInfo(Camera.Position pos) {
        exec(Methods.setPositionInfo, pos);
        markDirty();
    }

    public AABox ensureValidForReset(AABox bb, double maxVal) {
        return bb.ensureValidSize(maxVal, maxVal);
    }

    public void reset(AABox bb, int screenWidth, int screenHeight) {
        // The default view looks down -Z with +Y up.
        reset(new Vector3d(0., 0., -1.), new Vector3d(0., 1., 0.), bb, screenWidth, screenHeight);
    }

    public void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight) {
        reset(viewDir, upDir, bb, screenWidth, screenHeight, false);
    }

    public void reset(Vector3d viewDir, Vector3d upDir, AABox bb) {
        reset(viewDir, upDir, bb, 0, 0, true);
    }

    /**
     * In this class the only effect is setZoom to 1.0 about (0,0), which also fires markDirty.
     */
    protected void reset(Vector3d viewDir, Vector3d upDir, AABox bb, int screenWidth, int screenHeight, boolean resetForRotation) {
        this.setZoom(new Point2d(0., 0.), 1.0);
    }

    public void fillView(AABox bb) { fillView(bb, 0, 0, true); }
    public void fillView(AABox bb, int screenWidth, int screenHeight) {
        fillView(bb, screenWidth, screenHeight, false);
    }

    protected void fillView(AABox bb, int screenWidth, int screenHeight, boolean fillForRotation) {
        // Keeps the current orientation: the present view and up directions, normalized, are
        // passed into reset so that only the fit to bb changes.
        Vector3d viewDir = getViewVector();
        Vector3d up = getUpVector();
        this.reset(Util3D.normalize(viewDir), Util3D.normalize(up), bb, screenWidth, screenHeight, fillForRotation);
    }

    /**** orbit camera around reference point (origin) in screen coordinates ***/
    public void orbit(double deg, double ax, double ay, double az) {
        // Builds the camera frame from one pose read: localZ points from ref to eye, and localX is
        // up x localZ. up is used as localY without being made orthogonal to localZ.
        Vector3d localX = new Vector3d();
        Vector3d localY = new Vector3d();
        Vector3d localZ = new Vector3d();

        Position p = getPositionInfo();

        // basis vectors, normalize to unit length
        localZ.sub(p.pos, p.ref);
        localY.set(p.up);
        localX.cross(localY, localZ);
        localX.normalize();
        localY.normalize();
        localZ.normalize();

        // scaled version of basis vector per rotation axis, ax=x-axis ay=y-axis az=z-axis
        localX.scale(ax);
        localY.scale(ay);
        localZ.scale(az);

        // new axis of rotation for orbit
        Vector3d newAxis = new Vector3d(localX);
        // The axis is the weighted sum ax*X + ay*Y + az*Z in the camera frame; for example (0,1,0)
        // orbits about the up direction.
        newAxis.add(localY);
        newAxis.add(localZ);

        // convert degrees to radians
        final double PI = 3.14159265358979323846;
        double angle = deg * PI / 180.0;

        // Matrix3d.set(AxisAngle4d) normalizes the axis, so the weights need not form a unit
        // vector. An all-zero axis yields the identity and leaves the camera where it is.
        AxisAngle4d axisAngle = new AxisAngle4d(newAxis, angle);
        Matrix3d rot = new Matrix3d();
        rot.set(axisAngle);

        Vector3d pos = new Vector3d();
        // Only the eye-minus-ref offset is rotated, so ref stays fixed and the distance to it is
        // preserved.
        pos.sub(p.pos, p.ref);        // get vector from originPointWS to cameraPos

        // rotate camera around newAxis angle times
        rot.transform(pos);           // rotating point around newAxis

        // new position = originPointWS + pos;
        p.pos.add(p.ref,pos);
        // up turns with the same matrix so it stays consistent with the new view direction.
        rot.transform(p.up);          // rotate up vector as well
        setPositionInfo(p);
    }

    public void orbit(double deg, Vector3d axis) { orbit(deg,axis.x,axis.y,axis.z); }


    ////////////////////////////////////////////////////////////
    // rotates camera around a vector centered at cameraPos, NOT winReferencePointWS
    public void rotate(double deg, Vector3d rotVec) {
        // convert degrees to radians
        final double PI = 3.14159265358979323846;
        double angle = deg * PI / 180.0;

        // rotVec is a world-space axis, unlike orbit's weights, which are taken in the camera
        // frame.
        AxisAngle4d axisAngle = new AxisAngle4d(rotVec, angle);
        Matrix3d rot = new Matrix3d();
        rot.set(axisAngle);

        // make reference position/vector position at origin
        Position p = getPositionInfo();
        // Here the eye stays fixed and the ref-minus-eye vector turns, so the camera pans in place
        // and the view length is unchanged.
        Vector3d view = new Vector3d();
        view.sub(p.ref, p.pos);       // get vector from cameraPos to originPointWS

        rot.transform(view);          // rotating origin around new axis
        p.ref.add(p.pos,view);        // new originTo = cameraPos + newOriginTo;

        rot.transform(p.up);          // rotate up vector
        setPositionInfo(p);
    }
    public void rotate(double deg, double ax, double ay, double az) { rotate(deg, new Vector3d(ax, ay, az)); }

    /////////////////////////////////////////////
    public void translateWorld(Vector3d offset, boolean offsetRef) {
        // World-space offset. With offsetRef false only the eye moves, so the view also turns
        // toward the unchanged reference.
        Position p = getPositionInfo();
        p.pos.add(offset);
        if (offsetRef) {
            p.ref.add(offset);
        }
        setPositionInfo(p);
    }
    // translate camera along the world coordinate axes (x,y,z)
    public void translateWorld(double ox, double oy, double oz, boolean offsetRef) {
        translateWorld(new Vector3d(ox, oy, oz), offsetRef);
    }


    ////////////////////////////////////////////////////////////////
    // local coordinate system translation applied to loc; the camera itself is not moved
    public void translateEye(Point3d loc, Vector3d offset) {
        // Maps offset from the camera frame to world space and adds it to loc; the camera's state
        // is only read. Because localZ runs from ref to eye, positive z backs away from the
        // reference: with eye (0,0,10), ref at the origin and offset (0,0,2), loc moves by
        // (0,0,2).
        Vector3d localX = new Vector3d();
        Vector3d localY = new Vector3d();
        Vector3d localZ = new Vector3d();

        Position p = getPositionInfo();
        // basis vectors, normalize to unit length
        localZ.sub(p.pos, p.ref);
        localY.set(p.up);
        localX.cross(localY, localZ);
        localX.normalize();
        localY.normalize();
        localZ.normalize();

        // scaled version of basis vector per rotation axis, ax=x-axis ay=y-axis az=z-axis
        localX.scale(offset.x);
        localY.scale(offset.y);
        localZ.scale(offset.z);

        Vector3d newOffset = new Vector3d(0., 0., 0.);
        newOffset.add(localX);
        newOffset.add(localY);
        newOffset.add(localZ);

        // loc belongs to the caller and is changed in place.
        loc.add(newOffset);
    }

    /**
     * Same frame mapping as above, applied to the camera itself. offsetRef true moves ref as well,
     * keeping the orientation; false turns the view toward the old ref.
     */
    public void translateEye(Vector3d offset, boolean offsetRef) {
        Vector3d localX = new Vector3d();
        Vector3d localY = new Vector3d();
        Vector3d localZ = new Vector3d();

        Position p = getPositionInfo();
        // basis vectors, normalize to unit length
        localZ.sub(p.pos, p.ref);
        localY.set(p.up);
        localX.cross(localY, localZ);
        localX.normalize();
        localY.normalize();
        localZ.normalize();

        // scaled version of basis vector per rotation axis, ax=x-axis ay=y-axis az=z-axis
        localX.scale(offset.x);
        localY.scale(offset.y);
        localZ.scale(offset.z);

        Vector3d newOffset = new Vector3d(0., 0., 0.);
        newOffset.add(localX);
        newOffset.add(localY);
        newOffset.add(localZ);

        p.pos.add(newOffset);
        if (offsetRef) { p.ref.add(newOffset); }
        setPositionInfo(p);
    }

    public void translateEye(double x, double y, double z, boolean offsetRef) {
        Vector3d tmp = new Vector3d(x,y,z);
        translateEye(tmp, offsetRef);
    }
    ////////////////////////////////////////////////////////////////

    public void zoomAboutPoint(double factor, Point2d locCamera) {
        exec(Methods.zoomAboutPoint, factor, locCamera);
        markDirty();
    }

    public void zoom(double factor, Point2d zoomCenterCam) {
        exec(Methods.zoom, factor, zoomCenterCam);
        markDirty();
    }

    public void setZoom(Point2d locCamera, double amount) {
        // On the wire the amount comes before the location, the reverse of the Java parameter
        // order.
        exec(Methods.setZoom, amount, locCamera);
        markDirty();
    }

    protected Pair<Double, Point2d> getFullZoom() {
        // The reply is the zoom factor followed by a 2D location.
        return exec(Methods.getZoom, m -> {
            double z = Native.manager.readDouble();
            Point2d loc = nb3dUtil.readP2d(m);
            return new Pair<>(z, loc);
        });
    }

    /**
     * Each public getter fetches the whole pair again, so reading both the factor and the location
     * costs two round trips.
     */
    public double getZoom() { return getFullZoom().v1; }
    public Point2d getZoomLoc() { return getFullZoom().v2; }

    public void setPosition(Point3d pos) {
        exec(Methods.setPosition, pos);
        markDirty();
    }

    /**
     * Sent as three doubles under the same native method as the Point3d form.
     */
    public void setPosition(double x, double y, double z) {
        exec(Methods.setPosition, x, y, z);
        markDirty();
    }

    /**
     * Returns one field of a full pose fetch, as do getReference and getUpVector.
     */
    public Point3d getPosition() { return getPositionInfo().pos; }

    public void setReference(Point3d ref) {
        exec(Methods.setReference, ref);
        markDirty();
    }

    public void setReference(double x, double y, double z) {
        exec(Methods.setReference, x, y, z);
        markDirty();
    }

    public Point3d getReference() { return getPositionInfo().ref; }

    public void setUpVector(Vector3d up) {
        exec(Methods.setUp, up);
        markDirty();
    }
    public void setUpVector(double x, double y, double z) {
        exec(Methods.setUp, x, y, z);
        markDirty();
    }
    public Vector3d getUpVector() { return getPositionInfo().up; }

    /**
     * Unlike the pose and zoom setters, a clip change does not call markDirty, so observers are
     * not notified.
     */
    public void setClip(double near, double far) {
        exec(Methods.setClip, near, far);
    }

    public double[] getClip() {
        // The reply is exactly two doubles, near then far, which getNearClip and getFarClip index
        // as 0 and 1.
        return exec(Methods.getClip, m -> m.readDoubles(2));
    }

    public double getNearClip() { return getClip()[0]; }

    public double getFarClip() { return getClip()[1]; }

    public void fitClipping(AABox box) { fitClipping(box, 0.005); }

    public void fitClipping(AABox box, double tol) {
        // The box travels as six doubles, min corner then max corner, followed by tol.
        exec(Methods.fitClipping, box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ(), tol);
    }


    /**
     * Not normalized: its length is the eye-to-reference distance, which getDistance returns.
     */
    public Vector3d getViewVector() {
        Position p = getPositionInfo();
        Vector3d view = new Vector3d();
        view.sub(p.ref, p.pos);
        return view;
    }

    /**
     * forward x up. For example, forward (0,0,-1) and up (0,1,0) give right (1,0,0). The result is
     * not normalized; its length is |forward|·|up|·sin of the angle between them.
     */
    public Vector3d getRightVector() {
        Vector3d up = getUpVector();
        Vector3d forward = getViewVector();
        Vector3d right = new Vector3d();
        right.cross(forward, up);
        return right;
    }

    public double getDistance() { return getViewVector().length(); }

    /**
     * Plane through the eye with the unit view direction as its normal. d = -n·eye, so n·p + d is
     * zero at the eye. With the eye at (0,0,10) looking at the origin, n=(0,0,-1) and d=10.
     */
    public Plane3d getViewPlane() {
        Vector3d view = getViewVector();
        view.normalize();
        Point3d position = getPosition();
        double d = -position.x * view.x - position.y * view.y - position.z * view.z;
        return new Plane3d(view.x, view.y, view.z, d);
    }

    /**
     * Same normal as the view plane, but through the reference point.
     */
    public Plane3d getRefPlane() {
        Vector3d view = getViewVector();
        view.normalize();
        Point3d ref = getReference();
        return new Plane3d(view, ref);
    }

    /**
     * Given a world point, returns the vector from the camera to that point, projected along the
     * given camera local axis (LOCALAXIS_FORWARD, LOCALAXIS_RIGHT, LOCALAXIS_UP).
     *
     * @param point      - world point
     * @param localAxis  - camera local coordinate axis
     * @return           - vector from camera to point, only along local axis
     */
    public Vector3d vecToPointAlongLocalAxis(Point3d point, int localAxis) {
        Vector3d axis = new Vector3d();
        // With assertions disabled, an unknown localAxis leaves axis at zero and the result is the
        // zero vector.
        switch (localAxis) {
            case LOCALAXIS_FORWARD:
                axis.normalize(getViewVector());
                break;
            case LOCALAXIS_RIGHT:
                axis.normalize(getRightVector());
                break;
            case LOCALAXIS_UP:
                axis.normalize(getUpVector());
                break;
            default:
                assert (false);
                break;
        }
        // Holds point minus eye, the vector from the camera to the point.
        Vector3d pointToCam = new Vector3d();
        pointToCam.sub(point, getPosition());
        // Signed scalar projection, so points behind the axis give a vector pointing the opposite
        // way. With the eye at the origin, forward (0,0,-1) and point (3,0,-5), the length is 5
        // and the result is (0,0,-5).
        double length = pointToCam.dot(axis);
        axis.scale(length);
        return axis;
    }

    /**
     * Gets the local-to-world transforms of a LHR camera coordinate system.
     * @return Matrix3d
     */
    public Matrix3d getLocalTransformLHR() {

        // The rows are right, up and forward, each normalized, so the matrix times a world vector
        // gives its components along those axes. up is not re-orthogonalized against forward. Each
        // getter here makes its own pose fetch.
        Vector3d up = getUpVector();
        up.normalize();

        Vector3d right = getRightVector();
        right.normalize();

        Vector3d forward = getViewVector();
        forward.normalize();

        return new Matrix3d(right.x, right.y, right.z, up.x, up.y, up.z, forward.x, forward.y, forward.z);

    }

    /**
     * Gets the local-to-world transforms of a RHR camera coordinate system.
     * @return Matrix3d
     */
    public Matrix3d getLocalTransformRHR() {
        // Negating the third row turns forward into backward, so local z points from the reference
        // toward the eye, giving a right-handed frame.
        Matrix3d mat = getLocalTransformLHR();
        mat.m20 = -mat.m20;
        mat.m21 = -mat.m21;
        mat.m22 = -mat.m22;
        return mat;
    }

    /**
     * Called when camera position or other is changed (typically placed in setXXX() methods).
     */
    protected void markDirty() {
        // Raises the changed flag, then notifies every observer added through addObserver.
        d_observable.setChanged();
        d_observable.notifyObservers();

    }

    protected Point3d worldToLocal(Point3d world) {
        // Applies only the rotation; the eye is not subtracted, so the result is relative to the
        // world origin rather than to the camera.
        Matrix3d mat = getLocalTransformRHR();
        Point3d local = new Point3d(world);
        mat.transform(local);
        return local;
    }

    /**
     * Lifts the point to homogeneous w=1, transforms it natively, then converts back with
     * theUtil.p4dTo3d.
     */
    protected Point3d worldToView(Point3d world) {
        Point4d result = worldToView(new Point4d(world.x, world.y, world.z, 1.));
        return theUtil.p4dTo3d(result);
    }

    /**
     * Transform a point into view coordinate system.
     * @param world - Point4d world coordinate system
     * @return Point4d view coordinate system
     */
    protected Point4d worldToView(Point4d world) {
        // The point is sent as four separate doubles.
        return exec(Methods.worldToView, nb3dUtil::readP4d, world.x, world.y, world.z, world.w);
    }

    /**
     * Transform a point into world coordinate system.
     * @param view - Point3d view coordinate system
     * @return Point3d world coordinate system
     */
    protected Point3d viewToWorld(Point3d view) {
        Point4d result = viewToWorld(new Point4d(view.x, view.y, view.z, 1.));
        return theUtil.p4dTo3d(result);
    }

    /**
     * Transform a point into world coordinate system.
     * @param view - Point4d view coordinate system
     * @return Point4d world coordinate system
     */
    protected Point4d viewToWorld(Point4d view) {
        // The point is sent as one Point4d, unlike worldToView above.
        return exec(Methods.viewToWorld, nb3dUtil::readP4d, view);
    }

    protected Point3d worldToScreen(Point3d worldCoordW) { return worldToScreen(new Point4d(worldCoordW.x, worldCoordW.y, worldCoordW.z, 1.)); }

    /**
     * Given a point in world space, project onto screen.
     */
    protected Point3d worldToScreen(Point4d worldCoordW) {
        return exec(Methods.worldToScreen, nb3dUtil::readP3d, worldCoordW);
    }


    ////////////////////////////////////////////////////////////////
    // convert display coordinates into world coordinates
    protected Point3d screenToWorld(Point3d screenCoords) {
        return exec(Methods.screenToWorld, nb3dUtil::readP3d, screenCoords);
    }


    ////////////////////////////////////////////////////////////////
    // compute world size at same depth as refWorld
    protected double screenToWorld(double lengthScreen, Point3d refWorld) {
        // The screen z of the reference point becomes the depth used by the two-point measurement
        // below.
        Point3d displayPos = worldToScreen(refWorld); // obtain display bounds
        return screenToWorld(lengthScreen, displayPos.z);
    }

    ////////////////////////////////////////////////////////////////
    // compute size of display coordinate at distFromCamera
    protected double screenToWorld(double lengthDisplay, double distFromCamera) {
        // Maps two screen points lengthDisplay apart in x at the same z back to world space; their
        // distance is the world length of that span. For example, 10 screen units at a depth where
        // one unit spans 0.5 world units gives 5.
        Point3d refWorld = screenToWorld(new Point3d(lengthDisplay,0.,distFromCamera));
        Point3d originWorld = screenToWorld(new Point3d(0.,0.,distFromCamera));
        return refWorld.distance(originWorld);
    }

    protected Point3d viewToScreen(Point4d view) {
        return exec(Methods.viewToScreen, nb3dUtil::readP3d, view);
    }

    protected Point3d viewToScreen(Point3d view) {
        return viewToScreen(new Point4d(view.x, view.y, view.z, 1.));
    }

    protected Point3d screenToView(Point3d screen) {
        return exec(Methods.screenToView, nb3dUtil::readP3d, screen);
    }


    ////////////////////////////////////////////////////////////////
    // compute the view-space length of a screen length
    protected double screenToView(double lengthScreen) {
        // Same two-point measurement, taken at screen z 0 and mapped into view space.
        Point3d refView = screenToView(new Point3d(lengthScreen,0.,0.));
        Point3d originView = screenToView(new Point3d(0.,0.,0.));
        return refView.distance(originView);
    }

    protected Point3d worldToCamera(Point3d world) {
        Point4d result = worldToCamera(new Point4d(world.x, world.y, world.z, 1.));
        return theUtil.p4dTo3d(result);
    }

    protected Point4d worldToCamera(Point4d worldCoord) {
        return exec(Methods.worldToCamera, nb3dUtil::readP4d, worldCoord);
    }

    protected Point3d screenToCamera(Point3d screen) {
        return exec(Methods.screenToCamera, nb3dUtil::readP3d, screen);
    }

    /**
     * The reply is one 4x4 matrix for the requested pair of coordinate systems.
     */
    public Matrix4d getTransform(int from, int to) {
        return exec(Methods.getMatrix, nb3dUtil::readMatrix, from, to);
    }

    public abstract CameraRecord capture();

    /**
     * Replays a record one setter at a time, so observers are notified four times: position,
     * reference, up and zoom. setClip comes last and does not notify.
     */
    public void apply(CameraRecord cc) {
        this.setPosition(cc.loc);
        this.setReference(cc.ref);
        this.setUpVector(cc.up);
        this.setZoom(cc.zoomLoc, cc.zoom);
        this.setClip(cc.near, cc.far);
    }

}

/*
 * Perspective camera whose field of view, in radians, is held on the native side. d_resetFovRad
 * keeps the last value given to setFOV, and reset restores it before placing the eye. Depth is
 * nonlinear here, and the view vector depends on the point, measured from the eye. capture and
 * apply carry the field of view through a FrustumRecord.
 */
package melvotra.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.theUtil;

public class PerspectiveCamera extends Camera {
	private static final long serialVersionUID=-4132473905755751210L;

	private enum Methods {setFOV,getFOV}

	private static final double s_maxFOVRad=Math.PI*0.95;
	private static final double s_minFarClip=10000.0f;
	private static final double s_maxNearClip=0.1;

	private double d_resetFovRad;

	private PerspectiveCamera() { }
	public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double fovDeg) {
		super(pos,ref,up,near,far);
		d_resetFovRad=Math.toRadians(fovDeg);
		setFOV(d_resetFovRad);
	}
	
	/**
	 * For querying the Java-side of a native object to find the objects created
	 * by it.
	 *
	 * @param key
	 * @param cptr
	 */
	protected PerspectiveCamera(Integer key,long cptr) {
		super(key,cptr);
	}

	@Override
	public Class resolveNativeClass() {
		return PerspectiveCamera.class;
	}

	@Override
	public Camera createCopyCam() {
		PerspectiveCamera cam=new PerspectiveCamera();
		cam.setCopyCam(this);
		return cam;
	}

	public void setFOV(double fov) {
		d_resetFovRad=fov;
		Native.manager.execMethod(PerspectiveCamera.class, this, Methods.setFOV,new Object[]{fov});
	}

	public double getFOV() {
		return Native.manager.exec(PerspectiveCamera.class, this, Methods.getFOV,ABufferedNativeStream::readDouble,new Object[]{});
	}

	protected double getMinZoom() {
		return 0.25;
	}

	@Override
	protected Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation) {
		// The point is matched to the reference's view-space depth and then turned back into world
		// coordinates, so it keeps its direction on screen.
		Point3d refLocV=worldToView(refPoint);
		Point3d desiredLocV=worldToView(desiredLocation);
		desiredLocV.z=refLocV.z;
		return viewToWorld(desiredLocV);
	}
	@Override
	protected double calcScreenZValue(double distFromCamera) {
		// Depth is hyperbolic in distance, so most of the [0,1] range lies near the near plane.
		// Example: near 1 and far 11 give view z 1.2 - 2.2/d. Distance 1 maps to 0, distance 2 to
		// 0.55, and distance 11 to 1.
		double invfmn=1.0/(getFarClip()-getNearClip());
		double slope=-(getFarClip()+getNearClip())*invfmn;
		double offset=-2*getNearClip()*getFarClip()*invfmn;

		double viewZ=(-slope-offset/-distFromCamera);
		return viewZ*0.5+0.5;
	}

	@Override
	public AABox ensureValidForReset(AABox bb,double maxVal) {
		return bb.ensureValidSize(maxVal, 1e-6);
	}

	@Override
	public double getSubjectSize() {
		// The angle times the distance gives an arc length that roughly matches the visible extent
		// at the subject.
		return getFOV()*getDistance();
	}

	@Override
	protected void reset(Vector3d viewDir,Vector3d upDir,AABox bb, int screenWidth, int screenHeight, boolean resetForRotation) {
		super.reset(viewDir,upDir,bb,screenWidth, screenHeight, resetForRotation);

		// Only checked when assertions are on: the view and up directions must be perpendicular
		// within 1e-4 radians.
		assert Math.abs(viewDir.angle(upDir)-Math.PI/2.0)<=0.0001;

		setFOV(d_resetFovRad);

		// calculate the good distance from the object on the perspective camera
		double size=bb.getMin().distance(bb.getMax());
		double halfSize=size*0.5;
		Point3d center=new Point3d(); center.add(bb.getMin(),bb.getMax());center.scale(0.5);
		// At this distance, the sphere around the box's diagonal touches the cone of the field of
		// view, which is read back after it is set. Example: a diagonal of 10 and a field of view
		// of 90 degrees give 5/sin(45°), about 7.07.
		double dist=halfSize/Math.sin(getFOV()*0.5);

		Vector3d eyeOffset=new Vector3d(viewDir);
		eyeOffset.normalize();
		eyeOffset.scale(dist);
		Point3d eye=new Point3d();
		eye.sub(center,eyeOffset);

		setPosition(eye);
		setReference(center);
		setUpVector(upDir);
		fitClipping(bb);
		
		markDirty();
	}

	@Override
	public Vector3d getViewVector(Point3d reference) {
		// The vector runs from the eye to the reference and is not normalized, so its length is
		// their distance.
		Vector3d view=new Vector3d();
		view.sub(reference, getPosition());
		return view;
	}

	@Override
	public Function<Point3d,Vector3d> getViewVectorFunction() {
		// The position is captured once, so later moves of the camera are not seen by the returned
		// function.
		Point3d pos=getPosition();
		return p->Util3D.vector(pos, p);
	}
	
	@Override
	public CameraRecord capture() {
		return new CameraRecord(getPosition(), getReference(), getUpVector(), getZoom(), getZoomLoc(), getNearClip(), getFarClip(), new FrustumRecord(getFOV()));
	}
	
	@Override
	public void apply(CameraRecord cc) {
		super.apply(cc);
		if (cc.frustum instanceof PerspectiveCamera.FrustumRecord)
			setFOV(((FrustumRecord)cc.frustum).fov);
	}
	
	/**
	 * Frustum state for this camera. Equality is exact or within a tolerance, and slerp
	 * interpolates the field of view linearly; a record of another type is returned unchanged.
	 */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord, Serializable {
		private static final long serialVersionUID=1L;
		final public double fov;
		public FrustumRecord(double fov) {
			this.fov=fov;
		}
		@Override
		public boolean equals(Object obj) {
			return obj==this || (obj instanceof FrustumRecord && ((FrustumRecord)obj).fov==fov);
		}
		@Override
		public boolean tolEquals(CameraRecord.IFrustumRecord record, double tol) {
			return record==this || (record instanceof PerspectiveCamera.FrustumRecord && theUtil.eq(fov, ((PerspectiveCamera.FrustumRecord)record).fov,tol));
		}
		@Override
		public CameraRecord.IFrustumRecord slerp(CameraRecord.IFrustumRecord record, double t) {
			if (!(record instanceof FrustumRecord))
				return this;
			FrustumRecord ofr=(FrustumRecord)record;
			return new FrustumRecord(theUtil.lerp(fov, ofr.fov, t));
		}
	}
}

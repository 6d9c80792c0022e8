/*
 * Orthographic camera whose world height, the vertical extent of the scene that fits on screen, is
 * held on the native side. setWorldHeight queues a native call, and getWorldHeight executes a call
 * and reads a double back. Because projection rays are parallel, depth and view direction do not
 * depend on where a point lies. reset fits a bounding box by choosing both a height and an eye
 * position. capture and apply carry the height through a FrustumRecord.
 */
package melvotra.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.theUtil;

public class OrthoCamera extends Camera {
	private enum Methods {setHeight, getHeight}

	private static final long serialVersionUID=-7524237236602108310L;
	
	private OrthoCamera() { }
	public OrthoCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double worldHeight) {
		super(pos, ref, up, near, far);
		setWorldHeight(worldHeight);
	}
	/**
	 * For querying the Java-side of a native object to find the objects created
	 * by it.
	 *
	 * @param key
	 * @param cptr
	 */
	protected OrthoCamera(Integer key,long cptr) {
		super(key,cptr);
	}

	@Override
	public Class resolveNativeClass() {
		return OrthoCamera.class;
	}
	
	@Override
	public Camera createCopyCam() {
		OrthoCamera cam=new OrthoCamera();
		cam.setCopyCam(this);
		return cam;
	}

	public void setWorldHeight(double worldHeight) {
		Native.manager.execMethod(OrthoCamera.class, this, Methods.setHeight,new Object[]{worldHeight});
	}
	public double getWorldHeight() {
		return Native.manager.exec(OrthoCamera.class, this, Methods.getHeight,ABufferedNativeStream::readDouble,new Object[]{});
	}

	@Override
	protected Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation) {
		Point3d camLoc=getPosition();
		Vector3d viewDir=getViewVector();
		viewDir.normalize();
		
		Vector3d camToRef=new Vector3d();
		camToRef.sub(refPoint, camLoc);
		double refDistFromCamPlane=viewDir.dot(camToRef);
		
		Vector3d camToDesired=new Vector3d();
		camToDesired.sub(desiredLocation, camLoc);
		double desiredDistFromCamPlane=viewDir.dot(camToDesired);
		
		double moveDist=refDistFromCamPlane-desiredDistFromCamPlane;
		Point3d constrainedLoc=new Point3d(viewDir);
		constrainedLoc.scale(moveDist);
		constrainedLoc.add(desiredLocation);
		return constrainedLoc;
	}
	@Override
	protected double calcScreenZValue(double distFromCamera) {
		double invfmn=1.0/(getFarClip()-getNearClip());
		double slope=-2*invfmn;
		double offset=-(getFarClip()+getNearClip())*invfmn;
		double viewZ=slope*-distFromCamera+offset;
		return viewZ*0.5+0.5;
	}

	@Override
	public double getSubjectSize() {
		return getWorldHeight();
	}

	@Override
	protected void reset(Vector3d viewDir,Vector3d upDir,AABox bb, int screenWidth, int screenHeight, boolean resetForRotation) {
		super.reset(viewDir,upDir,bb, screenWidth, screenHeight, resetForRotation);

		final Point3d bbMin=bb.getMin();
		final Point3d bbMax=bb.getMax();
		final Point3d bbCenter=Util3D.getMidPoint(bbMin, bbMax);
		final Vector3d viewVec=Util3D.normalize(viewDir);

		final Vector3d diag=Util3D.vector(bbMin, bbMax);

		double orthoScale;
		// With no screen size, or on a rotation reset, the full box diagonal is used, since it
		// fits the box in any orientation.
		if (screenWidth==0 || screenHeight==0 || resetForRotation) {
			orthoScale=diag.length()*1.05;
		} else {
			// Box corners are moved into the view plane's local frame, and the local x and y
			// extents are compared with the screen's aspect.
			final Plane3d viewPlane=new Plane3d(viewVec,bbCenter);
			Matrix4d wlXform=Util.getWorldToLocalXform(viewPlane);
			final Point3d[] bbVerts=bb.getVerts(false);
			for (final Point3d bbVert : bbVerts)
				wlXform.transform(bbVert);
			AABox localBounds=new AABox(bbVerts);

			Vector3d localDiag=Util3D.vector(localBounds.getMin(),localBounds.getMax());
			final double boundsAspect=localDiag.y/localDiag.x;
			double screenAspect=(double)screenHeight/(double)screenWidth;
			// A box relatively taller than the screen is fitted by its height; otherwise the
			// height is found from the width. Example: local 4 wide and 2 tall on an 800x600
			// screen gives 0.5 < 0.75, so 4*0.75 = 3, then 3.3 after the margin.
			if (boundsAspect>=screenAspect)
				orthoScale=localDiag.y;
			else
				orthoScale=localDiag.x*screenAspect;
			orthoScale*=1.1;
		}

		// move is simply along the view vector
		final double scale=diag.length()*0.5*1.1;
		Point3d camLoc=new Point3d();
		camLoc.scale(scale,viewVec);
		camLoc.sub(bbCenter, camLoc);

		setWorldHeight(orthoScale);
		setPosition(camLoc);
		setUpVector(upDir);
		setReference(bbCenter);
		fitClipping(bb);
		markDirty();
	}

	@Override
	public Vector3d getViewVector(Point3d reference) {
		return getViewVector();
	}
	
	@Override
	public Function<Point3d,Vector3d> getViewVectorFunction() {
		// The view vector is captured once, so the returned function ignores any later camera
		// changes.
		Vector3d vvec=getViewVector();
		return p->vvec;
	}
	
	@Override
	public CameraRecord capture() {
		return new CameraRecord(getPosition(), getReference(), getUpVector(), getZoom(), getZoomLoc(), getNearClip(), getFarClip(), new FrustumRecord(getWorldHeight()));
	}
	
	@Override
	public void apply(CameraRecord cc) {
		super.apply(cc);
		// A record holding another camera type's frustum leaves the current height unchanged.
		if (cc.frustum instanceof OrthoCamera.FrustumRecord)
			setWorldHeight(((FrustumRecord)cc.frustum).worldHeight);
	}

	/**
	 * Frustum state for this camera. equals compares heights exactly, tolEquals compares them
	 * within a tolerance, and slerp interpolates the height linearly.
	 */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord, Serializable {
		private static final long serialVersionUID=1L;
		final public double worldHeight;
		public FrustumRecord(double worldHeight) {
			this.worldHeight=worldHeight;
		}
		@Override
		public boolean equals(Object obj) {
			return obj==this || (obj instanceof FrustumRecord && ((FrustumRecord)obj).worldHeight==worldHeight);
		}
		@Override
		public boolean tolEquals(CameraRecord.IFrustumRecord record, double tol) {
			return record==this || (record instanceof OrthoCamera.FrustumRecord && theUtil.eq(worldHeight, ((OrthoCamera.FrustumRecord)record).worldHeight,tol));
		}
		
		@Override
		public CameraRecord.IFrustumRecord slerp(CameraRecord.IFrustumRecord record, double t) {
			if (!(record instanceof FrustumRecord))
				return this;
			FrustumRecord ofr=(FrustumRecord)record;
			return new FrustumRecord(theUtil.lerp(worldHeight, ofr.worldHeight, t));
		}
	}
}

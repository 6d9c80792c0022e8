/*
 * Java handle for a native scene. Java keeps no state of its own; each setter forwards a Methods
 * selector, and each getter reads its reply back through Native.manager. Added or removed objects
 * are sorted by interface into renderables and scene objects, then sent in batches. Cull boxes are
 * sent as a flat list of plane coefficients, and a transform is sent together with its precomputed
 * inverse. The static initializer runs nb3dUtil.registerTypes before any instance is used.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.io.TeciLogging;
import melvotra.io.nativexfer.Native;
import melvotra.util.Keyable;
import melvotra.util.theUtil;

public class ModelScene extends Scene {
	private static final long serialVersionUID = 556075574829411393L;
	private static final Logger LOGGER = Logger.getLogger(ModelScene.class.getSimpleName());
	static { nb3dUtil.registerTypes(); }
	
	@SuppressWarnings("unused")
	private static enum Methods {
		addRenderableObjects,removeRenderableObjects,addSceneObjects,removeSceneObjects,removeAllObjects,
		forceImmediate,
		addCullBox,removeCullBox,removeAllCullBoxes,
		setRenderProps,getRenderProps,
		setTransform,getTransform
	}
	
	/**
	 * Largest number of objects sent in one native call by execArrayMethod.
	 */
	private static final int MAX_ARR_SIZE=10000;
	
	public ModelScene() { setDrawProps(new SceneRenderOptions()); }
	protected ModelScene(Integer key, long cptr) { super(key, cptr); }
	
	private void exec(ModelScene.Methods method,Object...args) {
		Native.manager.execMethod(ModelScene.class, this, method,args);
	}

	/**
	 * A null matrix sends a single false flag; otherwise the call sends true, the matrix and its
	 * inverse, so the native side never has to invert.
	 */
	public void setTransform(Matrix4d xform) {
		Object[] args = (xform == null
			?new Object[]{false}
			:new Object[]{true,xform,invert(xform)}
		);
		exec(ModelScene.Methods.setTransform,args);
	}
	/**
	 * The matrix is copied before inverting, so the caller's matrix is not changed. If inversion
	 * throws, as it does for a singular matrix, the error is logged and identity is returned, so
	 * the scene receives the given matrix with identity as its inverse.
	 */
	private static Matrix4d invert(Matrix4d xform) {
		Matrix4d inverse = new Matrix4d(xform);
		try {inverse.invert();return inverse;} catch (Throwable e) {
			TeciLogging.log(LOGGER,"Matrix is singular.Skipping transform.",e);
		}
		return GeomConstants.IDENTITY4d;
	}
	public Matrix4d getTransform() {
		return Native.manager.exec(ModelScene.class,this,ModelScene.Methods.getTransform,
			(m ->{
				// A false leading flag means no transform is set, and null is returned; otherwise
				// the matrix follows in the reply.
				if (!m.readBoolean()) return null;
				return nb3dUtil.readMatrix(m);
			})
		);
	}
	@Override public Class<?> resolveNativeClass() { return ModelScene.class; }
	public void setDrawProps(SceneRenderOptions pdp) {
		exec(ModelScene.Methods.setRenderProps,pdp);
	}
	public SceneRenderOptions getDrawProps() {
		return Native.manager.execGet(ModelScene.class, this, ModelScene.Methods.getRenderProps, SceneRenderOptions.class);
	}
	
	public void forceImmediate(boolean force) {
		Native.manager.execMethod(ModelScene.class, this, ModelScene.Methods.forceImmediate,force);
		// The flush pushes this call out at once instead of leaving it queued behind later calls.
		Native.manager.flush();
	}
	public void addObjects(IDisplayable...objs) { addObjects(Arrays.asList(objs)); }
	public void addObjects(Collection<? extends IDisplayable> objs) {
		// Renderables are sent before scene objects; each group is picked out of objs by its
		// interface.
		addRenderableObjects(theUtil.filter(objs, IRenderable.class));
		addSceneObjects(theUtil.filter(objs, ISceneObject.class));
	}
	public void removeObjects(IDisplayable...objs) { removeObjects(Arrays.asList(objs)); }
	public void removeObjects(Collection<? extends IDisplayable> objs) {
		removeRenderableObjects(theUtil.filter(objs, IRenderable.class));
		removeSceneObjects(theUtil.filter(objs, ISceneObject.class));
	}
	public void addRenderableObjects(IRenderable...objs) { addRenderableObjects(Arrays.asList(objs)); }
	public void addRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(ModelScene.Methods.addRenderableObjects,objs);
	}
	public void removeRenderableObjects(IRenderable...objs) { removeRenderableObjects(Arrays.asList(objs)); }
	public void removeRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(ModelScene.Methods.removeRenderableObjects,objs);
	}
	public void addSceneObjects(ISceneObject...objs) { addSceneObjects(Arrays.asList(objs)); }
	public void addSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(ModelScene.Methods.addSceneObjects,objs);
	}
	public void removeSceneObjects(ISceneObject...objs) { removeSceneObjects(Arrays.asList(objs)); }
	public void removeSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(ModelScene.Methods.removeSceneObjects,objs);
	}
	public void removeAllObjects() {
		Native.manager.execMethod(ModelScene.class, this, Methods.removeAllObjects);
	}
	
	// sends objs in chunks of at most MAX_ARR_SIZE elements per native call
	private void execArrayMethod(ModelScene.Methods method,Collection<? extends Keyable> objs) {
		// Chunk count is a ceiling division: 25000 objects give 2 full chunks plus 1 for the 5000
		// left, so 3 calls of 10000, 10000 and 5000. An empty collection gives 0 chunks and no
		// native call.
		int numArrs = objs.size()/MAX_ARR_SIZE;
		if (objs.size()%MAX_ARR_SIZE!=0) numArrs++;
		Iterator<? extends Keyable> it = objs.iterator();
		int remaining = objs.size();
		// One array is reused for the full chunks. Only the last chunk of several gets a fresh
		// array sized to its count, so no stale entries trail it. A single chunk already gets an
		// array of exactly its size here.
		Object[] arr = new Object[Math.min(MAX_ARR_SIZE, remaining)];
		for (int m=0;m<numArrs;m++) {
			int count = Math.min(remaining, MAX_ARR_SIZE);
			if (m==numArrs-1 && m>0) arr=new Object[count];
			for (int n=0;n<count;n++) arr[n]=it.next();
			remaining-=count;
			// The element count is sent ahead of the array.
			Native.manager.execMethod(ModelScene.class, this, method, count, arr);
		}
	}
	/**
	 * Layout is [planeCount, x0, y0, z0, w0, x1, ...] with plane m at offset 4m+1. For two planes
	 * the array has 9 entries, and plane 1 fills entries 5 to 8.
	 */
	private static Object[] extractCHParams(ConvexHull ch) {
		Object[] params = new Object[1+ch.getPlanes().length*4];
		params[0]=ch.getPlanes().length;
		for (int m=0;m<ch.getPlanes().length;m++) {
			Plane3d plane = ch.getPlanes()[m];
			int offset = (m<<2) +1;
			params[offset + 0]=plane.x;
			params[offset + 1]=plane.y;
			params[offset + 2]=plane.z;
			params[offset + 3]=plane.w;
		}
		return params;
	}
	public void addCullBox(ConvexHull hull) {
		Object[] vals=extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class, this, Methods.addCullBox,vals);
	}
	public void removeCullBox(ConvexHull hull) {
		// The plane list is built exactly as in addCullBox.
		Object[] vals=extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class, this, Methods.removeCullBox,vals);
	}
	public void removeAllCullBoxes() {
		Native.manager.execMethod(ModelScene.class, this, Methods.removeAllCullBoxes);
	}
}

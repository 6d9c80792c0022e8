/*
 * Scene object that holds a geometry source and builds its drawable data only when native data is
 * written. At that point it asks the source for a DisplayGeom under the display properties and
 * streams it through GeomWriter, replacing each material with its native counterpart. Selection
 * and transform animation go to the native side immediately, and only when they change. setSource
 * and update merely mark the object dirty, so the next write picks up the current source.
 */
package melvotra.scene3d.nativebuffered;

import java.io.IOException;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;

/** A renderable version of {@link DisplayGeom} */
public class GeomDisplay extends ISceneObject implements INativelyMirrored {

	private static final long serialVersionUID = -5532815377322717550L;
	
	/**
	 * The constant names serve as selectors passed to execMethod.
	 */
	@SuppressWarnings("unused")
	private enum Methods { setSelected,setTransformAnim }
	
	private boolean d_selected=false;
	private final INativeDisplayProps d_dispProps;
	private IDisplayableGeomSrc d_source;
	private IPrimTransformAnim d_transformAnim;

	public GeomDisplay(final INativeDisplayProps dispProps,IDisplayableGeomSrc source) {
		this(dispProps,source,null);
	}
	public GeomDisplay(final INativeDisplayProps dispProps,IDisplayableGeomSrc source,IPrimTransformAnim anim) {
		d_dispProps=dispProps;
		d_source=source;
		// d_transformAnim starts null, so a null anim returns early here and sends nothing before
		// nativeConstructed runs.
		setTransformAnim(anim);
		nativeConstructed(GeomDisplay.class);
	}
	@Override public Class<?> resolveNativeClass() { return GeomDisplay.class; }
	@Override public void markNativeClean() {}
	
	public IPrimTransformAnim getTransformAnim() {
		return d_transformAnim;
	}
	public void setTransformAnim(IPrimTransformAnim anim) {
		if (d_transformAnim == anim) return;
		d_transformAnim = anim;
		Native.manager.execMethod(GeomDisplay.class, this, Methods.setTransformAnim, anim);
	}
	/**
	 * This object is its own single displayable.
	 */
	public IDisplayable[] getDisplayObjs() { return new IDisplayable[]{this}; }
	public INativeDisplayProps getDisplayProps() { return d_dispProps; }
	
	public void setSelected(boolean selected) {
		if (d_selected==selected) return;
		d_selected=selected;
		Native.manager.execMethod(GeomDisplay.class, this, Methods.setSelected,selected);
	}
	public boolean isSelected() { return d_selected; }
	public IDisplayableGeomSrc getSource() { return d_source; }
	public void setSource(IDisplayableGeomSrc source) {
		d_source=source;
		update();
	}
	/** mark this render object as dirty so it can be repainted */
	public void update() {
		markNativeDirty();
	}
	
	@Override
	public void writeNativeData(INativeStream writer) {
		// The source is queried on every write, so the output reflects its current state and the
		// current display properties.
		DisplayGeom dg = d_source.getDisplayGeom(d_dispProps);
		try {
			// translate materials to native ones while writing
			NativeGeomWriterOutput nwriter=new NativeGeomWriterOutput(writer) {
				@Override
				public void writeObject(Object obj) throws IOException {
					if (obj instanceof IMaterial) {
						obj=d_dispProps.getNativeMat((IMaterial) obj);
					}
					super.writeObject(obj);
				}
			};
			// The curve and face error tolerances from the display properties are handed to
			// GeomWriter along with the node and its properties.
			GeomWriter.write(nwriter, dg.node, dg.props,d_dispProps.getCurveError(),d_dispProps.getFaceError());
		} catch (IOException e) {
			// A write failure is printed and not passed on to the caller.
			e.printStackTrace();
		}
	}
}

/*
 * Java-side handle for a drawable whose geometry and render state live in native memory; almost
 * every call forwards one integer selector plus arguments through Native.manager.execMethod.
 * Colors travel as four-float RGBA arrays, and triangles and quads also carry a unit normal
 * computed here from their first three vertices. Locally it keeps only default colors, a selection
 * key, the last visibility sent and an emptiness flag. d_empty becomes true on resetData and false
 * after any addPoint, addLine, addTriangle or addQuad call.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.Native;

public class GenericActor extends Object3D implements IRenderable {
	
	private static final long serialVersionUID = 7453931330806395265L;
	
	/**
	 * Each constant is the selector handed to execMethod to pick the native operation, so
	 * renumbering one changes which operation every matching call requests.
	 */
	private static final int
		resetData=0,
		finalizeData=1,
		setSelectionKey=2,
		setVisible=3,
		setTexture=4,
		setLineStipplePattern=5,
		setPolygonStipplePattern=6,
		addPoint=7,
		addLine=8,
		addQuad=9,
		addTriangle=10,
		addTexturedQuad=11,
		setTransform=12,
		setCullFrontFace=13,
		setWireframe=14,
		setLineWidth=15,
		setOpacity=16,
		setColor=17,
		setPointSize=18;
	
	/**
	 * Defaults used by the add overloads that take no color: opaque green for lines, opaque
	 * mid-grey for faces and opaque red for points.
	 */
	private static final Color
		DEF_LINE_COLOR = new Color(0f,1f,0f,1f),
		DEF_POLY_COLOR = new Color(0.5f,0.5f,0.5f,1f),
		DEF_POINT_COLOR = new Color(1f,0f,0f,1f);
	
	private Color d_lineColor = DEF_LINE_COLOR;
	private Color d_polyColor = DEF_POLY_COLOR;
	private Color d_pointColor = DEF_POINT_COLOR;
	private boolean d_visible=true;
	/**
	 * Tracked only on the Java side: resetData sets it, and each successful add of a point, line,
	 * triangle or quad clears it.
	 */
	private boolean d_empty=true;
	/**
	 * Held only in Java; changing it makes no native call.
	 */
	private int d_selectionKey;
	
	public GenericActor() { }
	protected GenericActor(Integer key,long cptr) {super(key,cptr);}
	@Override public Class<?> resolveNativeClass() { return GenericActor.class; }
	
	public void resetData() {
		Native.manager.execMethod(GenericActor.class, this, resetData);
		d_empty = true;
	}

	public void finalizeData() {
		Native.manager.execMethod(GenericActor.class, this, finalizeData);
	}

	public boolean isEmpty() { return d_empty; }

	public Object getData() { return null; }

	public void setSelectionKey(int key) { d_selectionKey = key; }
	public int getSelectionKey() { return d_selectionKey; }
	@Override
	public void setVisible(boolean visible) {
		// Skipping an unchanged value avoids a native round trip, which relies on d_visible
		// matching whatever was last sent.
		if (visible == d_visible) return;
		d_visible = visible;
		Native.manager.execMethod(GenericActor.class, this, setVisible,visible);
	}
	@Override
	public boolean isVisible() { return d_visible; }
	
	public void setLineStipplePattern(int factor,short pattern) {
		Native.manager.execMethod(GenericActor.class, this, setLineStipplePattern,factor,pattern);
	}
	public void setPolygonStipplePattern(byte[] pattern) {
		// The array length is sent ahead of the bytes themselves.
		Native.manager.execMethod(GenericActor.class, this, setPolygonStipplePattern,pattern.length,pattern);
	}
	/**
	 * getComponents fills red, green, blue and alpha as floats in the color's own space, so
	 * DEF_POLY_COLOR gives {0.5, 0.5, 0.5, 1}.
	 */
	private float[] getComps(Color c) {
		float[] color = new float[4];
		c.getComponents(color);
		return color;
	}
	/**
	 * These three setters change only the defaults for later no-color add calls; geometry already
	 * added keeps its color.
	 */
	public void setFaceColor(Color c) { d_polyColor=c; }
	public void setEdgeColor(Color c) { d_lineColor=c; }
	public void setVertexColor(Color c) { d_pointColor=c; }
	/**
	 * Unlike the default setters, this forwards the color to the native side at once and leaves
	 * the defaults untouched.
	 */
	public void setColor(Color c) {
		Native.manager.execMethod(GenericActor.class, this, setColor,getComps(c));
	}
	
	public void addPoint(Point3d p) { addPoint(p,d_pointColor); }
	public void addPoint(Point3d p,Color c) {
		Native.manager.execMethod(GenericActor.class, this, addPoint, getComps(c),p.x,p.y,p.z);
		d_empty=false;
	}
	
	public void addLine(Point3d p1,Point3d p2) { addLine(p1,p2,d_lineColor); }
	public void addLine(Point3d p1,Point3d p2,Color c) {
		Native.manager.execMethod(GenericActor.class, this, addLine,getComps(c),p1.x,p1.y,p1.z,p2.x,p2.y,p2.z);
		d_empty=false;
	}
	
	public void addTriangle(Point3d p1,Point3d p2,Point3d p3) { addTriangle(p1,p2,p3,d_polyColor); }
	public void addTriangle(Point3d p1,Point3d p2,Point3d p3,Color c) {
		Vector3d normal = calcNormal(p1, p2, p3);
		// Arguments go in a fixed order: color array, normal, then vertices in winding order.
		Native.manager.execMethod(GenericActor.class, this,
			addTriangle,getComps(c),
			normal.x,normal.y,normal.z,
			p1.x,p1.y,p1.z,
			p2.x,p2.y,p2.z,
			p3.x,p3.y,p3.z);
		d_empty=false;
	}
	
	public void addQuad(Point3d p1,Point3d p2,Point3d p3,Point3d p4) { addQuad(p1,p2,p3,p4,d_polyColor); }
	public void addQuad(Point3d p1,Point3d p2,Point3d p3,Point3d p4,Color c) {
		// The normal depends on p1, p2 and p3 only, so p4 has no effect on it.
		Vector3d normal = calcNormal(p1, p2, p3);
		Native.manager.execMethod(GenericActor.class, this,
			addQuad,getComps(c),
			normal.x,normal.y,normal.z,
			p1.x,p1.y,p1.z,
			p2.x,p2.y,p2.z,
			p3.x,p3.y,p3.z,
			p4.x,p4.y,p4.z);
		d_empty=false;
	}
	
	public void addTexturedQuad(Point3d p1,Point3d p2,Point3d p3,Point3d p4,
			Point2D t1,Point2D t2,Point2D t3,Point2D t4) {
		//TODO support textures in native buffer
	}
	
	/**
	 * Cross product of (p2 - p1) and (p3 - p1), scaled to unit length; for p1=(0,0,0), p2=(1,0,0),
	 * p3=(0,1,0) it yields (0,0,1). With collinear or repeated points the cross product has zero
	 * length and normalizing it yields NaN components.
	 */
	private static Vector3d calcNormal(Point3d p1,Point3d p2,Point3d p3) {
		Vector3d v1=new Vector3d();
		v1.sub(p2,p1);
		Vector3d v2=new Vector3d();
		v2.sub(p3,p1);
		Vector3d normal=new Vector3d();
		normal.cross(v1,v2);
		normal.normalize();
		return normal;
	}
	
	public void addTriangleStrip(Point3d[] points,Color c) {
		// TODO support triangle strips from native buffer
	}
	
	public void setTransform(Matrix4d xform) {
		// TODO support transforms
	}
	
	public void setCullFrontFace(boolean cull) {
		Native.manager.execMethod(GenericActor.class, this, setCullFrontFace,cull);
	}
	public void setWireframe(boolean wireframe) {
		Native.manager.execMethod(GenericActor.class, this, setWireframe,wireframe);
	}
	public void setPointSize(double pointSize)  {
		Native.manager.execMethod(GenericActor.class, this, setPointSize,pointSize);
	}
	public void setLineWidth(double lineWidth) { 
		Native.manager.execMethod(GenericActor.class, this, setLineWidth,lineWidth);
	}
	public void setOpacity(double opacity) {
		Native.manager.execMethod(GenericActor.class, this, setOpacity, opacity);
	}
}

/*
 * Rotates the managed selection in three stages: a center point, a reference direction, then an
 * angle, each taken either from mouse points in pointAdded or from typed values in
 * valueEditorChanged. RotInfo holds the three inputs with a committed flag each; a stage is fed
 * only while all earlier stages are committed, so uncommitted values act as a live preview. Every
 * setter calls update, which redraws the preview geometry, pushes a rotation transform to the
 * transform manager and calls finish once the angle is committed. updateEditorState points the
 * value editor at the first uncommitted stage.
 */
package melvotra.scene3d.tools.transform;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ValueEditor;
import melvotra.gui.format.DoubleListFormat;
import melvotra.gui.format.UDListFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class RotateTool extends ATransformTool implements ValueEditor.IListener {
    /**
     * Created on demand by getRotation and dropped by reset, so the next access starts with
     * nothing committed.
     */
    private RotInfo d_rotation = null;

    public RotateTool(IToolController mv, ITransformMgr xformMgr,
            ModelScene toolScene,
            INativeDisplayProps dispProps,
            AdvancedTool.IAppHook appHook) {
        super(mv, xformMgr, toolScene, dispProps, appHook);
    }

    /**
     * The constant names double as the value editor's choice keys; valueEditorChanged maps them
     * back with valueOf.
     */
    private static enum Value {
        BASE,
        REF_VECTOR,
        ANGLE;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        editor.addChoice(Value.BASE.name(),
                new ValueEditor.Choice(Intl.intl("Rotate Center (x,y,z)"), new guiFormattedFld(
                                new UDListFormat(getAppHook().getLengthUnitSrc(), 3, 3), null)));

        editor.addChoice(Value.REF_VECTOR.name(),
                new ValueEditor.Choice(Intl.intl("Reference Direction (x,y,z)"), new guiFormattedFld(
                        new DoubleListFormat(3, 3), null)));

        // The angle is typed in degrees and converted to the native angle unit in
        // valueEditorChanged.
        editor.addChoice(Value.ANGLE.name(),
                new ValueEditor.Choice(Intl.intl("Angle"), new guiFormattedFld(
                        new UnitDoubleFormat(new ConstantUnitSrc(NonSI.DEGREE_ANGLE)),
                        null)));
    }
    
    @Override
    public void activate() {
        super.activate();
        // Each activation discards any rotation left from a previous use.
        reset();
    }

    @Override
    public Point3d getAngledSnapBasis() {
        // Angled snapping gets the center as its basis only after the center is committed; before
        // that it gets null.
        return (getRotation().baseCommitted) ? getRotation().base : null;
    }

    protected RotInfo getRotation() {
        if (d_rotation == null) {
            d_rotation = new RotInfo();
        }

        return d_rotation;
    }

    @Override
    public void reset() {
        d_rotation = null;
        super.reset();
    }

    /**
     * A value may be set while its flag is false, which marks it as a preview. A NaN angle means
     * there is no angle yet, and axis is refreshed from the working plane on every update.
     */
    protected static class RotInfo {
        public Point3d base           = null;
        public boolean baseCommitted  = false;

        public Vector3d v1              = null;
        public boolean v1Committed    = false;
        
        public double angle              = Double.NaN;
        public boolean angleCommitted  = false;
        
        public Vector3d axis;
    }

    @Override
    public void valueEditorChanged(ValueEditor editor, boolean commit) {
        RotInfo ri = getRotation();

        Value val = Value.valueOf(editor.getCurrentValueType());

        switch(val) {
            case BASE:
                UnitDouble[] coords = (UnitDouble[]) editor.getValue();
                
                // Fewer than three coordinates are ignored and the center stays as it was.
                if(coords.length >= 3) {
                    Point3d p = new UnitPoint3D(coords).getPoint3dValue(getAppHook().getNativeLengthUnit());

                    //Constrain.
                    try {
                        // A typed center goes through the same snap constraint as mouse input, and
                        // the first result's intersection point is used.
                        p = ((IsectInfo) constrain(this, getSnapConstraint(), () -> {}, p).iterator().next()).isectPoint;
                        
                        setBase(ri, p, commit);
                    }
                    catch(CursorTool.ConstraintException e) {
                        // When the constraint rejects the point, the center stays unchanged.
                        TeciLogging.logFlowControlException(e);
                        //ignore.
                    }
                }
                break;
            case REF_VECTOR:
                double[] vals = (double[]) editor.getValue();

                if(vals.length >= 3) {
                    Vector3d vec = new Vector3d(vals);

                    Plane3d plane = getWorkingPlane();
                    // Projecting the origin and the tip of the typed vector and taking their
                    // difference keeps only the part of the direction that lies in the working
                    // plane.
                    Point3d p1 = plane.projectOntoPlane(new Point3d(0,0,0));
                    Point3d p2 = plane.projectOntoPlane(new Point3d(vec.x, vec.y, vec.z));
                    vec = Util3D.vector(p1,p2);

                    double len = vec.length();
                    
                    //Make sure the vector is significant.
                    if(!theUtil.eq0(len, 1e-6)) {
                        // Normalized, because update uses v1 as the unit X axis of the arc's local
                        // frame.
                        vec.scale(1.0/len);
                        setV1(ri, vec, commit);
                    }
                    else {
                        setV1(ri, null, false);
                    }
                }
                break;
            case ANGLE:
                UnitDouble angle = (UnitDouble) editor.getValue();
                setAngle(ri, angle.getValue(getAppHook().getNativeAngleUnit()), commit);
        }

        // Passing false keeps the editor from overwriting the value the user is typing.
        updateEditorState(false);
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        RotInfo ri = getRotation();

        // Only the first uncommitted stage takes the point; once the angle is committed, later
        // points change nothing.
        if(!ri.baseCommitted) {
            setBase(ri, getBase(ri, p), p.committed);
        }
        else if(!ri.v1Committed) {
            setV1(ri, getV1(ri, p), p.committed);
        }
        else if(!ri.angleCommitted) {
            setAngle(ri, getAngle(ri, p), p.committed);
        }
    }

    private Point3d getBase(RotInfo ri, MouseHistory.Point p) {
        return p.p;
    }
    
    private Vector3d getV1(RotInfo ri, MouseHistory.Point p) {
        //Guard against a zero-length reference vector.
        if(p.p.equals(ri.base)) {
            return null;
        }
        else {
            return Util3D.vectorN(ri.base, p.p);
        }
    }
    
    private double getAngle(RotInfo ri, MouseHistory.Point p) {
        Vector3d v2 = Util3D.vector(ri.base, p.p);
        final double len = v2.length();
        
        // A mouse point within 1e-6 of the center yields NaN, so no angle is shown.
        if(!theUtil.eq0(len, 1e-6)) {
            Vector3d axis = getWorkingPlane().getNormal();
            v2.scale(1/len);
            // Measures the angle from v1 to the unit vector toward the mouse about the working
            // plane normal.
            double angle = Util3D.angle(ri.v1, v2, axis);
            
            IDOF dof = getXformMgr().getDOF();
            
            //We cannot rotate yet.
            if(dof == IDOF.NONE) {
                // With no rotational freedom the angle stays NaN, so nothing is previewed or
                // committed.
                return Double.NaN;
            }
            
            double snappedAngle = snapAngle(angle, dof);
            
            //If the angle had to be snapped, recompute the vector so that 
            //we show the snapped angle.
            if(snappedAngle != angle) {
                //Recompute the vector.
                angle = snappedAngle;
                Matrix4d rot = Util.rotMat(axis.x, axis.y, axis.z, angle);
                v2 = new Vector3d(ri.v1);
                rot.transform(v2);
            }
            
            //Make sure we can reach 180deg using the mouse.
            if(theUtil.eq(angle, Math.PI, 1e-9)) {
                // An angle within 1e-9 of pi is set to exactly pi.
                angle = Math.PI;
            }
            
            return angle;
        }
        else {
            return Double.NaN;
        }
    }
    
    //Snaps to multiples of 90 degrees when the DOF is aligned.
    private static double snapAngle(double angle, IDOF dof) {
        // Without an aligned DOF the angle passes through unchanged.
        if(!IDOF.isAligned(dof)) {
            return angle;
        }
        else {
            // Example: 1.2 rad / (pi/2) = 0.764, which rounds to 1 and gives pi/2 = 1.571 rad;
            // -2.5 rad gives -1.59, rounds to -2 and gives -pi.
            double mul = angle / (Math.PI*.5);
            mul = Math.round(mul);
            return mul * Math.PI * .5;
        }
    }

    private void setBase(RotInfo ri, Point3d base, boolean commit) {
        ri.base = base;
        // A stage commits only with a usable value, so a committed click that produced null keeps
        // the stage open.
        ri.baseCommitted = (commit && base != null);

        update(ri);
    }

    private void setV1(RotInfo ri, Vector3d v1, boolean commit) {
        ri.v1 = v1;
        ri.v1Committed = (commit && v1 != null);

        update(ri);
    }
    
    private void setAngle(RotInfo ri, double angle, boolean commit) {
        ri.angle = angle;
        // A NaN angle never commits, so finish is not reached without a real angle.
        ri.angleCommitted = (commit && !Double.isNaN(angle));

        update(ri);
    }

    @Override
    protected void updateEditorState(boolean fromMouseEvent) {
        final RotInfo ri = getRotation();

        if(!ri.baseCommitted) {
            getValueEditor().setValueType(Value.BASE.name());

            //If from mouse event change the value.
            if(fromMouseEvent && ri.base != null) {
                UnitPoint3D p3d = new UnitPoint3D(ri.base, getAppHook().getNativeLengthUnit());

                UnitDouble coords[] = new UnitDouble[] {
                    p3d.xu(),
                    p3d.yu(),
                    p3d.zu()
                };

                getValueEditor().setValue(coords);
            }
        }
        else if(!ri.v1Committed) {
            getValueEditor().setValueType(Value.REF_VECTOR.name());

            if(fromMouseEvent && ri.v1 != null) {
                double vec[] = new double[] {
                    ri.v1.x,
                    ri.v1.y,
                    ri.v1.z
                };

                getValueEditor().setValue(vec);
            }
        }
        else if(!ri.angleCommitted) {
            getValueEditor().setValueType(Value.ANGLE.name());

            if(fromMouseEvent && !Double.isNaN(ri.angle)) {
                getValueEditor().setValue(new UnitDouble(ri.angle, getAppHook().getNativeAngleUnit()));
            }
        }
    }

    private void update(RotInfo ri) {
        //Rotation axis
        Plane3d p = getWorkingPlane();
        // With no working plane the axis is null; the assert below relies on an angle existing
        // only when a plane does.
        Vector3d axis = (p != null) ? p.getNormal() : null;
        ri.axis = axis;

        List<IGeom> geoms = new ArrayList();
        PropsBuilder props = new PropsBuilder();

        if(!Double.isNaN(ri.angle)) {
            assert axis != null;
            
            View view = getView();
            
            // The radius is 25 screen units converted to world size at the center.
            double angleRadius = view.screenToWorld(25, ri.base);

            //Build a local coordinate system for the arc from the reference
            //vector and the rotation axis.
            Vector3d localX = ri.v1;
            Vector3d localZ = axis;
            // Y = axis x v1 completes the frame with v1 as X and the axis as Z.
            Vector3d localY = Util3D.cross(localZ, localX);

            //Local coordinate system of the arc plane.  
            //X is v1, Y is crossp(axis, v1), and Z is the axis.
            Matrix4d xform = Util.translateMat(ri.base.x, ri.base.y, ri.base.z);
            // The columns are the local axes, so an arc drawn in the local XY plane lands in the
            // rotation plane.
            Matrix4d arcXform = new Matrix4d(
                            localX.x, localY.x, localZ.x, 0.0,
                            localX.y, localY.y, localZ.y, 0.0,
                            localX.z, localY.z, localZ.z, 0.0,
                            0.0, 0.0, 0.0, 1.0
                    );
            // The frame is applied first and the translation second, so the arc is oriented and
            // then moved onto the center.
            xform.mul(arcXform);

            //Create the arc based at the origin using math angle conventions.
            Arc2D.Double arc = ShapeUtil.newCircularArc(0, 0, angleRadius, 0, ri.angle, ri.angle >= 0);

            IGeom geom = new ShapeGeom(arc, xform);
            geoms.add(geom);
            props.add(new IPrimProps.Edge(Color.BLUE, 2, IPrimProps.DEF_STIPPLE, 0));
            
            //Add a vector from the basepoint to the end of v2 to represent the full
            //rotated reference vector for reference.
            Point3d v2p1 = ri.base;
            Vector3d v2 = new Vector3d(ri.v1);
            // The green segment is v1 turned by the current angle, showing where the reference
            // direction ends up.
            Matrix4d rotXform = Util.rotMat(axis.x, axis.y, axis.z, ri.angle);
            rotXform.transform(v2);
            Point3d v2p2 = projectToFrustum(ri.base, v2);
            geoms.add(new LineSeg(v2p1, v2p2));
            props.add(new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0));
        }

        //Vector info
        if(ri.v1 != null) {
            Point3d v1p1 = ri.base;
            
            //Do a late projection of the vector just for display
            Point3d v1p2 = projectToFrustum(ri.base, ri.v1);
            geoms.add(new LineSeg(v1p1,v1p2));
            props.add(new IPrimProps.Edge(Color.RED, 3, IPrimProps.DEF_STIPPLE, 0));
        }
        
        //Point info
        if(ri.base != null) {
            // The center is drawn as a red vertex of size 10.
            geoms.add(new Point(ri.base));
            props.add(new IPrimProps.Vertex(Color.RED, 10));
        }

        //Update the display.
        updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());

        //Update the transform using the DOF.
        setTransform(ri);

        if(ri.angleCommitted) {
            finish();
        }

        //Repaint always in case rendering requires it anyway (e.g. snapping to something).
        repaintSurface();
    }
    
    protected void setTransform(RotInfo ri) {
        // The DOF is read through a supplier, so each generated transform checks it when
        // evaluated.
        getXformMgr().modify(generateTransforms(() -> getXformMgr().getDOF(), ri.base, ri.axis, ri.angle));
    }

    /**
     * Transform index ix rotates by (ix + 1) times rotAngle: 30 degrees gives 30, 60 and 90 for ix
     * 0, 1 and 2. A rotation the DOF does not accept becomes the identity, and a NaN angle yields
     * the identity for every index.
     */
    public static IntFunction generateTransforms(Supplier<IDOF> dof, Point3d base, Vector3d axis, double rotAngle) {
        if(!Double.isNaN(rotAngle)) {
            return ix -> {
                double angle = (ix + 1) * rotAngle;

                ITransform rotMat = TransformUtil.rotate(axis.x, axis.y, axis.z, angle);

                //If the transformation does not conform to the proper DOF, don't allow it.
                if(!rotMat.getInfo().isAccepted(dof.get())) {
                    return TransformUtil.IDENTITY;
                }

                //Make it relative to the basepoint.
                ITransform xform = TransformUtil.translate(base.x,base.y,base.z);
                // Builds translate(base) then rotate then translate(-base), which rotates about
                // the center instead of the origin.
                xform = xform.concatenate(rotMat);
                xform = xform.concatenate(TransformUtil.translate(-base.x, -base.y, -base.z));

                return xform;
            };
        }
        else {
            return i -> TransformUtil.IDENTITY;
        }
    }

    @Override
    protected Plane3d getWorkingPlane() {
        //In perspective mode with a committed base point, work in the
        //horizontal plane through the base point.
        RotInfo ri = getRotation();

        // In a perspective view with a committed center, the working plane is the horizontal plane
        // through that center, so the rotation axis becomes +Z.
        if(getView().getCamera() instanceof PerspectiveCamera &&
                ri.baseCommitted) {
            return new Plane3d(new Vector3d(0,0,1), ri.base);
        }
        else {
            return super.getWorkingPlane();
        }
    }
}

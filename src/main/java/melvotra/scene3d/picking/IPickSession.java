package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;

/** Manages state for picking and selection. */
public interface IPickSession
{
    /** Returns true if a pick session is active. (Begin called without end). */
    public boolean isActive();

    /** Set active, clear picked objects. */
    public void begin();
    
    /** Clears references and set inactive */
    public void end();

    public IPickConfig[] getPickConfigs();
    
    /** Visible points will have isects filtered out and added to result. */
    public void pickPoints(IPickable geom,
            IIsectCollector result, IIsectFilter filter, 
            Point3d rayBegin, Vector3d rayDir, double maxDist,
            ITest<AABox> rayTest);

    /** Used for window selection, in contrast to {@link #pickPoints} this
     * returns any primitive that possibly intersects the region.  Visible points will have isects filtered out 
     * and added to result. */
    public void pickBox(IPickable geom,
            IBoxCollector result, IIsectFilter filter, 
            ConvexHull region);
    

    /** Returns true if the given object is visible. */
    public boolean isVisible(IPickConfig cfg, Object obj);
    
    /** Get whether a wireframe instead of solid object should be drawn. */
    public boolean isWireframe(IPickConfig cfg, Object obj);

    /** True if object's are valid to snap and infer to when manipulating (translating, rotating...) */
    public boolean isOcclusionTarget(Object object, boolean isManipulating);

    /** Get whether an object's pick geometry should be used to occlude 
     * hidden objects. */
    public boolean isOcclusionSource(Object object);

    public int compare(Object a, Object b);

    /** Utility for {@link #pickPoints} to get additional snaps. */
    public static void findAdditionalSnaps(ITest<AABox> rayTest, IResult<IPickable> result, 
            Camera camera, boolean isManipulating, Supplier<Point3d> getAngleSnapBasis)
    {
        // Polar snapping applies only with an orthographic camera and not while manipulating;
        // ortho snapping is always on.
        boolean polarEnabled = camera instanceof OrthoCamera && !isManipulating;
        boolean orthoEnabled = true;
        if(polarEnabled || orthoEnabled)
        {
            // The basis is fetched once; a null basis adds no snaps at all.
            Point3d angleSnapBasis = getAngleSnapBasis.get();
            if(angleSnapBasis != null)
            {
                if(orthoEnabled)
                {
                    OrthoSnap os = new OrthoSnap(angleSnapBasis);
                    result.mark(os, Containment.INTERSECTS);
                }
                if(polarEnabled)
                {
                    Vector3d axis;
                    Vector3d ref;
                    if(camera instanceof OrthoCamera c)
                    {
                        // The axis is the reversed view direction, so it points toward the viewer,
                        // and the reference angle follows the screen's right vector.
                        axis = c.getViewVector();
                        axis.normalize();
                        axis.negate();
    
                        ref = c.getRightVector();
                        ref.normalize();
                    }
                    else
                    {
                        axis = GeomConstants.VEC3D_ZPOS;
                        ref = GeomConstants.VEC3D_XPOS;
                    }
                    
                    // Polar snaps fall every 15 degrees, which is pi/12 or about 0.2618 radians.
                    PolarSnap ps = new PolarSnap(angleSnapBasis, axis, ref, Math.toRadians(15));
                    result.mark(ps, Containment.INTERSECTS);
                }
            }
        }
    }
}

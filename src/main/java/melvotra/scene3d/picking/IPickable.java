/*
 * Defines the picking contract for the root of a pickable object, with ray picks that collect hit
 * points and region picks that collect primitives. The display-props overloads fall back to the
 * plain versions, so implementations need only the plain methods. Static helpers give a standard
 * implementation. They ask the filter whether the source object is accepted, only then fetch its
 * pick geometry from the supplier, and let that geometry's node run the pick through an adapter.
 * The adapter turns geometry-level collector calls into this package's collector calls and adds
 * per-primitive display props to face hits.
 */
package melvotra.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.ITest;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.Pair;

/** Implement this on root node of any objects you want to pick. 
 */
public interface IPickable
{
    /** No style override */
    final static IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

    /** Results will have possible containment with the spatial subdivision of
     * the node and the ray. */    
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDir, double maxDist, ITest<AABox> rayTest);

    /** Style-dependent pick. */    
    public default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDir, double maxDist, ITest<AABox> rayTest, IDisplayProps dprops)
    {
        // The default ignores dprops, so style-dependent picking needs an override.
        pickPoints(isects, filter, rayBegin, rayDir, maxDist, rayTest);
    }

    /** Results will be nonempty with the spatial subdivision of the node and
     * the region. */
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull regionX);

    /** Style-dependent pick */
    public default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull regionX, IDisplayProps dprops)
    {
        // As with pickPoints, dprops is dropped here.
        pickBox(result, filter, regionX);
    }

    /** Get all contained objects. Does nothing by default. */
    @Deprecated
    public default void getAll(IBoxCollector result, IIsectFilter filter) 
    {
    }

    /** Get all contained objects. Items at each level will be in preorder */
    public void getAll(Consumer<Object> result, IIsectFilter filter);
    
    /** Default {@link #pickPoints} impl */
    public static void pickPoints(Object source, Supplier<DisplayGeom> getPickGeom, IIsectCollector result,
                IIsectFilter filter, Point3d rayBegin, Vector3d rayDir, double maxDist, ITest<AABox> rayTest)
    {
        // A rejected source returns before the supplier runs, so its pick geometry is never
        // fetched.
        if(!filter.acceptPickObject(source)) return;
        DisplayGeom dg = getPickGeom.get();
        // The node gets the filter and source along with the wrapped collector, whose face hits
        // draw their props from dg.props.
        dg.node.pickPoints(convertCollector(result,dg.props), filter, source, rayBegin, rayDir, maxDist, rayTest);
    }

    /** Default {@link #pickBox} impl */
    public static void pickBox(Object source, Supplier<DisplayGeom> getPickGeom, IBoxCollector result,
            IIsectFilter filter, ConvexHull region)
    {
        if(!filter.acceptPickObject(source)) return;
        DisplayGeom pgeom = getPickGeom.get();
        try
        {
            // A collector may throw CancelObjectPicking to stop adding primitives from this
            // object.
            pgeom.node.pickBox(source, filter, region, IPickable.convertCollector(result,pgeom.props));
        }
        catch(CancelObjectPicking e)
        {
            // The cancel is logged as flow control, and pickBox then returns normally.
            TeciLogging.logFlowControlException(e);
        }
    }

    /** Default {@link #getAll} impl */
    public static void getAll(Object source, Consumer<Object> result, IIsectFilter filter)
    {
        // Only the root object itself is reported, and only if the filter accepts it.
        if(filter.acceptPickObject(source))
            result.accept(source);
    }
    
    public static melvotra.geometry.objs.IIsectCollector convertCollector(IIsectCollector pickCollector, IPropsSrc props)
    {
        // Non-face, infinite and validate calls are forwarded unchanged.
        return new melvotra.geometry.objs.IIsectCollector()
        {
            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
            {
                pickCollector.addNonFace(obj, p, type, primIx, primElements);
            }

            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
                    Supplier<Vector3d> getNormal, IPrimElements faceElements)
            {
                // Face hits are the only ones given style: props.get(primIx) looks up the props
                // for the hit primitive's index.
                pickCollector.addFace(obj, p, primIx, getPrim, getNormal, faceElements, props.get(primIx));
            }

            @Override
            public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
            {
                pickCollector.addInfinite(obj, p, type, prim);
            }

            @Override
            public void validate()
            {
                pickCollector.validate();
            }            
        };      
    }
    
    public static melvotra.geometry.objs.IBoxCollector convertCollector(IBoxCollector pickCollector, IPropsSrc props)
    {
        // This is the box version of the same adapter, and a CancelObjectPicking thrown by the
        // target collector passes straight through to the pickBox helper above.
        return new melvotra.geometry.objs.IBoxCollector()
        {
            @Override
            public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking
            {
                pickCollector.addNonFace(obj, primIx, primElements);
            }

            @Override
            public void addFace(Object obj, int primIx, Supplier<Pair<Point3d,Vector3d>> getPointAndNormal, IPrimElements faceElements) throws CancelObjectPicking
            {
                // As with point picks, faces get props keyed by primitive index while non-faces
                // get none.
                pickCollector.addFace(obj, primIx, getPointAndNormal, faceElements, props.get(primIx));
            }
        };      
    }
}

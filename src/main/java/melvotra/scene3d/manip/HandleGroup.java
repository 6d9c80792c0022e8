/*
 * Combines the geometry of every handle into one node and keeps one display property per primitive
 * of that node, so selecting a handle only swaps entries in a property array while the geometry
 * stays fixed. The constructor copies the handles, builds the combined node and its bounds,
 * records for each handle the contiguous range of primitive indices it owns, reads the primitive
 * types and starts every primitive unselected. setSelected rewrites one handle's range and
 * getDisplayGeom pairs the node with the array as it is at that call. The picking methods run each
 * accepted handle's own geometry and report the handle itself as the picked object.
 */
package melvotra.scene3d.manip;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.theUtil;

/**
 * Represents handles associated with a geometry node. The handles may be
 * selected or deselected, and the appearance of the geometry node is modified
 * to reflect this selection state, including the lack of selection. This is
 * changed by changing the prop values associated with the handle geometry, so
 * the structure of the geometry remains static.
 *
 */
public class HandleGroup implements IDisplayableGeomSrc, IPickable {

    /**
     * Shared property sets: face primitives use alpha 50 unselected and 150 selected, all other
     * primitives are fully opaque.
     */
    private final static IPrimProps NON_SEL_FACE = newProp(50, false);
    private final static IPrimProps SEL_FACE = newProp(150, true);
    private final static IPrimProps NON_SEL_OTHER = newProp(255, false);
    private final static IPrimProps SEL_OTHER = newProp(255, true);

    public final List<? extends IHandle> handles;
    public final IGeomNode geom;
    public final AABox bounds;

    /**
     * For each handle, the range [start, end) of its prim property indices.
     */
    private final int[][] d_handleIxes;
    /**
     * One type byte per primitive, indexed the same way as d_flattenedProps.
     */
    private final List<Byte> d_primTypes;
    /**
     * Changed in place by setSelected; getDisplayGeom wraps it in a new FlattenedProps at each
     * call.
     */
    private final IPrimProps[] d_flattenedProps;
    private boolean d_visible = true;

    public HandleGroup(final Collection<? extends IHandle> handles) {
        // Indices passed to setSelected refer to positions in this list and in d_handleIxes.
        this.handles = new ArrayList<>(handles);

        final List<IGeomNode> children = new ArrayList<>(handles.size());
        for (final IHandle handle : handles) {
            children.add(handle.getGeom());
        }
        this.geom = GeomNodeUtil.newNode(children);
        this.bounds = geom.getBoundingBox(new AABox());

        // Determine which props are associated with a specific handle
        int propIx = 0;
        // The ranges rely on the combined node listing each child's primitives consecutively in
        // child order; for example children with 4, 2 and 6 primitives give [0,4), [4,6) and
        // [6,12), so numPrims is 12.
        d_handleIxes = new int[handles.size()][];
        for (int i = 0; i < children.size(); ++i) {
            final IGeomNode child = children.get(i);
            final int nPrims = child.getNumPrims(7);
            d_handleIxes[i] = new int[]{propIx, propIx + nPrims};
            propIx += nPrims;
        }

        // Calculate the prim types.
        d_primTypes = theUtil.iteratorToFiniteStream(geom.iteratePrimTypes())
                .collect(Collectors.toList());
        final int numPrims = propIx;
        // Checks only that the total count agrees with the type stream, and only when assertions
        // are enabled.
        assert d_primTypes.size() == numPrims;

        // Create the list of props which are intially assigned to the prims.
        d_flattenedProps = new IPrimProps[numPrims];
        for (int i = 0; i < numPrims; ++i) {
            // Every primitive starts with its unselected properties.
            d_flattenedProps[i] = chooseProps(i, false);
        }
    }

    /**
     * Type 1 gets the face property sets and every other type gets the other sets, chosen by the
     * selected flag.
     */
    private IPrimProps chooseProps(final int ix, final boolean selected) {
        final byte type = d_primTypes.get(ix);
        switch (type) {
            case 1:
                return (selected ? SEL_FACE : NON_SEL_FACE);
            default:
                return (selected ? SEL_OTHER : NON_SEL_OTHER);
        }
    }

    /**
     * Selected props are yellow with line width 5 and point size 10, unselected props blue with
     * width 3 and point size 7; alpha comes from the caller.
     */
    private static IPrimProps newProp(final int alpha, final boolean selected) {
        final Color color = (selected ? new Color(255, 255, 0, alpha) : new Color(0, 0, 255, alpha));
        final double lineWidth = (selected ? 5 : 3);
        final double pointSize = (selected ? 10 : 7);
        return new IPrimProps.GenericProps(color, null, lineWidth, IPrimProps.DEF_STIPPLE,
                pointSize, 0);
    }

    @Override
    public AABox getBounds() {
        return bounds;
    }

    /**
     * An index past the end fails the assert when assertions are on and is otherwise ignored; the
     * change shows at the next getDisplayGeom call, for example setSelected(1, true) with the
     * ranges above rewrites entries 4 and 5.
     */
    public void setSelected(final int ix, final boolean sel) {
        assert ix < d_handleIxes.length;
        if (ix >= d_handleIxes.length) {
            return;
        }
        final int[] ixes = d_handleIxes[ix];
        for (int i = ixes[0]; i < ixes[1]; ++i) {
            d_flattenedProps[i] = chooseProps(i, sel);
        }
    }

    public IGeomNode getGeom() {
        return geom;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        final IGeomNode geom = getGeom();
        return new DisplayGeom(geom, new FlattenedProps(d_flattenedProps));
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        d_visible = visible;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
        // Returns early when the filter rejects the handle type or there are no handles.
        if (!filter.acceptPickObjType(IHandle.class) || handles.isEmpty()) {
            return;
        }

        final melvotra.geometry.objs.IIsectCollector cIsects = IPickable.convertCollector(isects, DEF_PROPS);
        for (final IHandle handle : handles) {
            if (filter.acceptPickObject(handle)) {
                // Passing the handle as the owner makes each hit report the handle rather than its
                // geometry.
                handle.getGeom().pickPoints(cIsects, filter, handle, rayBegin, rayDirN, maxDist, tester);
            }
        }
    }

    @Override
    public void pickBox(final IBoxCollector result, final IIsectFilter filter, final ConvexHull region) {
        if (!filter.acceptPickObjType(IHandle.class) || handles.isEmpty()) {
            return;
        }

        final melvotra.geometry.objs.IBoxCollector cIsects = IPickable.convertCollector(result, DEF_PROPS);
        for (final IHandle handle : handles) {
            if (filter.acceptPickObject(handle)) {
                try {
                    // A cancelled pick on one handle is swallowed and the loop continues with the
                    // next handle.
                    handle.getGeom().pickBox(handle, filter, region, cIsects);
                } catch (final CancelObjectPicking e) {
                    // Nothing to do
                }
            }
        }
    }

    @Override
    public void getAll(final Consumer<Object> result, IIsectFilter filter) {
        // Reports the accepted handles themselves; with no handles the loop simply adds nothing.
        if (!filter.acceptPickObjType(IHandle.class)) {
            return;
        }

        for (final IHandle handle : handles) {
            if (filter.acceptPickObject(handle)) {
                result.accept(handle);
            }
        }
    }

}

/*
 * Adapts Java-serialized data written by older format versions so it reads into the current
 * classes. The constructor fills a LegacyDictionary with old class names, each paired with the
 * version that introduced its mapping. resolveClass takes the stream's class descriptor and may
 * patch its serialVersionUID before looking the name up. resolveObject takes each object that has
 * been read. It rewrites objects whose stored shape changed in a later version, and swaps units on
 * UnitDouble values. The d_version passed to the constructor decides which of those rewrites
 * apply.
 */
package melvotra;

import java.awt.Color;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.io.LegacyDictionary;
import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.legacy.v1.util.LinkedIdentityHashSet;
import melvotra.legacy.v1.util.ListSet;
import melvotra.legacy.v1.util.theHashMap;
import melvotra.legacy.v1.util.theHashSet;
import melvotra.legacy.v1.util.theLinkedHashMap;
import melvotra.legacy.v1.util.theLinkedHashSet;
import melvotra.legacy.v10.scene3d.geom.DefMaterial;
import melvotra.legacy.v11.scene3d.nativebuffered.CameraRecord;
import melvotra.legacy.v12.util.AcceptAllFilter;
import melvotra.legacy.v12.util.AcceptNoneFilter;
import melvotra.legacy.v12.util.Filters;
import melvotra.legacy.v13.geometry.objs.AProxyGeom;
import melvotra.legacy.v13.geometry.objs.GeomGroup;
import melvotra.legacy.v13.geometry.objs.ShapeGeom;
import melvotra.legacy.v13.geometry.objs.SolidGeom;
import melvotra.legacy.v13.geometry.objs.TransformedGeom;
import melvotra.legacy.v13.scene3d.geom.IUVPrim;
import melvotra.legacy.v13.scene3d.geom.MatAttrs;
import melvotra.legacy.v13.scene3d.geom.UVEmpty;
import melvotra.legacy.v13.scene3d.geom.UVFlattened;
import melvotra.legacy.v13.scene3d.geom.UVGroup;
import melvotra.legacy.v13.scene3d.geom.UVMesh;
import melvotra.legacy.v13.scene3d.geom.UVPoly;
import melvotra.legacy.v13.scene3d.geom.UVUniform;
import melvotra.legacy.v16.cad.BIMType;
import melvotra.legacy.v17.geometry.nmt.Model;
import melvotra.legacy.v4.geometry.objs.Mesh;
import melvotra.legacy.v5.geometry.objs.WallGeom;
import melvotra.legacy.v7.scene3d.geom.IPrimProps;
import melvotra.legacy.v8.io.StreamSources;
import melvotra.legacy.v9.image.Image;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

public class TeciIO {

    /**
     * Format versions in ascending order; the comparisons in resolveObject rely on this numeric
     * ordering.
     */
    public static final int VERSION_001 = 1;
    public static final int VERSION_002 = 2;
    public static final int VERSION_003 = 3;
    public static final int VERSION_004 = 4;
    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;
    public static final int VERSION_008 = 8;
    public static final int VERSION_009 = 9;
    public static final int VERSION_010 = 10;
    public static final int VERSION_011 = 11;
    public static final int VERSION_012 = 12;
    public static final int VERSION_013 = 13;
    public static final int VERSION_014 = 14;
    public static final int VERSION_015 = 15;
    public static final int VERSION_016 = 16;
    public static final int VERSION_017 = 17;
    public static final int VERSION_018 = 18;
    public static final int VERSION_019 = 19;

    /**
     * The newest version; no pre-version rewrite in resolveObject applies at this value.
     */
    public static final int CURR_VERSION = VERSION_019;

    private final int d_version;
    private final LegacyDictionary d_legDictionary;
    /**
     * Maps a unit found in the stream to the unit that should replace it in UnitDouble values.
     */
    private final Map<Unit,Unit> d_unitReplacements;

    public TeciIO(int version) {
        this(version, Collections.<List<Pair<Unit,Unit>>>emptyList());
    }

    public TeciIO(int version, Collection<List<Pair<Unit,Unit>>> unitReplacements) {
        this(version, toUnitMap(unitReplacements));
    }

    /* Flattens all pairs into one map; a later pair for the same unit
     * overrides an earlier one. */
    private static Map<Unit,Unit> toUnitMap(Collection<List<Pair<Unit,Unit>>> unitReplacements) {
        Map<Unit,Unit> d_unitReplacements = new HashMap<>();
        for (List<Pair<Unit,Unit>> replacements : unitReplacements)
            for (Pair<Unit,Unit> repl : replacements)
                d_unitReplacements.put(repl.v1, repl.v2);
        return d_unitReplacements;
    }

    /**
     * The map is kept as given, not copied, so later changes to it affect resolveObject.
     */
    public TeciIO(int version, Map<Unit,Unit> unitReplacements) {
        d_version = version;
        d_unitReplacements = unitReplacements;

        // Must be built before the map calls below, since each one adds to this dictionary.
        d_legDictionary = new LegacyDictionary(version);

        map(VERSION_002, "melvotra.util.LinkedIdentityHashMap", LinkedIdentityHashMap.class);
        map(VERSION_002, "melvotra.util.LinkedIdentityHashSet", LinkedIdentityHashSet.class);
        map(VERSION_002, "melvotra.util.ListSet", ListSet.class);
        map(VERSION_002, "melvotra.util.theHashMap", theHashMap.class);
        map(VERSION_002, "melvotra.util.theHashSet", theHashSet.class);
        map(VERSION_002, "melvotra.util.theLinkedHashMap", theLinkedHashMap.class);
        map(VERSION_002, "melvotra.util.theLinkedHashSet", theLinkedHashSet.class);

        map(VERSION_003, "melvotra.scene3d.nativebuffered.Image", Image.class);

        map(VERSION_005, "melvotra.geometry.objs.Mesh", Mesh.class);

        map(VERSION_006, "melvotra.geometry.objs.WallGeom", WallGeom.class);

        map(VERSION_008, "melvotra.scene3d.geom.IPrimProps$AProps", IPrimProps.AProps.class);
        map(VERSION_008, "melvotra.scene3d.geom.IPrimProps$GenericProps", IPrimProps.GenericProps.class);
        map(VERSION_008, "melvotra.scene3d.geom.IPrimProps$Face", IPrimProps.Face.class);
        map(VERSION_008, "melvotra.scene3d.geom.IPrimProps$Edge", IPrimProps.Edge.class);
        map(VERSION_008, "melvotra.scene3d.geom.IPrimProps$Vertex", IPrimProps.Vertex.class);

        map(VERSION_009, "melvotra.io.StreamSources$FileSrc", StreamSources.FileSrc.class);
        map(VERSION_009, "melvotra.io.StreamSources$ByteArraySrc", StreamSources.ByteArraySrc.class);
        map(VERSION_009, "melvotra.io.StreamSources$ByteBufferSrc", StreamSources.ByteBufferSrc.class);
        map(VERSION_009, "melvotra.io.StreamSources$DecryptSrc", StreamSources.DecryptSrc.class);

        map(VERSION_010, "melvotra.image.Image", Image.class);

        map(VERSION_011, "melvotra.scene3d.geom.DefMaterial", DefMaterial.class);

        map(VERSION_012, "melvotra.scene3d.nativebuffered.CameraRecord", CameraRecord.class);

        map(VERSION_013, "melvotra.util.Filters$Logic", Filters.Logic.class);
        map(VERSION_013, "melvotra.util.Filters$InvertFilter", Filters.InvertFilter.class);
        map(VERSION_013, "melvotra.util.Filters$CompoundFilter", Filters.CompoundFilter.class);
        map(VERSION_013, "melvotra.util.Filters$MultiCompoundFilter", Filters.MultiCompoundFilter.class);
        map(VERSION_013, "melvotra.util.Filters$CachedFilter", Filters.CachedFilter.class);
        map(VERSION_013, "melvotra.util.AcceptAllFilter", AcceptAllFilter.class);
        map(VERSION_013, "melvotra.util.AcceptNoneFilter", AcceptNoneFilter.class);

        map(VERSION_014, "melvotra.scene3d.geom.IUVPrim", IUVPrim.class);
        map(VERSION_014, "melvotra.scene3d.geom.MatAttrs", MatAttrs.class);
        map(VERSION_014, "melvotra.scene3d.geom.UVEmpty", UVEmpty.class);
        // The anonymous class is named through the runtime class of a UVEmpty constant, because
        // such a class cannot be written as a literal.
        map(VERSION_014, "melvotra.scene3d.geom.UVEmpty$1", UVEmpty.UV_OBJ.getClass());

        map(VERSION_014, "melvotra.scene3d.geom.UVFlattened", UVFlattened.class);

        map(VERSION_014, "melvotra.scene3d.geom.UVGroup", UVGroup.class);
        map(VERSION_014, "melvotra.scene3d.geom.UVGroup$Entry", UVGroup.Entry.class);

        map(VERSION_014, "melvotra.scene3d.geom.UVMesh", UVMesh.class);
        map(VERSION_014, "melvotra.scene3d.geom.UVMesh$Prim", UVMesh.Prim.class);

        map(VERSION_014, "melvotra.scene3d.geom.UVPoly", UVPoly.class);
        map(VERSION_014, "melvotra.scene3d.geom.UVUniform", UVUniform.class);

        map(VERSION_014, "melvotra.geometry.objs.AProxyGeom", AProxyGeom.class);
        map(VERSION_014, "melvotra.geometry.objs.GeomGroup", GeomGroup.class);
        map(VERSION_014, "melvotra.geometry.objs.SolidGeom", SolidGeom.class);
        map(VERSION_014, "melvotra.geometry.objs.TransformedGeom", TransformedGeom.class);

        // The WallGeom name was already mapped at VERSION_006 to an older class; this entry maps
        // the same name again under VERSION_015.
        map(VERSION_015, "melvotra.geometry.objs.WallGeom", melvotra.legacy.v14.geometry.objs.WallGeom.class);

        map(VERSION_017, "melvotra.cad.BIMType", BIMType.class);

        map(VERSION_018, "melvotra.geometry.nmt.Model", Model.class);
    }

    private void map(int version, String name, Class clazz) {
        d_legDictionary.addLegClass(version, name, clazz);
    }

    public Class resolveClass(ObjectStreamClass osc) {
        String name = osc.getName();
        // These two names are matched on both name and serialVersionUID, and they bypass the
        // dictionary. A stream whose descriptor has a different UID falls through to the normal
        // lookup.
        if (name.equals("melvotra.geometry.objs.ShapeGeom$ShapePrimitive") && osc.getSerialVersionUID() == 1106115886445448015L)
            return ShapeGeom.ShapePrimitive.class;
        if (name.equals("melvotra.geometry.objs.ShapeGeom$ShapeCurve") && osc.getSerialVersionUID() == 5421416398197187057L)
            return ShapeGeom.ShapeCurve.class;
        // Rewrites the stream's serialVersionUID of a renamed class so it matches the current one
        TriConsumer<String,Long,Long> fixSUID = (cname, oldId, newId) -> {
            if (name.equals(cname) && osc.getSerialVersionUID() == oldId) {
                try {
                    // Writes the final suid field of the descriptor by reflection, so the stream's
                    // UID matches the current class. Any failure is only printed, and resolution
                    // then continues with the unpatched descriptor.
                    theUtil.assignFinalField(osc, ObjectStreamClass.class, "suid", newId);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        fixSUID.accept("melvotra.geometry.objs.ClosedLinearCurve", 8783959934722819851L, 4032153402700153011L);
        // Only the name is passed here, so the UID patch above affects the descriptor and not
        // which class is chosen.
        return d_legDictionary.resolveClass(name);
    }

    public Object resolveObject(Object obj) {
        // The checks run in order and the first match returns. An object gets at most one rewrite,
        // and the UnitDouble replacement is reached only by objects that none of the version
        // checks caught.
        if (d_version < VERSION_004 && obj instanceof NGon)
            return resolvePre4NGon((NGon) obj);
        if (d_version < VERSION_007 && obj instanceof Quad) {
            Quad q = (Quad) obj;
            // A Quad becomes a general polygon over its four corners, in p1 to p4 order.
            return PolyUtil.newPoly(new Point3d[] {q.p1,q.p2,q.p3,q.p4});
        }
        if (d_version < VERSION_016 && obj instanceof melvotra.scene3d.geom.MatAttrs)
            return resolvePre16MatAttrs((melvotra.scene3d.geom.MatAttrs) obj);
        if (d_version < VERSION_017 && obj instanceof BIMType)
            return ((BIMType) obj).convert();
        if (d_version < VERSION_019 && obj instanceof IGeomNode)
            return resolvePre19InvertedAABoxGeom((IGeomNode) obj);
        // Units are replaced whatever the version. The raw value is kept unchanged, so no
        // conversion happens and only the unit label changes.
        if (obj instanceof UnitDouble) {
            UnitDouble ud = (UnitDouble) obj;
            Unit replUnit = d_unitReplacements.get(ud.getUnit());
            if (replUnit != null)
                return new UnitDouble(ud.getRawValue(), replUnit);
        }
        return obj;
    }

    private static IPolygon resolvePre4NGon(NGon poly) {
        Point3d[] points = poly.points;
        // Holds the start index of each loop found in the flat point array.
        List<Integer> loops = new ArrayList<>();
        // Each loop ends where its first point is repeated
        for (int ix = 0; ix < points.length; ) {
            Point3d first = points[ix];
            loops.add(ix++);
            for (; ix < points.length; ) {
                Point3d next = points[ix++];
                if (first.equals(next)) break;
            }
        }
        // With no points or a single loop, the NGon is kept as it is. The closing repeated points
        // stay in the array handed to GeneralPoly.
        if (loops.size() <= 1) return poly;
        return new GeneralPoly(points, theUtil.toIntArray(loops));
    }

    public static melvotra.scene3d.geom.MatAttrs resolvePre16MatAttrs(melvotra.scene3d.geom.MatAttrs attrs) {
        // Older data stored transparency in the diffuse alpha. Here it moves into a gray opacity
        // colour, and the diffuse colour becomes opaque.
        Color diffColor = attrs.get(IMatAttrs.DIFFUSE_COLOR);
        if (diffColor.getAlpha() < 255) {
            int alpha = diffColor.getAlpha();
            Color newDiffuse = new Color(diffColor.getRed(), diffColor.getGreen(), diffColor.getBlue(), 255);
            // For example, diffuse (200,100,50,128) becomes diffuse (200,100,50,255) with opacity
            // (128,128,128). A diffuse alpha of 255 leaves attrs unchanged.
            Color newOpac = new Color(alpha, alpha, alpha);
            attrs = attrs.apply(IMatAttrs.DIFFUSE_COLOR, newDiffuse, IMatAttrs.OPACITY_COLOR, newOpac);
        }
        return attrs;
    }

    private static IGeomNode resolvePre19InvertedAABoxGeom(IGeomNode node) {
        IGeom geom = node.getLocalGeom();
        IGeom resolvedGeom = resolvePre19InvertedAABoxGeom(geom, node.getLocalElements());
        boolean childrenModified = false;
        // Uses a shared empty list when there are no children, because the loop below adds nothing
        // in that case.
        List<IGeomNode> modChildren = node.getChildren().isEmpty() ? Collections.emptyList() :
            new ArrayList<>(node.getChildren().size());
        for (IGeomNode child : node.getChildren()) {
            IGeomNode resolvedChild = resolvePre19InvertedAABoxGeom(child);
            childrenModified |= child != resolvedChild;
            modChildren.add(resolvedChild);
        }
        // The original node is returned when nothing changed, so the caller can detect a change by
        // comparing references, as the child loop above does.
        if (resolvedGeom == geom && !childrenModified) return node;
        // When only the local geometry changed, the existing children are kept by replacing the
        // geometry alone.
        if (!childrenModified) return node.applyLocalGeom(resolvedGeom);
        // Rebuilds the node with its transform and elements kept and the resolved geometry and
        // children swapped in.
        return node.newNode(node.getLocalTransform(), resolvedGeom, node.getLocalElements(), modChildren);
    }

    /**
     * The elements are the per-primitive properties that line up with geom's primitives, and they
     * are narrowed as the recursion descends into groups.
     */
    private static IGeom resolvePre19InvertedAABoxGeom(IGeom geom, IPropertySet elements) {
        if (geom instanceof AABoxGeom) {
            AABoxGeom box = (AABoxGeom) geom;
            IElemSource<Elements.Orient> orients = elements.get(Elements.ORIENT);
            int nPrims = box.getNumPrims(7);

            Iterator<Elements.Orient> orientIt = orients.getPerPrimIterator();
            // The box is marked inverted only when every one of its nPrims orientations is CW, and
            // allMatch stops at the first that is not. With nPrims of zero the stream is empty and
            // allMatch is true, so the box is modified.
            if (Stream.generate(() -> orientIt.next()).limit(nPrims).allMatch(o -> o == Elements.Orient.CW))
                return box.modify(box.min, box.max, box.swizzle, true);
        }
        else if (geom instanceof IProxyGeom) {
            IProxyGeom proxy = (IProxyGeom) geom;
            // A proxy shares its base's primitives, so the same elements are passed down
            // unnarrowed.
            IGeom resolvedBase = resolvePre19InvertedAABoxGeom(proxy.getBase(), elements);
            if (resolvedBase != proxy.getBase())
                return proxy.modify(resolvedBase);
        }
        else if (geom instanceof melvotra.geometry.objs.GeomGroup) {
            melvotra.geometry.objs.GeomGroup group = (melvotra.geometry.objs.GeomGroup) geom;
            int primOffset = 0;
            List<IGeom> newChildren = new ArrayList<>(group.children.size());
            boolean modified = false;
            for (IGeom child : group.children) {
                int nprims = child.getNumPrims(7);
                // Each child sees only its own slice of elements. For children with 6 and 12
                // primitives, the subsets start at offsets 0 and 6 with counts 6 and 12.
                IGeom resolvedChild = resolvePre19InvertedAABoxGeom(child,
                    Elements.subset(elements, primOffset, nprims));
                newChildren.add(resolvedChild);
                modified |= resolvedChild != child;
                primOffset += nprims;
            }
            // A new group is built only if some child changed; otherwise the original geom is
            // returned below.
            if (modified) return group.newGroup(newChildren);
        }
        return geom;
    }

}

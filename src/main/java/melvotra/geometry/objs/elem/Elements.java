/*
 * Static helpers and shared constants for per-element data on geometry (vertex normals, crease
 * flags, face winding and named UV sets), stored in property sets keyed by registered props.
 * Factories fill a mutable LWPropertySet, and finalizeElements collapses any set that holds only
 * default instances into the shared immutable NONE. Many steps compare by identity against shared
 * instances (NONE, NO_NORMAL, NO_UV, ALL_CREASE, NO_CREASE, CCW, CW), and readResolve and
 * transform overrides return those same instances after deserialization or transformation so that
 * these checks keep working. Normals come either from mesh indices (faceted, fully smooth, or
 * clustered by crease angle) or from exploded IGeom faces; crease flags are then derived by
 * comparing normals across undirected shared edges. Face windings are made consistent by flooding
 * across edges shared by at most two faces.
 */
package melvotra.geometry.objs.elem;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.IPropertySet;
import melvotra.util.LWPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

/**
 * Has only static members. Static fields initialise in textual order, so the two registry maps
 * must stay above the ElemProp constants, whose constructors write into them, and each default
 * source must stay above the prop that uses it as its default.
 */
public class Elements {
    /** all registered props by key */
    private static final Map<Object, IPropertySet.Prop<?>> s_allProps = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Holds only ElemProp instances. UV is a plain Prop, so it is registered only in s_allProps;
     * because getDefinedElemProps also filters it out, subset and getPrimElements copy UV maps in
     * a separate loop.
     */
    private static final Map<Object, ElemProp<?>> s_allFixedProps = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Set name that chooseUVItem tries when the requested set is missing.
     */
    public static final String DEFAULT_UVSET_NAME = "teciuv0x193fa";
    /** shared empty, immutable elements instance */
    public static final IPropertySet NONE = new DefElements();
    
    /**
     * Winding order of a face's vertices; normal generation passes isCCW-style checks of it to the
     * polygon normal code to choose the normal's direction.
     */
    public static enum Orient {
        CCW,
        CW;
        
        /**
         * CCW maps to CW and every other value maps to CCW; transformEq applies it under negative
         * scale, and the winding propagation applies it to a face that disagrees with its
         * neighbour.
         */
        public Orient flip() {
            switch (this) {
                case CCW:
                    return CW;
            }
            return CCW;
        }
        
        public boolean isCCW() {
            return this == CCW;
        }
    }
    
    /**
     * Default sources for the UV and normal props. Their EmptyElem class returns the same instance
     * from transform, subset and getPrimSource, so callers can test for them with ==.
     */
    public static final IElemSource<Point2d> NO_UV = new EmptyElem<>(new Point2d(0, 0));
    public static final IElemSource<Vector3d> NO_NORMAL = new EmptyElem<>(new Vector3d(0, 0, 1));
    
    /**
     * Shared uniform crease and orientation sources. UniformDefault.optimize maps any transformed
     * or deserialized uniform holding one of these values back to these instances.
     */
    public static final IElemSource<Boolean> ALL_CREASE = new UniformDefault<>(Boolean.TRUE);
    public static final IElemSource<Boolean> NO_CREASE = new UniformDefault<>(Boolean.FALSE);
    
    public static final IElemSource<Orient> CCW = new UniformDefault<>(Orient.CCW);
    public static final IElemSource<Orient> CW = new UniformDefault<>(Orient.CW);
    
    /** prop for normal per vertex */
    public static final ElemProp<Vector3d> NORMAL = new ElemProp<>(1, "NORMAL", Vector3d.class, NO_NORMAL);
    /** prop for boolean crease per vertex */
    public static final ElemProp<Boolean> CREASE = new ElemProp<>(2, "CREASE", Boolean.class, ALL_CREASE);
    /** prop for face orientation */
    public static final ElemProp<Orient> ORIENT = new ElemProp<>(3, "ORIENT", Orient.class, CCW);
    /** prop for uv per vertex for diffuse texture */
    @Deprecated
    public static final ElemProp<Point2d> UV_DIFFUSE = new ElemProp<>(4, "UV_DIFFUSE", Point2d.class, NO_UV);

    /** uv sets keyed by name */
    public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV = new IPropertySet.Prop<>(5, Collections.emptyMap());

    static {
        // UV is not an ElemProp, so it does not register itself; without this entry
        // getDefinedProps would drop its key and copyOf would lose the UV sets.
        s_allProps.put(UV.key, UV);
    }

    /**
     * Each non-null argument is stored, and the uv source is wrapped in a one-entry UV map under
     * "uvset", the same name the legacy conversion uses. Finalizing the set makes an all-null call
     * return NONE.
     */
    @Deprecated
    /** elements factory method. if all parameters are null, this returns NONE */
    public static IPropertySet newElements(IElemSource<Point2d> uv, IElemSource<Vector3d> normal, IElemSource<Boolean> crease, IElemSource<Orient> orient) {
        IPropertySet result = newElements();
        if (uv != null)
            result.setIfNotDefault(Elements.UV, newUVMap("uvset", uv));
        if (normal != null)
            result.setIfNotDefault(NORMAL, normal);
        if (crease != null)
            result.setIfNotDefault(CREASE, crease);
        if (orient != null)
            result.setIfNotDefault(ORIENT, orient);
        return Elements.finalizeElements(result);
    }
    
    /** shorthand to generate a uv map (for backward compatibility) */
    private static ListMap<String, IElemSource<Point2d>> newUVMap(Object... args) {
        assert args.length % 2 == 0;
        ListMap<String, IElemSource<Point2d>> map = new ListMap<>();
        for (int i = 0; i < args.length; i += 2)
            map.put((String)args[i], (IElemSource<Point2d>)args[i+1]);
        return map;
    }
    
    /** elements factory method taking alternating key/value pairs */
    public static IPropertySet newElements(Object... args) {
        // Example: newElements(NORMAL, n, "uvA", uvSrc) sets NORMAL to n and UV to a map holding
        // "uvA" mapped to uvSrc.
        return newElements(Arrays.asList(args));
    }
    
    /** 
     * elements factory method. 
     * if all the args are defaults, returns NONE
     * 
     * @param args properties in the format [key, value, ...]; String keys are uv set names
     */
    public static IPropertySet newElements(List<?> args) {
        // Only an even count forms complete pairs; the assert checks this only when assertions are
        // enabled.
        assert args.size() % 2 == 0;
        IPropertySet result = newElements();
        Map<String, IElemSource<Point2d>> uvMap = null;
        for (int i = 0;i < args.size(); i += 2) {
            Object key = args.get(i);
            Object val = args.get(i+1);
            // Any String key is read as a UV set name. All such sets collect into one map, created
            // lazily, so a call without them leaves UV unset.
            if (key instanceof String) {
                if (uvMap == null)
                    uvMap = new ListMap<>();
                uvMap.put((String)key, (IElemSource<Point2d>)val);
                continue;
            }
            @SuppressWarnings("unchecked")
            IPropertySet.Prop<Object> prop = (IPropertySet.Prop<Object>)args.get(i);
            result.setIfNotDefault(prop, val);
        }
        // UV is set once after the loop, so named sets gather into a single map wherever they
        // appear among the arguments.
        if (uvMap != null)
            result.setIfNotDefault(Elements.UV, uvMap);
        return Elements.finalizeElements(result);
    }
    
    /**
     * A set without UV_DIFFUSE is returned as it is. Otherwise the work happens on a copy, so the
     * caller's set still holds UV_DIFFUSE. The diffuse source goes into the UV map under "uvset",
     * replacing any set already using that name.
     */
    public static IPropertySet fixLegacy(IPropertySet elems) {
        if (!elems.isDefined(Elements.UV_DIFFUSE))
            return elems;
        IElemSource<Point2d> duv = elems.get(Elements.UV_DIFFUSE);
        elems = copyOf(elems);
        elems.remove(Elements.UV_DIFFUSE);
        Map<String, IElemSource<Point2d>> uv = new ListMap<>(elems.get(Elements.UV));
        uv.put("uvset", duv);
        elems.setIfNotDefault(Elements.UV, uv);        
        return Elements.finalizeElements(elems);
    }
    
    /** create a mutable elements collection */
    public static IPropertySet newElements() {
        // Each call gives a new, empty, mutable set; callers fill it and then pass it to
        // finalizeElements.
        return new LWPropertySet();
    }
    
    /** return a mutable elements collection, replacing NONE with a new one */
    public static IPropertySet makeMutable(IPropertySet elements) {
        // NONE ignores set and remove, so writes meant for it go to a fresh set instead.
        if (elements == NONE)
            return newElements();
        return elements;
    }
    
    /** copy supplied set's props into a new instance */
    public static IPropertySet copyOf(IPropertySet elements) {
        // Only props returned by getDefinedProps are merged, so a key that was never registered in
        // s_allProps is not carried into the copy.
        IPropertySet newElementSet = Elements.newElements();
        newElementSet.merge(elements, getDefinedProps(elements));
        return newElementSet;
    }
    
    /** return NONE if the elements hold no non-default values, otherwise the elements */
    public static IPropertySet finalizeElements(IPropertySet elements) {
        // Empty PropertySet instances skip the prop scan below.
        if (elements instanceof PropertySet && ((PropertySet)elements).size() == 0)
            return NONE; // quick check for empty property sets
        // Values are compared with defVal by identity. A set holding only NORMAL == NO_NORMAL
        // collapses to NONE, but one holding a new ElementUniform of +Z is kept even though it has
        // the same content.
        if (Elements.getDefinedProps(elements).stream().anyMatch(p -> elements.get(p) != p.defVal))
            return elements; // return as is
        return NONE; // default to dummy instance
    }
    
    /** return the known props defined on the elements object */
    public static Collection<IPropertySet.Prop<?>> getDefinedProps(IPropertySet elements) {
        try {
            // Each defined key is mapped to its registered prop, and keys with no registered prop
            // (getProp gives null) are dropped.
            Set<?> keys = elements.getDefinedKeys();
            return theUtil.filter(theUtil.map(keys, k -> getProp(k)), p -> p != null);
        } catch (UnsupportedOperationException e) {
            // The fallback returns every registered prop, including ones not set on elements;
            // callers then read those props' defaults.
            assert false : "All property sets used to store elements should implement IPropertySet.getDefinedKeys";
            return getAllProps();
        }
    }
    
    /** return the elem props defined on the elements object */
    public static Collection<ElemProp<?>> getDefinedElemProps(IPropertySet elements) {
        // Keeps only ElemProp instances, so the UV prop is left out; the raw cast only adjusts the
        // generic type.
        return (Collection)theUtil.filter(getDefinedProps(elements), ElemProp.class);
    }
    
    /**
     * Backs the shared NONE instance. It is shared by every caller, so its writes are discarded to
     * keep it empty.
     */
    private static class DefElements extends PropertySet {
        static final long serialVersionUID = 1L;

        /**
         * Returns the one shared instance on deserialization, so later elements == NONE checks
         * still hold.
         */
        private Object readResolve() throws ObjectStreamException {
            // deserialize back to the shared instance
            return NONE;
        }

        @Override
        public <T> void set(IPropertySet.Prop<T> prop, T val) {
            // no op to force static behaviour
        }

        @Override
        public <T> void remove(IPropertySet.Prop<T> prop) {
            // no op to force static behaviour
        }
    }
    
    /**
     * prototype for standard elements
     * 
     * Note - keyed for fast lookup in place of enums. You may make your own elemprops so long as the key is unique
     */
    public static class ElemProp<ElemT> extends IPropertySet.Prop<IElemSource<ElemT>> {
        /**
         * Returned by toString.
         */
        public final String name;
        /**
         * Element class, compared by getElemProp(key, type).
         */
        public final Class<ElemT> type;
        
        /** 
         * create a new styled elements property. Element props are always automatically added to the
         * static key maps
         */
        public ElemProp(Object key, String name, Class<ElemT> type, IElemSource<ElemT> emptyVal) {
            // Registers the prop in both maps. Registering another prop under the same key
            // replaces the earlier one in both maps.
            super(key, emptyVal);
            this.type = type;
            this.name = name;
            s_allProps.put(key, this);
            s_allFixedProps.put(key, this);
        }
        
        @Override
        public String toString() {
            return name;
        }
    }
    
    /** returns all standard properties ever created (warning - this may change at any time) */
    public static Collection<IPropertySet.Prop<?>> getAllProps() {
        // Returns the values view of the synchronized registry, so props registered later also
        // appear in it.
        return s_allProps.values();
    }
    
    /** returns all standard properties ever created (warning - this may change at any time) */
    public static Collection<ElemProp<?>> getAllElemProps() {
        return s_allFixedProps.values();
    }
    
    /** return the prop associated with a key */
    public static IPropertySet.Prop<?> getProp(Object key) {
        // Returns null for a key that was never registered; getDefinedProps filters those nulls
        // out.
        return s_allProps.get(key);
    }
    
    /** return the prop associated with a key */
    public static ElemProp<?> getElemProp(Object key) {
        return s_allFixedProps.get(key);
    }
    
    /** return the elem property associated with a key and class */
    public static <T> ElemProp<T> getElemProp(Object key, Class<T> type) {
        // Returns null when the key is unknown or registered with another element class. Example:
        // key 1 with Vector3d.class gives NORMAL, and key 1 with Boolean.class gives null.
        ElemProp<?> prop = getElemProp(key);
        if (prop != null && prop.type.equals(type))
            return (ElemProp<T>)prop;
        return null;
    }
    
    /** minimum dot product between 2 unit normals that are within 1 degree of each other */
    private static final double CREASE_FROM_NORMAL_DOT_TOL = Math.cos(Math.toRadians(1));
    
    /**
     * Only valid for unit vectors. Two unit normals 2 degrees apart have a dot of about 0.99939,
     * which is below the tolerance, so they count as different.
     */
    private static boolean normalsEqual(Vector3d v1, Vector3d v2) {
        return v1.dot(v2) >= CREASE_FROM_NORMAL_DOT_TOL;
    }
    
    /** create faceted or smooth normals for the faces of the geometry. returns NO_NORMAL if there are no faces */
    public static IElemSource<Vector3d> generateNormals(IGeom geom, IElemSource<Orient> faceOrients, boolean smooth) {
        // Zero when the geometry has no prims, or when its counts for arguments 1 and 7 differ, so
        // the method returns NO_NORMAL.
        int nfaces = getAllFaceCount(geom);
        if (nfaces == 0)
            return Elements.NO_NORMAL;
        List<IFace> faces = GeomUtil.explode(geom, IFace.class);
        
        if (smooth) {
            // Keyed by vertex position, using Point3d value equality, so faces that meet at the
            // same coordinates share one summed normal even when their points are separate
            // objects. The Pair's first value is the entry's creation index, used for the index
            // array below.
            Map<Point3d, Pair<Integer, Vector3d>> normals = new LinkedHashMap<>();
            // The index is the map size when the entry is created, so entries are numbered 0, 1, 2
            // in the order they are first seen.
            Function<Point3d, Pair<Integer, Vector3d>> newNormal = p -> new Pair<>(normals.size(), new Vector3d());
            int vertsPerPrim = 0;
            for (int i = 0;i < faces.size();i++) {
                IFace face = faces.get(i);
                int nPolyVerts = -1;
                // A face's orientation is read at its position in the exploded list, so
                // faceOrients must follow the same prim order.
                if (face instanceof IPolygon poly) {
                    nPolyVerts = PolyUtil.getNumVerts(poly);
                    boolean ccw = (faceOrients.getPrimElement(i) == Orient.CCW);
                    Vector3d normal = poly.getNormal(ccw);
                    for (Point3d vert : PolyUtil.getAllVerts(poly, false))
                        normals.computeIfAbsent(vert, newNormal).v2.add(normal);
                }
                // Starts at 0, takes the first face's vertex count, and becomes -1 when any count
                // differs or a face is not a polygon (count -1). Example: counts 3, 3, 3 give 3,
                // while 3 then 4 gives -1.
                if (vertsPerPrim == 0)
                    vertsPerPrim = nPolyVerts;
                else if (vertsPerPrim != nPolyVerts)
                    vertsPerPrim = -1; // jagged prim mesh
            }
            for (Pair<Integer, Vector3d> normal : normals.values())
                normal.v2.normalize();
            
            // Empty only when no face was a polygon.
            if (normals.isEmpty())
                return NO_NORMAL;
            
            Vector3d n1 = normals.values().iterator().next().v2;
            // If every position's normal lies within 1 degree of the first one, as on a flat
            // plane, a single uniform normal is returned.
            if (normals.values().stream().allMatch(p -> normalsEqual(p.v2, n1)))
                return new ElementUniform<>(n1);
            
            // all prims are polygons with the same vertex count: store the normals indexed per prim vertex
            if (vertsPerPrim > 0) {
                Vector3d[] normalArr = new Vector3d[normals.size()];
                int ix = 0;
                for (Pair<Integer, Vector3d> normal : normals.values())
                    normalArr[ix++] = normal.v2;
                if (theUtil.isUniform(normalArr))
                    return new ElementUniform<>(normalArr[0]);
                
                // One index per face corner. Each corner points to the shared normal for its
                // position, so corners at the same coordinates reuse one array entry.
                int[] indices = new int[nfaces * vertsPerPrim];
                ix = 0;
                for (IFace face : faces) {
                    assert face instanceof IPolygon;
                    IPolygon poly = (IPolygon)face;
                    for (Point3d vert : PolyUtil.getAllVerts(poly, false)) {
                        Pair<Integer, Vector3d> pair = normals.get(vert);
                        indices[ix++] = pair.v1;
                    }
                }
                return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, normalArr, indices, vertsPerPrim);
            }
            
            // Mixed vertex counts: one source per face through the builder. Polygons get their
            // corner normals, as a uniform when all corners match or an ElementPoly otherwise, and
            // non-polygons get NO_NORMAL.
            ElementBuilder<Vector3d> builder = ElementBuilders.normal();
            for (IFace face : faces) {
                if (face instanceof IPolygon poly) {
                    Point3d[] pverts = PolyUtil.getAllVerts(poly, false);
                    Vector3d[] fnorms = new Vector3d[pverts.length];
                    for (int j = 0;j < pverts.length;j++)
                        fnorms[j] = normals.get(pverts[j]).v2;
                    
                    IElemSource<Vector3d> fsrc;
                    if (theUtil.isUniform(fnorms))
                        fsrc = new ElementUniform<>(fnorms[0]);
                    else
                        fsrc = new ElementPoly<>(fnorms);
                    builder.add(fsrc, 1);
                } else {
                    builder.add(NO_NORMAL, 1);
                }
            }
            
            return builder.finish();
        } else {
            // Faceted: one normal per face, in face order, with +Z for any face that is not a
            // polygon.
            Vector3d[] normals = new Vector3d[nfaces];
            int vertsPerPrim = 0;
            int ix = 0;
            for (int i = 0;i < faces.size();i++) {
                IFace face = faces.get(i);
                int nPolyVerts = -1;
                if (face instanceof IPolygon poly) {
                    nPolyVerts = PolyUtil.getNumVerts(poly);
                    boolean ccw = (faceOrients.getPrimElement(i) == Orient.CCW);
                    normals[ix] = poly.getNormal(ccw);
                } else {
                    normals[ix] = GeomConstants.VEC3D_ZPOS;
                }
                if (vertsPerPrim == 0)
                    vertsPerPrim = nPolyVerts;
                else if (vertsPerPrim != nPolyVerts)
                    vertsPerPrim = -1; // jagged prim mesh
                ix++;
            }
            Vector3d n1 = normals[0];
            // Uses the 1-degree comparison, so nearly parallel faces collapse to the first face's
            // normal.
            if (theUtil.isUniform(normals, Elements::normalsEqual))
                return new ElementUniform<>(n1);
            
            if (vertsPerPrim > 0)
                return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, normals, vertsPerPrim);

            // Jagged vertex counts cannot use a fixed-stride mesh, so each face gets its own
            // uniform source.
            ElementBuilder<Vector3d> builder = ElementBuilders.normal();
            for (int i = 0;i < nfaces;i++)
                builder.add(new ElementUniform<>(normals[i]), 1);
            return builder.finish();
        }
    }
    
    /** create faceted or smooth normals. returns NO_NORMAL if the mesh isn't made of faces */
    public static IElemSource<Vector3d> generateNormals(Mesh mesh, IElemSource<Orient> faceOrients, boolean smooth) {
        // A smooth request maps to a crease angle of PI and a faceted one to 0, which chooses a
        // branch of the crease-angle overload.
        return generateNormals(mesh, faceOrients, smooth ? Math.PI : 0);
    }

    /**
     * One cluster of face normals at a vertex. protoNormal is the first face normal that started
     * the cluster, and normalSum accumulates all of its members.
     */
    private static class NormalCount {
        public final Vector3d protoNormal;
        public final Vector3d normalSum;
        public NormalCount(Vector3d initNormal) {
            protoNormal = initNormal;
            // The sum is a separate vector because add and normalize change it in place. If it
            // shared the face normal, later clustering at other vertices would compare against an
            // altered faceNormals entry.
            normalSum = new Vector3d(initNormal);
        }
    }

    /** create normals smoothed up to the given crease angle. returns NO_NORMAL if the mesh isn't made of faces */
    public static IElemSource<Vector3d> generateNormals(Mesh mesh, IElemSource<Orient> faceOrients, double creaseAngle) {
        // Only prim types 2 and 3 are treated as faces (see isFaceType); other meshes get
        // NO_NORMAL.
        if (!isFaceType(mesh.primtype))
            return NO_NORMAL;

        final int vertsPerPrim = Mesh.getNumVertsPerElement(mesh.primtype);
        // A crease angle of 0 gives one normal per face, PI or more gives one averaged normal per
        // vertex, and anything between groups faces per vertex by angle.
        final boolean faceted = (creaseAngle == 0);
        final boolean smooth = creaseAngle >= Math.PI;
        if (!faceted && !smooth) {
            Vector3d[] faceNormals = new Vector3d[mesh.indices.length / vertsPerPrim];
            Point3d[] buffer = new Point3d[vertsPerPrim];
            // Arrays.asList gives a fixed list backed by buffer, so refilling buffer for each prim
            // changes what plist shows, and one list serves all prims.
            List<Point3d> plist = Arrays.asList(buffer);
            // first compute face normals
            for (int offset = 0, primIx = 0;offset < mesh.indices.length;primIx++) {
                for (int v = 0;v < vertsPerPrim;v++) {
                    int vix = mesh.indices[offset + v];
                    buffer[v] = mesh.vertices[vix];
                }
                boolean ccw = (faceOrients.getPrimElement(primIx) == Orient.CCW);
                Vector3d normal = Util3D.simplePolygonNormal(plist, ccw);
                // When the polygon normal comes back null, +Z is used so later dot products and
                // sums never hit null.
                if (normal == null)
                    normal = GeomConstants.VEC3D_ZPOS;
                faceNormals[primIx] = normal;
                offset += vertsPerPrim;
            }
            
            // construct a normal map for each vertex index

            final double minDot = Math.cos(creaseAngle);
            // For each vertex, the list of normal clusters formed there. whichNormals records, for
            // each index slot, which cluster that corner joined.
            List<NormalCount>[] allVertNormals = new List[mesh.vertices.length];
            NormalCount[] whichNormals = new NormalCount[mesh.indices.length];
            
            for (int offset = 0, primIx = 0;offset < mesh.indices.length;primIx++) {
                Vector3d faceNormal = faceNormals[primIx];
                for (int v = 0;v < vertsPerPrim;v++) {
                    int vix = mesh.indices[offset + v];
                    List<NormalCount> vertNormals = allVertNormals[vix];
                    if (vertNormals == null) {
                        // first occurrence of the vertex, initialize its normal list
                        vertNormals = new ArrayList<>(5);
                        allVertNormals[vix] = vertNormals;
                        NormalCount count = new NormalCount(faceNormal);
                        vertNormals.add(count);
                        whichNormals[offset + v] = count;
                    } else {
                        // join a normal of this vertex within the crease angle, else start a new one
                        NormalCount bestNormal = null;
                        // bestDot starts at minDot, so a cluster is chosen only if its dot with
                        // the face normal reaches the crease threshold (compared with a 1e-06
                        // tolerance by theUtil.ge). Raising bestDot to each accepted dot keeps the
                        // closest cluster. Example: creaseAngle 30 degrees gives minDot of about
                        // 0.866, so the three faces at a cube corner, with dot 0, form three
                        // clusters.
                        double bestDot = minDot;
                        for (NormalCount adjNormal : vertNormals) {
                            // Comparing against the cluster's first normal rather than its running
                            // sum keeps the cluster from drifting as members are added.
                            double dot = adjNormal.protoNormal.dot(faceNormal);
                            if (theUtil.ge(dot, bestDot, 1e-06)) {
                                bestNormal = adjNormal;
                                bestDot = dot;
                            }
                        }
                        if (bestNormal == null) {
                            bestNormal = new NormalCount(faceNormal);
                            vertNormals.add(bestNormal);
                        } else {
                            bestNormal.normalSum.add(faceNormal);
                        }
                        whichNormals[offset + v] = bestNormal;
                    }
                }
                offset += vertsPerPrim;
            }
            // now create the array of per prim vertex normals, normalized
            for (List<NormalCount> vertNormals : allVertNormals)
                if (vertNormals != null)
                    for (NormalCount n : vertNormals)
                        n.normalSum.normalize();
            // Corners in the same cluster share the same Vector3d object.
            Vector3d[] normals = new Vector3d[mesh.indices.length];
            for (int i = 0;i < mesh.indices.length;i++)
                normals[i] = whichNormals[i].normalSum;
            // One normal per index slot, so the mesh needs no separate index array.
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, normals, vertsPerPrim);
        } else {
            // Faceted: one normal per prim. Smooth: one normal per vertex, later reached through
            // mesh.indices.
            int numNorms = faceted ? (mesh.indices.length / vertsPerPrim) : mesh.vertices.length;
            Vector3d[] normals = new Vector3d[numNorms];
            // Only the smooth path needs zero-initialized vectors, because it accumulates into
            // them.
            if (smooth)
                for (int i = 0;i < mesh.vertices.length;i++)
                    normals[i] = new Vector3d(0, 0, 0);
            Point3d[] buffer = new Point3d[vertsPerPrim];
            List<Point3d> plist = Arrays.asList(buffer);
            for (int offset = 0, primIx = 0;offset < mesh.indices.length;primIx++) {
                for (int v = 0;v < vertsPerPrim;v++)
                    buffer[v] = mesh.vertices[mesh.indices[offset + v]];
                boolean ccw = (faceOrients.getPrimElement(primIx) == Orient.CCW);
                Vector3d normal = Util3D.simplePolygonNormal(plist, ccw);
                if (normal == null)
                    normal = GeomConstants.VEC3D_ZPOS;

                if (smooth) {
                    for (int v = 0;v < vertsPerPrim;v++)
                        normals[mesh.indices[offset + v]].add(normal);
                } else {
                    // offset / vertsPerPrim equals primIx here, so entries follow prim order.
                    normals[offset / vertsPerPrim] = normal;
                }
                offset += vertsPerPrim;
            }
            if (smooth) {
                for (int v = 0;v < mesh.vertices.length;v++)
                    normals[v].normalize();
                // Passing mesh.indices makes each prim corner read the normal of the vertex it
                // references.
                return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, normals, mesh.indices, vertsPerPrim);
            } else {
                // ElementMesh.DIRECT is passed in place of an index array, with one entry per
                // prim.
                return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, normals, ElementMesh.DIRECT, vertsPerPrim);
            }
        }
    }
    
    /**
     * Callback for the winding pass: face index, that face's index offset, edge position, and an
     * output array for the directed edge.
     */
    private interface TriIntAndObjConsumer<T> {
        public void accept(int i1, int i2, int i3, T t);
    }
    
    /**
     * Prim types 2 and 3 are the ones treated as faces by the crease-angle normal generation and
     * the winding pass.
     */
    private static boolean isFaceType(int type) {
        switch (type) {
            case 2:
            case 3:
                return true;
        }
        return false;
    }
    
    /**
     * Attempt to make a consistent set of winding orders for connected faces. Edges shared by more than two faces
     * are not used to propagate orientation.
     * <p>
     * Note: this will not modify the mesh itself
     */
    public static IElemSource<Orient> fixFaceOrients(Mesh mesh, IElemSource<Orient> faceOrients, IPropsSrc props) {
        if (!isFaceType(mesh.primtype))
            return faceOrients;
        // Seeds with the lowest unvisited face for each connected region and floods outward
        // through an explicit stack. Each reached neighbour is flipped if it traverses the shared
        // edge in the same direction as the current face, so a region's windings end up matching
        // its seed. Edges used by more than two faces never pass orientation on, and faces reached
        // only through them become seeds of their own.
        int nfaces = mesh.getNumPrims(1);
        // closed marks faces whose orientation is settled; open is the stack of settled faces
        // whose edges are still to be examined.
        BitSet closed = new BitSet(nfaces);
        Deque<Integer> open = new ArrayDeque<>();
        
        // get all faces adjacent to an edge
        Map<IxEdge, List<int[]>> faceAdjancency = getFaceAdjacency(mesh);
        
        int nvertsPerPrim = mesh.getNumVertsPerPrim();
        ElementMesh<Orient> orientMesh = faceOrients.generate(Orient.class, (List<? extends IPolygon>)(List)mesh.getPrimitives(), faceOrients, props, nvertsPerPrim, false);
        // result holds one Orient per face and is changed in place as faces are flipped; the
        // getEdge lambda reads from it.
        Orient[] result = theUtil.toArray(orientMesh.subList(0, nfaces));

        // Scratch arrays reused by every getEdge call, so both edges must be compared before the
        // next call overwrites them.
        int[] f1edge = new int[2];
        int[] f2edge = new int[2];
        
        // Writes a face's edge as it is traversed under the face's current orientation, reversing
        // it for CW. Example: face indices (4, 7, 9) marked CW give edge 0 as 7 to 4.
        TriIntAndObjConsumer<int[]> getEdge = (fix, foffset, eix, edge) -> {
            int e1 = mesh.indices[foffset + eix];
            // The modulo wraps the last corner back to the first, closing the polygon.
            int e2 = mesh.indices[foffset + (eix+1) % nvertsPerPrim];
            Orient orient = result[fix];
            // if clockwise, reverse the edge direction
            if (orient != Orient.CCW) {
                int t = e1;
                e1 = e2;
                e2 = t;
            }
            edge[0] = e1;
            edge[1] = e2;
        };
        
        // Repeats until every face is settled, so disconnected regions each get their own seed.
        while (closed.cardinality() != nfaces) {
            // The seed keeps its given orientation and becomes the reference for its region.
            int seed = closed.nextClearBit(0);
            open.push(seed);
            closed.set(seed);
            while (!open.isEmpty()) {
                int face = open.pop();
                int f1offset = face * nvertsPerPrim;

                for (int k = 0;k < nvertsPerPrim;k++) {
                    getEdge.accept(face, f1offset, k, f1edge);
                    IxEdge edge = new IxEdge(f1edge[0], f1edge[1]);
                    List<int[]> adjFaces = faceAdjancency.get(edge);
                    assert adjFaces != null;
                    // Only edges used by one or two faces pass orientation on; shared entries have
                    // no single consistent neighbour.
                    if (adjFaces.size() <= 2) {
                        for (int[] adjFace : adjFaces) {
                            int face2 = adjFace[0];
                            // Faces are marked closed before being pushed, so each face is set
                            // once and never flipped again later.
                            if (face2 != face && !closed.get(face2)) {
                                closed.set(face2);
                                int f2offset = face2 * nvertsPerPrim;
                                getEdge.accept(face2, f2offset, adjFace[1], f2edge);
                                // Consistent neighbours run a shared edge in opposite directions.
                                // Example: CCW face (0, 1, 2) has edge 1 to 2, and CCW neighbour
                                // (1, 2, 3) also has 1 to 2, so the neighbour is flipped.
                                if (f1edge[0] == f2edge[0] && f1edge[1] == f2edge[1])
                                    result[face2] = result[face2].flip();
                                open.push(face2);
                            }
                        }
                    }
                }
            }
        }

        // Collapses to one uniform orientation when every face agrees.
        if (theUtil.isUniform(result))
            return new ElementUniform<>(result[0]);
        else
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, result, nvertsPerPrim);
    }
    
    /** get all adjacent face indices for an edge */
    private static Map<IxEdge, List<int[]>> getFaceAdjacency(Mesh mesh) {
        // get all faces adjacent to an edge
        Map<IxEdge, List<int[]>> adjFaces = new HashMap<>();
        // The key is ignored; every new edge gets an empty list.
        Function<IxEdge, List<int[]>> newList = i -> new ArrayList<>();
        final int vertsPerPrim = mesh.getNumVertsPerPrim();
        for (int offset = 0, primIx = 0;offset < mesh.indices.length;primIx++) {
            for (int v = 0;v < vertsPerPrim;v++) {
                int i1 = mesh.indices[offset + v];
                int i2 = mesh.indices[offset + (v+1) % vertsPerPrim];
                IxEdge ie = new IxEdge(i1, i2);
                List<int[]> faces = adjFaces.computeIfAbsent(ie, newList);
                // Each entry is {prim index, edge start corner}. Entries are added in prim order,
                // so the first entry in a list is the earliest face using that edge.
                faces.add(new int[] { primIx, v });
            }
            offset += vertsPerPrim;
        }
        return adjFaces;
    }
    
    /** create a default crease from the difference between normals */
    public static IElemSource<Boolean> generateCreasesFromNormals(Mesh mesh, IPropsSrc props, IElemSource<Vector3d> normalSrc, IElemSource<Orient> faceOrients) {
        // Normals are expanded to a mesh indexed by prim and corner; if none can be generated,
        // every edge counts as a crease.
        ElementMesh<Vector3d> normals = normalSrc.generate(Vector3d.class, mesh, faceOrients, props);
        if (normals == null)
            return ALL_CREASE;
        Map<IxEdge, List<int[]>> adjFaces = getFaceAdjacency(mesh);
        
        final int vertsPerPrim = mesh.getNumVertsPerPrim();
        // One flag per corner slot, describing the edge from corner v to corner v+1.
        Boolean[] creases = new Boolean[mesh.indices.length];
        int genCount = 0;
        int creaseCount = 0;
        for (int offset = 0;offset < mesh.indices.length;offset += vertsPerPrim) {
            for (int v = 0;v < vertsPerPrim;v++) {
                int i1 = mesh.indices[offset + v];
                int i2 = mesh.indices[offset + (v+1) % vertsPerPrim];
                IxEdge ie = new IxEdge(i1, i2);
                List<int[]> faces = adjFaces.get(ie);
                int[] fv0 = faces.get(0);
                // Only the slot in the earliest face using an undirected edge is computed. Later
                // slots for the same edge are set to FALSE and rely on that first slot to carry
                // the edge's crease.
                if (fv0[1] != v || fv0[0] != (offset / vertsPerPrim)) {
                    // second edge dup, depend on first edge being used
                    creases[offset + v] = Boolean.FALSE;
                } else {
                    Boolean crease = Boolean.FALSE;
                    // An edge used by a single face is a boundary and always a crease.
                    if (faces.size() == 1) {
                        crease = Boolean.TRUE;
                    } else if (normals.mapping != ElementMesh.Mapping.ALL_SAME) {
                        // The first entry is this face, so corner fv0[1] is v, which holds vertex
                        // i1.
                        Vector3d n0 = normals.getPrimVertElement(fv0[0], fv0[1]);
                        for (int j = 1;j < faces.size();j++) {
                            int[] fv1 = faces.get(j);
                            int fv1offset = fv1[0] * vertsPerPrim;
                            int fv1v = fv1[1];
                            int fv1i = mesh.indices[fv1offset + fv1v];
                            // The other face may run the shared edge either way, so the corner
                            // holding i1 is searched at the edge start, then the next corner, then
                            // the previous one. Example: with 3 corners and fv1[1] = 2, corners 2,
                            // 0 and 1 are tried.
                            if (fv1i != i1) {
                                fv1v = (fv1[1] + 1) % vertsPerPrim;
                                fv1i = mesh.indices[fv1offset + fv1v];
                                if (fv1i != i1) {
                                    fv1v = (fv1[1] + vertsPerPrim - 1) % vertsPerPrim;
                                    fv1i = mesh.indices[fv1offset + fv1v];
                                    assert fv1i == i1;
                                }
                            }
                            Vector3d n1 = normals.getPrimVertElement(fv1[0], fv1v);
                            // Normals are compared only at endpoint i1. The edge is a crease if
                            // any face's normal there differs by more than 1 degree.
                            if (!normalsEqual(n0, n1)) {
                                crease = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                    genCount++;
                    if (crease)
                        creaseCount++;
                    creases[offset + v] = crease;
                }
            }
        }
        // genCount counts only first-occurrence slots. All of them creased gives ALL_CREASE and
        // none gives NO_CREASE; duplicate FALSE slots affect neither count.
        if (genCount == creaseCount)
            return ALL_CREASE;
        if (creaseCount == 0)
            return NO_CREASE;
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, creases, ElementMesh.DIRECT, vertsPerPrim);
    }
    
    private static int getAllFaceCount(IGeom geom) {
        // Returns the count for argument 1 only when it is nonzero and equal to the count for
        // argument 7; otherwise returns 0.
        int nfaces = geom.getNumPrims(1);
        if (nfaces == 0 || geom.getNumPrims(7) != nfaces)
            return 0;
        return nfaces;
    }
    
    /**
     * Groups consecutive prims by vertex count, with 0 for non-polygons. As used below, the
     * processor receives each run, its start index and its shared count.
     */
    public static <T extends IPrimitive> void processSimilarPolys(List<T> prims, TriConsumer<List<T>, Integer, Integer> processor) {
        Function<T, Integer> getVertCount = face -> { if (face instanceof IPolygon) return PolyUtil.getNumVerts((IPolygon)face); return 0; };
        theUtil.groupSequentialMatches(prims, getVertCount, processor);
    }

    /**
     * Groups consecutive prims by whether they are polygons; the processor gets the run, its start
     * and the boolean.
     */
    public static <T extends IPrimitive> void processPolys(List<T> prims, TriConsumer<List<T>, Integer, Boolean> processor) {
        Function<T, Boolean> getIsPoly = prim -> prim instanceof IPolygon;
        theUtil.groupSequentialMatches(prims, getIsPoly, processor);
    }

    /**
     * Groups consecutive prims by whether they are faces; the processor gets the run, its start
     * and the boolean.
     */
    public static <T extends IPrimitive> void processFaces(List<T> prims, TriConsumer<List<T>, Integer, Boolean> processor) {
        Function<T, Boolean> getIsFace = prim -> prim instanceof IFace;
        theUtil.groupSequentialMatches(prims, getIsFace, processor);
    }

    /** create a default crease from the difference between normals */
    public static IElemSource<Boolean> generateCreasesFromNormals(IGeom geom, IPropsSrc props, IElemSource<Vector3d> normalSrc, IElemSource<Orient> orientSrc) {
        // Supplies a callback that does nothing, so progress checks cost nothing.
        return generateCreasesFromNormals(() -> {}, geom, props, normalSrc, orientSrc);
    }
    
    public static IElemSource<Boolean> generateCreasesFromNormals(Runnable validateProgress, IGeom geom, IPropsSrc props, IElemSource<Vector3d> normalSrc, IElemSource<Orient> orientSrc) {
        // Returns crease flags in two passes over runs of faces with equal vertex counts. The
        // first pass records, for every undirected edge (keyed by positions) and each of its
        // endpoints, the normal each face has at that corner. The second pass marks an edge as a
        // crease when only one face contributed, or when the normals at either endpoint spread
        // more than 1 degree. validateProgress runs throughout, so a caller-supplied check runs
        // regularly during long loops.
        if (normalSrc == NO_NORMAL)
            return CREASE.defVal;
        
        int nfaces = getAllFaceCount(geom);
        if (nfaces == 0)
            return CREASE.defVal;
        
        List<IFace> faces = GeomUtil.explode(geom, IFace.class);
        
        validateProgress.run();
        
        // Keyed by the PEdge edge, then by endpoint, each list holding one normal per face corner
        // at that endpoint.
        Map<PEdge, Map<Point3d, List<Vector3d>>> edgeNormals = new LinkedHashMap<>();
        Function<PEdge, Map<Point3d, List<Vector3d>>> newMap = i -> new ListMap<>();
        Function<Point3d, List<Vector3d>> newNormList = i -> new ArrayList<>();
        
        processSimilarPolys(faces, (ufaces, start, nfverts) -> {
            validateProgress.run();
            // Runs of non-polygons contribute nothing here and get ALL_CREASE in the second pass.
            if (nfverts == 0)
                return;

            int ucount = ufaces.size();
            // Subsetting with the run's start and size lines up props, normals and orientations
            // with the run's faces.
            IPropsSrc uprops = props.subset(start, ucount);
            IElemSource<Vector3d> unormals = normalSrc.subset(start, ucount);
            IElemSource<Orient> uorients = orientSrc.subset(start, ucount);
            // subset on NO_NORMAL returns the same instance, so an identity test is enough to skip
            // runs without normals.
            if (unormals == Elements.NO_NORMAL)
                return;

            ElementMesh<Vector3d> normals = unormals.generate(Vector3d.class, (List<? extends IPolygon>)(List)ufaces, uorients, uprops, nfverts, false);
            
            for (int polyix = 0;polyix < ufaces.size();polyix++) {
                validateProgress.run();
                IFace face = ufaces.get(polyix);
                assert face instanceof IPolygon;
                IPolygon poly = (IPolygon)face;
                // get all edges for a face w/ their normal set
                int poffset = 0;
                for (int loop = 0;loop < poly.getNumLoops();loop++) {
                    validateProgress.run();
                    int nlverts = poly.getNumPoints(loop);
                    for (int v = 0;v < nlverts;v++) {
                        int e1 = v;
                        int e2 = (v+1) % nlverts;
                        Point3d i1 = poly.getPoint(loop, e1);
                        Point3d i2 = poly.getPoint(loop, e2);
                        PEdge ie = new PEdge(i1, i2);
                        Map<Point3d, List<Vector3d>> avertNorms = edgeNormals.computeIfAbsent(ie, newMap);
                        List<Vector3d> vertNorms1 = avertNorms.computeIfAbsent(i1, newNormList);
                        List<Vector3d> vertNorms2 = avertNorms.computeIfAbsent(i2, newNormList);
                        // Each face adds one normal per endpoint, so an edge shared by two faces
                        // ends with two normals at each endpoint.
                        vertNorms1.add(normals.getPrimVertElement(polyix, poffset + e1));
                        vertNorms2.add(normals.getPrimVertElement(polyix, poffset + e2));
                    }
                    poffset += nlverts;
                }
            }            
        });
            
        /*
         * Compare all the normals associated with the edge to determine whether they're 'about equal', that
         * is, within 1 degree of each other. If they are, the edge is not a crease.
         */
        BiPredicate<Vector3d, Vector3d> nequals = Elements::normalsEqual;
        ElementBuilder<Boolean> builder = ElementBuilders.crease();
        processSimilarPolys(faces, (ufaces, start, nfverts) -> {
            validateProgress.run();
            if (nfverts == 0) {
                builder.add(ALL_CREASE, ufaces.size());
                return;
            }

            Boolean[] creases = new Boolean[ufaces.size() * nfverts]; // we have the correct number of verts
            int ix = 0;
            for (int polyix = 0;polyix < ufaces.size();polyix++) {
                IFace face = ufaces.get(polyix);
                assert face instanceof IPolygon;
                IPolygon poly = (IPolygon)face;
                for (int loop = 0;loop < poly.getNumLoops();loop++) {
                    validateProgress.run();
                    int nlverts = poly.getNumPoints(loop);
                    for (int v = 0;v < nlverts;v++) {
                        Point3d i1 = poly.getPoint(loop, v);
                        Point3d i2 = poly.getPoint(loop, (v+1) % nlverts);
                        PEdge ie = new PEdge(i1, i2);
                        Map<Point3d, List<Vector3d>> avertNorms = edgeNormals.get(ie);
                        Boolean crease; 
                        // No entry means the edge was never recorded, as in a run skipped for
                        // lacking normals, so it counts as a crease.
                        if (avertNorms == null) {
                            crease = Boolean.TRUE;
                        } else {
                            List<Vector3d> i1Norms = avertNorms.get(i1);
                            List<Vector3d> i2Norms = avertNorms.get(i2);
                            // A single normal at i1 means only one face used the edge, a boundary;
                            // otherwise the edge is a crease when normals at either endpoint are
                            // not all within 1 degree.
                            crease = (i1Norms.size() == 1 || !theUtil.isUniform(i1Norms, nequals) ||
                                    !theUtil.isUniform(i2Norms, nequals));
                        }
                        creases[ix++] = crease;
                    }
                }
            }
            
            validateProgress.run();
            IElemSource<Boolean> ucreases;
            // Runs with identical flags collapse to the shared crease constants.
            if (theUtil.isUniform(creases))
                ucreases = (creases[0] == Boolean.TRUE) ? Elements.ALL_CREASE : NO_CREASE;
            else
                ucreases = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, creases, nfverts);
            // Adds one source covering the run's faces, so the builder's output follows prim
            // order.
            builder.add(ucreases, ufaces.size());
        });
        validateProgress.run();
        return builder.finish();
    }
    
    /**
     * Undirected edge between vertex indices. The summed hash and two-way equals make (2, 5) and
     * (5, 2) the same key, both hashing to 7.
     */
    private static class IxEdge {
        public final int i1;
        public final int i2;
        public IxEdge(int i1, int i2) {
            this.i1 = i1;
            this.i2 = i2;
        }
        @Override
        public int hashCode() {
            // symmetrical in endpoints
            return i1 + i2;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof IxEdge))
                return false;
            IxEdge e = (IxEdge)obj;
            return ((i1 == e.i1 && i2 == e.i2) || (i1 == e.i2 && i2 == e.i1));
        }
    }

    /**
     * Undirected edge between positions. It relies on Point3d value equality and hashCode, so
     * faces whose points share coordinates meet on the same key.
     */
    private static class PEdge {
        public final Point3d i1;
        public final Point3d i2;
        public PEdge(Point3d i1, Point3d i2) {
            this.i1 = i1;
            this.i2 = i2;
        }
        @Override
        public int hashCode() {
            // symmetrical in endpoints
            return i1.hashCode() + i2.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof PEdge))
                return false;
            PEdge e = (PEdge)obj;
            return ((i1.equals(e.i1) && i2.equals(e.i2)) || (i1.equals(e.i2) && i2.equals(e.i1)));
        }
    }
    
    /** generate creases based on the angle between 2 faces */
    public static IElemSource<Boolean> generateCreasesFromFacets(IGeom geom, IElemSource<Orient> faceOrients) {
        // Faceted normals give each face one uniform normal, so any shared edge between faces more
        // than 1 degree apart becomes a crease.
        IElemSource<Vector3d> normals = generateNormals(geom, faceOrients, false);
        // One uniform GenericProps instance is supplied as the props for every prim.
        IPropsSrc dispProps = new UniformProps(new IPrimProps.GenericProps(Color.black, null, 1, -1, 0, 0));
        return generateCreasesFromNormals(geom, dispProps, normals, faceOrients);
    }
    
    /**
     * Uniform source for the shared Boolean and Orient defaults. It maps results back to the
     * shared instances so that identity checks keep matching.
     */
    private static class UniformDefault<ElemT> extends ElementUniform<ElemT> {
        static final long serialVersionUID = 1;
        
        private UniformDefault(ElemT defElem) {
            super(defElem);
        }
        
        /**
         * Replaces the deserialized object with the matching shared constant.
         */
        private Object readResolve() throws ObjectStreamException {
            return optimize(this);
        }
        
        @Override
        public ElementUniform<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform) {
            // Example: flipping CCW through transform yields the shared CW instance rather than a
            // new uniform.
            ElementUniform<ElemT> result = super.transform(type, xform);
            return optimize(result);
        }
        
        private static <ElemT> ElementUniform<ElemT> optimize(ElementUniform<ElemT> eu) {
            // Compares by identity with the boxed constants, so only those exact Boolean and
            // Orient instances are mapped; anything else is returned unchanged.
            if (eu.element == Boolean.FALSE)
                return (ElementUniform<ElemT>)NO_CREASE;
            if (eu.element == Boolean.TRUE)
                return (ElementUniform<ElemT>)ALL_CREASE;
            if (eu.element == Orient.CCW)
                return (ElementUniform<ElemT>)CCW;
            if (eu.element == Orient.CW)
                return (ElementUniform<ElemT>)CW;
            return eu;
        }
    }
    
    /**
     * Serialized form for empty defaults. readResolve returns NO_UV or NO_NORMAL by element class.
     */
    @Deprecated
    private static class EmptyDefault<ElemT> implements Serializable {
        static final long serialVersionUID = 1;
        private Class<ElemT> d_type;
        
        private Object readResolve() throws ObjectStreamException {
            if (d_type.equals(Point2d.class))
                return NO_UV;
            if (d_type.equals(Vector3d.class))
                return NO_NORMAL;
            // Any other class fails the assert when assertions are enabled; otherwise this object
            // is kept.
            assert false;
            return this;
        }
    }
    
    /**
     * Empty uniform behind NO_UV and NO_NORMAL. It returns itself from transform, subset and
     * getPrimSource so identity checks against those constants survive these steps.
     */
    private static class EmptyElem<ElemT> extends ElementUniform<ElemT> implements Serializable {
        static final long serialVersionUID = 1;
        
        public EmptyElem(ElemT defVal) {
            super(defVal);
        }
        
        @Override
        public EmptyElem<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform) {
            return this;
        }

        @Override
        public IElemSource<ElemT> subset(int begin, int length) {
            return this;
        }

        @Override
        public IElemSource<ElemT> getPrimSource(int ix) {
            return this;
        }
        
        /**
         * Chooses the shared constant by element class, keeping a single instance per type after
         * deserialization.
         */
        private Object readResolve() throws ObjectStreamException {
            if (element instanceof Point2d)
                return NO_UV;
            if (element instanceof Vector3d)
                return NO_NORMAL;
            return this;
        }
        
    }
    
    /**
     * combine element meshes from different source objects into a single linear mesh
     * @param meshes a list of meshes and count of used prims starting at 0
     */
    public static <T> ElementMesh<T> combine(Class<T> type, Collection<Pair<ElementMesh<T>, Integer>> meshes, int numPrims, int vertsPerPrim) {
        // A single mesh is returned directly.
        if (meshes.size() == 1)
            return meshes.iterator().next().v1;
        // Array.newInstance builds a T[] of the runtime type, which a generic array creation
        // cannot do.
        T[] newElements = (T[])Array.newInstance(type, numPrims * vertsPerPrim);
        int ix = 0;
        for (Pair<ElementMesh<T>, Integer> pair : meshes) {
            ElementMesh<T> mesh = pair.v1;
            int numMeshPrims = pair.v2;
            // Copies the first numMeshPrims prims of each mesh in list order. Example: counts 2
            // and 3 with 4 corners each fill 8 slots and then 12 more.
            for (int prim = 0;prim < numMeshPrims;prim++)
                for (int v = 0;v < vertsPerPrim;v++)
                    newElements[ix++] = mesh.getPrimVertElement(prim, v);
        }
        // One element per prim corner, so no index array is needed.
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, newElements, vertsPerPrim);
    }

    public static <T> ElementMesh<T> toMesh(Class<T> type, List<T> elems, int vertsPerPrim, boolean optimize) {
        // An ElementMesh is returned unchanged; other lists are copied into an array.
        if (elems instanceof ElementMesh) {
            return (ElementMesh<T>)elems;
        } else if (!optimize) {
            return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, theUtil.toArray(elems, type), vertsPerPrim);
        } else {
            Map<T, Integer> map = new HashMap<>();
            // Each new distinct element gets the current map size, so indices follow first
            // appearance. Example: [a, b, a] gives ixes [0, 1, 0].
            Function<T, Integer> ixfunc = e -> map.size();
            int ixes[] = new int[elems.size()];
            int ix = 0;
            for (T elem : elems) {
                int eix = map.computeIfAbsent(elem, ixfunc);
                ixes[ix++] = eix;
            }
            // A single distinct value becomes an ALL_SAME mesh built from the full array.
            if (map.size() == 1)
                return new ElementMesh<>(ElementMesh.Mapping.ALL_SAME, theUtil.toArray(elems, type), vertsPerPrim);
            else
                return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, theUtil.toArray(map.keySet(), type), ixes, vertsPerPrim);
        }
    }

    
    public static boolean transformEq(IPropertySet elements, TransformInfo ti) {
        // Changes elements in place and reports whether anything changed. NONE ignores writes and
        // an identity transform changes nothing, so both return false.
        if (elements == NONE || ti.isIdentity())
            return false;
        ITransform.ITransformer xformer = ti.getTransformer();
        // Normals are transformed with the geometry's transformer and then renormalized through
        // Util3D.safeNormalize.
        UnaryOperator<Vector3d> normalOp = (v) -> {
            Vector3d result = xformer.transformNew(v);
            Util3D.safeNormalize(result, 0);
            return result;
        };
        boolean modified = false;
        IElemSource<Vector3d> normals = elements.get(Elements.NORMAL);
        IElemSource<Vector3d> newNormals = normals.transform(Vector3d.class, normalOp);
        // Sources are compared by identity, so a source whose transform returns itself, like
        // NO_NORMAL, leaves the set unchanged.
        if (normals != newNormals) {
            elements.set(NORMAL, newNormals);
            modified = true;
        }
        // A negative scale mirrors the geometry, which reverses winding, so every orientation is
        // flipped.
        if (ti.hasNegativeScale()) {
            UnaryOperator<Orient> orientOp = o -> o.flip();
            IElemSource<Orient> orients = elements.get(ORIENT);
            IElemSource<Orient> newOrients = orients.transform(Orient.class, orientOp);
            if (orients != newOrients) {
                elements.set(ORIENT, newOrients);
                modified = true;
            }
        }
        return modified;
    }

    public static IPropertySet transform(IPropertySet elements, TransformInfo ti) {
        if (ti.isIdentity())
            return elements;

        // The work happens on a copy, so the caller's set is never changed. When nothing changes,
        // the copy is discarded and the original is returned.
        IPropertySet newElements = copyOf(elements);
        if (!transformEq(newElements, ti))
            return elements;
        return newElements;
    }
    
    /** extract all standard elements from 'elements' for the given primitive */
    public static IPropertySet getPrimElements(IPropertySet elements, int prim) {
        // Builds each ElemProp's source for one prim, then each UV set's source; finalizing
        // collapses an all-default result to NONE.
        IPropertySet pelems = newElements();
        for (ElemProp<?> eprop : getDefinedElemProps(elements)) {
            IElemSource<?> pel = ((IElemSource<?>)elements.get(eprop)).getPrimSource(prim);
            pelems.setIfNotDefault(eprop, pel);
        }
        
        Map<String, IElemSource<Point2d>> uvs = new ListMap<>();
        for (Map.Entry<String, IElemSource<Point2d>> entry : elements.get(UV).entrySet())
            uvs.put(entry.getKey(), entry.getValue().getPrimSource(prim));
        pelems.setIfNotDefault(UV, uvs);
        return Elements.finalizeElements(pelems);
    }
    
    /** create a per-primitive prim elements view of an IPropertySet, lazily */
    public static IPrimElements getPerPrimElements(IPropertySet elements, int prim) {
        // Nothing is copied here; PrimElements reads the set on every call, so later changes to it
        // are visible.
        return new PrimElements(elements, prim);
    }

    public static class PrimElements implements IPrimElements {
        public final IPropertySet elements;
        public final int primIx;
        public PrimElements(IPropertySet elements, int primIx) {
            this.elements = elements;
            this.primIx = primIx;
        }

        @Override
        public <T> Optional<T> getElement(ElemProp<T> element) {
            IElemSource<T> source = elements.get(element);
            // A null source gives an empty Optional instead of a NullPointerException.
            if (source == null)
                return Optional.empty();
            return Optional.ofNullable(source.getPrimElement(primIx));
        }
    }

    public static <T> ElementFlattened<T> decompress(IElemSource<T> obj, int primOffset, int numPrims, boolean newArray) {
        // Already flattened sources pass through, or get a copied array when newArray is set so
        // the caller can change it freely. Other sources are walked from primOffset, and the
        // iterator must supply at least numPrims sources.
        if (obj instanceof ElementFlattened) {
            IElemSource<T>[] prims = ((ElementFlattened<T>)obj).getArray();
            assert prims.length == numPrims;
            return newArray ? new ElementFlattened<>(Arrays.copyOf(prims, prims.length)) : (ElementFlattened<T>)obj;
        } else {
            Iterator<IElemSource<T>> it = obj.getPrimIterator(primOffset);
            IElemSource<T>[] prims = new IElemSource[numPrims];
            for (int i = 0;i < numPrims;i++)
                prims[i] = it.next();
            return new ElementFlattened<>(prims);
        }
    }
    
    public static <T> IElemSource<T> compress(ElemProp<T> type, IElemSource<T> ... prims) {
        // The builder starts with the prop's default, and each source counts as one prim.
        ElementBuilder<T> builder = new ElementBuilder<>(type.defVal);
        for (IElemSource<T> prim : prims)
            builder.add(prim, 1);
        return builder.finish();
    }
    
    public static <T> IElemSource<T> compress(ElemProp<T> type, IElemSource<T> obj) {
        // Only flattened sources are rebuilt; every other source is returned unchanged.
        if (obj instanceof ElementFlattened) {
            return compress(type, ((ElementFlattened<T>)obj).getArray());
        } else {
            return obj;
        }
    }

    public static IPropertySet subset(IPropertySet elems, int begin, int length) {
        // An empty range returns NONE. Otherwise every ElemProp and UV set is sliced to the same
        // range and the result is finalized.
        if (length == 0)
            return Elements.NONE;
        IPropertySet e = newElements();
        for (ElemProp<?> prop : getDefinedElemProps(elems))
            e.setIfNotDefault(prop, ((IElemSource<?>)elems.get(prop)).subset(begin, length));
        
        Map<String, IElemSource<Point2d>> uvs = new ListMap<>();
        for (Map.Entry<String, IElemSource<Point2d>> entry : elems.get(UV).entrySet())
            uvs.put(entry.getKey(), entry.getValue().subset(begin, length));
        e.setIfNotDefault(UV, uvs);
        return Elements.finalizeElements(e);
    }
    
    /**
     * Replace the elements of an elemsource with the function supplied. There is an opportunity to replace each
     * prim's element source
     * 
     * @param elements original elements to be replaced. these contain all the owning prims
     * @return replaced elements or same if there is no change
     */
    public static <T> IElemSource<T> replaceElements(int nprims, IElemSource<T> elements, IElemSource<T> defVal, BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem) {
        // No builder is created until replaceElem returns a different instance. Example: nprims 5
        // with a change at i = 2 adds subset(0, 2) as 2 prims, then sources 2, 3 and 4; with no
        // change the original source is returned.
        if (nprims > 0) {
            ElementBuilder<T> elBuilder = null;
            IElemSource<T> oldElSrc = elements;
            Iterator<IElemSource<T>> oldElIt = oldElSrc.getPrimIterator(0);
            for (int i = 0;i < nprims;i++) {
                IElemSource<T> oldSrc = oldElIt.next();
                IElemSource<T> newSrc = replaceElem.apply(i, oldSrc);
                // Once a builder exists, every later source is added even if unchanged, so the
                // builder covers all prims in order.
                if (oldSrc != newSrc || elBuilder != null) {
                    if (elBuilder == null) {
                        elBuilder = new ElementBuilder<>(defVal);
                        // The unchanged prefix of prims 0 to i-1 is added as a single source
                        // covering i prims.
                        elBuilder.add(oldElSrc.subset(0, i), i);
                    }
                    elBuilder.add(newSrc, 1);
                }
            }
            if (elBuilder != null)
                elements = elBuilder.finish();
        }
        return elements;
    }

    public static <T> T chooseUVItem(Map<String, T> items, IMaterial mat) {
        // Without a material or a UV set name, this returns null and none of the fallbacks are
        // tried.
        if (mat == null)
            return null;
        String uvSet = mat.getAttributes().getUVSet();
        if (uvSet == null)
            return null;
        return chooseUVItem(items, uvSet);
    }
    
    public static <T> T chooseUVItem(Map<String, T> items, String uvSet) {
        // Tries the requested set, then the default set name, then the map's first entry. Only an
        // empty map returns null.
        T item = items.get(uvSet);
        if (item != null)
            return item;
        // fall back to the default uv set, then to any uv set
        item = items.get(Elements.DEFAULT_UVSET_NAME);
        if (item != null)
            return item;
        if (!items.isEmpty())
            return items.values().iterator().next();
        return null;
    }
    
    public static <T> Optional<T> getUniformVal(IElemSource<? extends T> elems) {
        // Only ElementUniform sources report a value. This includes the shared defaults, so
        // NO_NORMAL yields (0, 0, 1) and NO_UV yields (0, 0).
        if (elems instanceof ElementUniform)
            return Optional.of(((ElementUniform<? extends T>)elems).element);
        return Optional.empty();
    }
}

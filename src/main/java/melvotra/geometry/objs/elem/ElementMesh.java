/*
 * Maps mesh vertices to shared elements, such as per-vertex attributes, through one of three
 * mappings: per primitive vertex, per primitive, or one element for everything. Lookups turn a
 * primitive and vertex into a local index, then read the elements array either directly or through
 * an indices array. optimize shrinks the mapping when elements repeat, and Prim exposes a single
 * primitive as its own source that can re-expand into a mesh or merge with its neighbours.
 * Iterators step through vertices or primitives without building lists, and every instance
 * compares by identity.
 */
package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.RepeatedList;
import melvotra.util.theUtil;

/** Mesh element source.  Can represent multiple primitives.  If reasonable, can be optimized to a more compact representation */
public class ElementMesh<ElemT> extends AbstractList<ElemT> implements IElemSource<ElemT>, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * PER_PRIM_VERTEX keeps one entry per vertex, PER_PRIM one per primitive, and ALL_SAME reads
     * only entry 0.
     */
    public enum Mapping {
        PER_PRIM_VERTEX,
        PER_PRIM,
        ALL_SAME;
    }
    
    /**
     * An empty array means direct mapping; the constructor turns any empty array into this one, so
     * code can test length or identity.
     */
    public static final int[] DIRECT= new int[0];

    public final Mapping mapping;
    public final ElemT[] elements;
    public final int[] indices;

    public final int vertsPerPrim;

    public ElementMesh(Mapping mapping, ElemT[] elements, int vertsPerPrim) {
        this(mapping, elements, DIRECT, vertsPerPrim);
    }

    public ElementMesh(Mapping mapping, ElemT[] elements, int[] indices, int vertsPerPrim) {
        this.mapping= mapping;
        this.elements= elements;
        this.indices= indices.length == 0 ? DIRECT : indices;
        this.vertsPerPrim= vertsPerPrim;

        assert dataConsistent();
    }

    /**
     * Only per-vertex mapping has a shape rule: entries, counted from indices if present or else
     * from elements, must fill whole primitives. With vertsPerPrim 3, six entries pass and seven
     * fail.
     */
    private boolean dataConsistent() {
        if (mapping != Mapping.PER_PRIM_VERTEX)
            return true;

        int numPrimElements;
        switch (indices.length) {
        case 0: numPrimElements= elements.length; break;
        default: numPrimElements= indices.length; break;
        }

        return (numPrimElements % vertsPerPrim) == 0;
    }


    @Override
    public boolean equals(Object o) {
        // Identity equality replaces AbstractList's element comparison, so two meshes holding
        // equal elements stay distinct keys.
        return o == this;
    }


    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }


    /** Optimize representation, if it can be done.  In particular, if the vertices of each primitive
    *   share a single element, then the mesh can be collapsed to a per-primitive mapping 
    */
    public IElemSource<ElemT> optimize(Class<ElemT> type) {
        // check for all elements same
        if (mapping == Mapping.ALL_SAME) {
            // An ALL_SAME mesh reads index 0 for every vertex, so element (0,0) is the whole mesh.
            ElemT elem= getPrimVertElement(0, 0);
            return new ElementUniform<>(elem);
        }

        {
            int ucount;
            switch (indices.length) {
            // Counts how many leading entries equal the first; direct mode compares elements with
            // Objects.equals, indexed mode compares index values.
            case 0: ucount= theUtil.getUniformCount(elements, 0, elements.length, Objects::equals); break; // direct
            default: ucount= getUniformCount(indices, 0, indices.length); break; // indexed
            }

            int numPrims= getNumPrims();

            // When the leading run covers every vertex, the mesh is one value; for example 2
            // triangles with all 6 entries equal collapse to an ElementUniform.
            if (ucount == numPrims*vertsPerPrim) {
                ElemT elem= getPrimVertElement(0, 0);
                return new ElementUniform<>(elem);
            }
        }

        // Locals shadow the fields so each can be replaced independently, then compared to the
        // originals at the end.
        Mapping mapping= this.mapping;
        ElemT[] elements= this.elements;
        int [] indices= this.indices;

        if (mapping == Mapping.PER_PRIM_VERTEX) {
            // check if elements are uniform per primitive 
            int numPrims= getNumPrims();
            boolean facesUniform= true;
            // Steps one primitive at a time; m only advances by ucount when ucount equals
            // vertsPerPrim, so it lands on each primitive's first vertex. Direct elements
            // a,a,a,b,b,b with vertsPerPrim 3 pass both checks.
            for (int m= 0; m<numPrims*vertsPerPrim;) {
                int ucount;
                switch (indices.length) {
                case 0: ucount= theUtil.getUniformCount(elements, m, vertsPerPrim, Objects::equals); break; // direct
                default: ucount= getUniformCount(indices, m, vertsPerPrim); break; // indexed
                }

                if (ucount != vertsPerPrim) {
                    facesUniform= false;
                    break;
                }

                m+= ucount;
            }

            if (facesUniform) {

                switch (indices.length) {
                case 0: // direct mapping (i.e., no indices array)
                {
                    // Direct mode keeps one element per primitive, taken from its first vertex;
                    // for a,a,a,b,b,b this gives a,b.
                    ElemT[] newElements= (ElemT[]) Array.newInstance(type, numPrims);
                    for (int m= 0; m<numPrims; m++)
                        newElements[m]= getPrimVertElement(m, 0);

                    elements= newElements;
                }
                break;

                default: // indexed mapping
                {
                    // Indexed mode keeps only the first index of each primitive, leaving the
                    // elements array shared with this mesh.
                    int[] newIndices= new int[numPrims];
                    for (int m= 0; m<numPrims; m++)
                        newIndices[m]= indices[m*vertsPerPrim];

                    indices= newIndices;
                }
                break;
                }


                mapping= Mapping.PER_PRIM;
            }

        }

        // create new list if anything has changed
        if (indices.length > 0 && theUtil.isSequential(indices, 0, indices.length))
            indices= DIRECT;

        // Indices that theUtil.isSequential accepts become DIRECT, and a new mesh is built only
        // when elements, indices or mapping differ by identity from this one.
        return elements == this.elements && indices == this.indices && mapping == this.mapping? this : new ElementMesh<>(mapping, elements, indices, vertsPerPrim);
    }

    /**
     * Returns the length of the leading run equal to arr[offset]; for {4,4,7} over the whole array
     * the result is 2, and lengths of 0 or 1 are returned unchanged.
     */
    private static <T> int getUniformCount(int[] arr, int offset, int length) {
        if (length <= 1)
            return length;

        int first= arr[offset];
        int end=  offset+length;
        for (int m=offset; m<end; m++) {
            if (first != arr[m])
                return m-offset;
        }
        return length;
    }

    @Override
    public ElemT getPrimVertElement(int primIx, int vix) {
        // Per-vertex mapping flattens the pair, so primitive 2, vertex 1 with vertsPerPrim 3 reads
        // local entry 7; per-primitive mapping ignores the vertex.
        int lix;
        switch (mapping) {
        case PER_PRIM_VERTEX: lix=  primIx*vertsPerPrim + vix; break;
        case PER_PRIM: lix= primIx; break;
        case ALL_SAME: lix= 0; break;        
        default: return null;
        }

        return getElement(lix);
    }

    @Override
    public ElemT get(int index) {
        int lix;
        // Index is a flat vertex number; per-primitive mapping divides by vertsPerPrim, so vertex
        // 7 of triangles reads entry 2.
        switch (mapping) {
        case PER_PRIM_VERTEX: lix=  index; break;
        case PER_PRIM: lix= index/vertsPerPrim; break;
        case ALL_SAME: lix= 0; break;        
        default: return null;
        }

        return getElement(lix);
    }

    /**
     * Used by ElemIt, which already tracks both the primitive and the global vertex number, so
     * neither has to be rebuilt from the other.
     */
    private ElemT getElement(int primIx, int gvix) {
        int lix;
        switch (mapping) {
        case PER_PRIM_VERTEX: lix=  gvix; break;
        case PER_PRIM: lix= primIx; break;
        case ALL_SAME: lix= 0; break;        
        default: return null;
        }

        return getElement(lix);
    }


    /**
     * The local index goes through indices only when an indices array is present; in direct mode
     * it addresses elements itself.
     */
    private ElemT getElement(int localix) {
        switch (indices.length) {
        case 0: return elements[localix];
        default: return elements[indices[localix]];
        }
    }

    @Override
    public IElemSource<ElemT> getPrimSource(int primIx) {
        // Every primitive of an ALL_SAME mesh sees the same element, so the mesh serves as its own
        // per-primitive source.
        if (mapping == Mapping.ALL_SAME)
            return this;

        return new Prim<>(this, primIx);
    }


    @Override
    public Iterator<IElemSource<ElemT>> getPrimIterator(int offset) {
        return new PrimIt(offset);
    }


    @Override
    public IElemSource<ElemT> subset(int begin, int length) {
        // ALL_SAME meshes are valid for any range; a full range returns this and a single
        // primitive becomes a Prim.
        if (mapping == Mapping.ALL_SAME || (begin == 0 && length == getNumPrims()))
            return this;

        if (length == 1)
            return getPrimSource(begin);

        return new ElementSubList<>(this, begin, length);
    }

    @Override
    public ElementMesh<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform) {
        // Only elements are transformed; indices, mapping and vertsPerPrim carry over, so the new
        // mesh shares this mesh's indices array.
        ElemT[] newElements= theUtil.lazyTransform(elements, type, xform);
        return newElements == elements ? this : new ElementMesh<>(mapping, newElements, indices, vertsPerPrim);
    }

    @Override
    public int getNumPrims() {
        // ALL_SAME has no fixed primitive count and reports -1; the other modes count entries and
        // divide by vertsPerPrim only for per-vertex mapping.
        switch (mapping) {
            case PER_PRIM: {
                switch (indices.length) {
                case 0: return elements.length;
                default: return indices.length;
                }
            }

            case ALL_SAME:
                return -1;

            default: {
                switch (indices.length) {
                case 0: return elements.length / vertsPerPrim;
                default: return indices.length / vertsPerPrim;
                }
            }
        }
    }

    /**
     * Per-primitive mapping multiplies its entry count by vertsPerPrim, for example 4 entries with
     * vertsPerPrim 3 give 12 vertices.
     */
    public int getNumVerts() {
        switch (mapping) {
            case PER_PRIM: {
                switch (indices.length) {
                case 0: return elements.length * vertsPerPrim;
                default: return indices.length * vertsPerPrim;
                }
            }

            case ALL_SAME:
                return -1;

            default: {
                switch (indices.length) {
                case 0: return elements.length;
                default: return indices.length;
                }
            }
        }
    }

    @Override
    public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source) {
        // cannot concatenate two different mesh elements
        return null;
    }

    @Override
    public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source) {
        // cannot concatenate two different mesh elements
        return null;
    }


    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isPropsSourceRequired() {
        return false;
    }

    @Override
    public ElementMesh<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims, IElemSource<Elements.Orient> primOrients, IPropsSrc props, int vertsPerPrim, boolean optimize) {
        // The mesh already holds final elements, so generation checks shape in assertions and
        // returns this unchanged.
        assert canGenerate(prims, vertsPerPrim);

        return this;
    }   


    @Override
    public List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims, IElemSource<Elements.Orient> primOrients, IPropsSrc props) {
        assert prims.stream().allMatch(p -> p.getNumVerts() == vertsPerPrim);
        assert canGenerate(prims, vertsPerPrim);

        return this;
    }   


    /**
     * Per-vertex mapping must match both vertex count and primitive count, per-primitive mapping
     * only the primitive count, and ALL_SAME fits any input.
     */
    private boolean canGenerate(List<? extends IPrimitive> prims, int vertsPerPrim) {
        switch (mapping) {
            case PER_PRIM_VERTEX:
                return vertsPerPrim == this.vertsPerPrim && prims.size() == getNumPrims();

            case PER_PRIM:
                return prims.size() == getNumPrims();

            case ALL_SAME:
                return true;

            default:
                return false;
        }
    }


    @Override
    public int size() {
        // ALL_SAME has no vertex count, so the list reports Integer.MAX_VALUE, making it look as
        // long as any caller needs.
        int nverts= getNumVerts();
        return nverts == -1 ? Integer.MAX_VALUE : nverts;
    }

    @Override
    public Iterator<ElemT> iterator() {
        return new ElemIt(0);
    }

    @Override
    public Iterator<ElemT> getPerPrimIterator(int offset) {
        return new ElemIt(offset);
    }

    /**
     * Vertex iterator starting at a given primitive; it tracks the primitive number and global
     * vertex number together because getElement(int,int) picks one by mapping.
     */
    private class ElemIt implements Iterator<ElemT> {
        private int primix;
        private int vix;

        private int nextVEnd;

        private final int vend;

        public ElemIt(int offset) {
            this.primix= offset;
            this.vix= offset*vertsPerPrim;
            this.nextVEnd= (offset+1)*vertsPerPrim;

            int nverts= ElementMesh.this.getNumVerts();
            this.vend= nverts == -1 ? Integer.MAX_VALUE : nverts;
        }

        @Override
        public boolean hasNext() {
            return vix < vend;
        }

        @Override
        public ElemT next() {
            ElemT next= getElement(primix, vix);
            vix++;

            // After the last vertex of a primitive the iterator moves to the next primitive; with
            // vertsPerPrim 3 from offset 0, primix becomes 1 after vix reaches 3, and nextVEnd
            // becomes 6.
            if (vix >= nextVEnd) {
                primix++;
                nextVEnd= vix+vertsPerPrim;
            }
            return next;
        }
    }

    /**
     * View of one primitive of a mesh, listing that primitive's vertsPerPrim elements; it keeps
     * the parent mesh so adjacent views can merge back into mesh subsets.
     */
    public static class Prim<ElemT> extends AbstractList<ElemT> implements IElemSource<ElemT>, Serializable {
        static final long serialVersionUID = 1L;
        
        public final ElementMesh<ElemT> mesh;
        public final int prim;
        public final int vbegin;

        public Prim(ElementMesh<ElemT> mesh, int prim) {
            // By default the first vertex is the primitive's flat start, for example primitive 2
            // with vertsPerPrim 3 begins at vertex 6.
            this(mesh, prim, prim*mesh.vertsPerPrim);
        }

        public Prim(ElementMesh<ElemT> mesh, int prim, int vbegin) {
            this.mesh= mesh;
            this.prim= prim;
            this.vbegin= vbegin;
        }

        @Override
        public boolean equals(Object o) {
            return o == this;
        }


        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }


        @Override
        public IElemSource<ElemT> subset(int begin, int length) {
            // Holding a single primitive, the view answers any subset or primitive request with
            // itself.
            return this;
        }

        @Override
        public IElemSource<ElemT> getPrimSource(int ix) {
            return this;
        }

        @Override
        public boolean isPropsSourceRequired() {
            return false;
        }

        @Override
        public ElemT getPrimVertElement(int primix, int vix) {
            return mesh.getPrimVertElement(prim, vix);
        }

        @Override
        public int getNumPrims() {
            // Like ALL_SAME, a single-primitive view reports -1 rather than a count.
            return -1;
        }

        @Override
        public IElemSource<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform) {
            // Transforming the parent mesh keeps this view's primitive and start vertex, and a new
            // view is only made when the mesh changed.
            assert mesh.getNumPrims() == 1;

            ElementMesh<ElemT> newMesh= mesh.transform(type, xform);

            return newMesh == mesh ? this : new Prim<>(newMesh, prim, vbegin);
        }

        @Override
        public ElementMesh<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims, IElemSource<Elements.Orient> primOrients, IPropsSrc props, int vertsPerPrim, boolean optimize) {
            assert vertsPerPrim == mesh.vertsPerPrim;

            // Builds a mesh that repeats this primitive once for each requested primitive.
            return generate(prim, vbegin, prims.size());
        }

        @Override
        public List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims, IElemSource<Elements.Orient> primOrients, IPropsSrc props) {
            assert !prims.isEmpty();
            assert prims.stream().allMatch(p -> p.getNumVerts() == mesh.vertsPerPrim);

            // One primitive is served by this view; more become a RepeatedList of it, sized to the
            // primitive count.
            if (prims.size() == 1)
                return this;

            return new RepeatedList<ElemT>(this, prims.size());
        }

        /**
         * Builds a mesh of count copies of this primitive that shares the parent's elements array
         * and differs only in indices.
         */
        private ElementMesh<ElemT> generate(int primIx, int vbegin, int count) {
            switch (mesh.mapping) {
                case PER_PRIM_VERTEX: 
                    // ignore primIx (base it on primitive being generated, shifted to start for this mesh)
                    int vBegin= vbegin;
                    // Each copy lists the same vertex slots; vertsPerPrim 3, vbegin 6 and count 2
                    // in direct mode give indices 6,7,8,6,7,8, and indexed mode maps each slot
                    // through mesh.indices.
                    int[] newIxes= new int[mesh.vertsPerPrim * count];
                    int n= 0;

                    for (; n < newIxes.length; ) {
                        for (int m=0; m<mesh.vertsPerPrim; m++) {
                            int ix= vBegin+m;

                            newIxes[n++]= mesh.indices.length > 0 ? mesh.indices[ix] : ix;
                        }
                    }

                    return new ElementMesh<>(Mapping.PER_PRIM_VERTEX, mesh.elements, newIxes, mesh.vertsPerPrim);

                case PER_PRIM: 
                    // The primitive's single element index is filled in count times; ALL_SAME
                    // lookups then read only entry 0.
                    int ix= mesh.indices.length > 0 ? mesh.indices[primIx] : primIx;
                    int[] ixes= new int[count];
                    Arrays.fill(ixes, ix);

                    // one index per repeat of this primitive, all referring to the same element
                    return new ElementMesh<>(Mapping.ALL_SAME, mesh.elements, ixes, mesh.vertsPerPrim);

                case ALL_SAME: 
                    // always use the same mesh
                    return mesh;
                    
                default:
                    assert false;
                    return null;
            } 
        }   


        @Override
        public Iterator<ElemT> iterator() {
            return new PrimElemIt<>(mesh, prim, vbegin);
        }

        @Override
        public ElemT get(int index) {
            // swizzle back to ElementMesh indexing and convert to localized element index
            int eix;
            switch (mesh.mapping) {
                // Per-vertex mapping offsets from vbegin, so index 1 of a view starting at 6 reads
                // entry 7; other mappings ignore the index.
                case PER_PRIM_VERTEX: eix= vbegin + index; break;
                case PER_PRIM: eix= prim; break;
                case ALL_SAME: eix= 0; break;
                default: return null;
            } 

            switch (mesh.indices.length) {
                case 0: return mesh.elements[eix];
                default: return mesh.elements[mesh.indices[eix]];
            }
        }

        @Override
        public int size() {
            return mesh.vertsPerPrim;
        }

        @Override
        public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source) {
            // A view followed by the next primitive of the same mesh, or by a sublist of it
            // starting there, merges into one mesh subset; anything else returns null.
            if (source instanceof Prim && ((Prim<ElemT>)source).mesh == mesh && ((Prim<ElemT>)source).prim == prim+1) {
                return mesh.subset(prim, 2);
            }
            else if (source instanceof ElementSubList && ((ElementSubList<ElemT>)source).getBaseSource() == mesh && ((ElementSubList<ElemT>)source).getOffset() == prim+1) {
                return mesh.subset(prim, ((ElementSubList<ElemT>)source).getNumPrims()+1);
            }
                
            // cannot concatenate two different mesh elements
            return null;
        }

        @Override
        public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source) {
            if (source instanceof Prim && ((Prim<ElemT>)source).mesh == mesh && ((Prim<ElemT>)source).prim == prim-1) {
                return mesh.subset(prim-1, 2);
            }
            else if (source instanceof ElementSubList && ((ElementSubList<ElemT>)source).getBaseSource() == mesh && ((ElementSubList<ElemT>)source).getEnd() == prim) {
                return mesh.subset(((ElementSubList<ElemT>)source).getOffset(), ((ElementSubList<ElemT>)source).getNumPrims()+1);
            }

            // cannot concatenate two different mesh elements
            return null;
        }

        @Override
        public boolean isComposite() {
            return false;
        }
    }

    /**
     * Iterates one primitive's elements, reading the mesh arrays directly in the same way Prim.get
     * does.
     */
    private static class PrimElemIt<ElemT> implements Iterator<ElemT> {
        private final ElementMesh<ElemT> mesh;
        private final int prim;
        private int vix;

        private final int vend;

        public PrimElemIt(ElementMesh<ElemT> mesh, int prim, int vbegin) {
            this.mesh= mesh;
            this.prim= prim;
            this.vix= vbegin;

            // Always stops after vertsPerPrim items, even for ALL_SAME or per-primitive mapping,
            // where every item is the same element.
            this.vend= vbegin+mesh.vertsPerPrim;
        }

        @Override
        public boolean hasNext() {
            return vix < vend;
        }

        @Override
        public ElemT next() {
            int eix;
            switch (mesh.mapping) {
                case PER_PRIM_VERTEX: eix= vix; break;
                case PER_PRIM: eix= prim; break;
                case ALL_SAME: eix= 0; break;
                
                default: return null;
            } 

            ElemT next;
            switch (mesh.indices.length) {
            case 0: next= mesh.elements[eix]; break;
            default: next= mesh.elements[mesh.indices[eix]]; break;
            }
            vix++;
            return next;
        }
    }


    /**
     * Hands out a Prim for each primitive from the start index up to getNumPrims; for ALL_SAME
     * that count is -1, so hasNext is false at once.
     */
    private class PrimIt implements Iterator<IElemSource<ElemT>> {
        private int pix;
        private int vix;
        private final int numPrims;

        public PrimIt(int begin) {
            this.pix= begin;
            this.vix= begin*vertsPerPrim;
            this.numPrims= getNumPrims();
        }

        @Override
        public boolean hasNext() {
            return pix < numPrims;
        }

        @Override
        public Prim next() {
            // The start vertex grows by vertsPerPrim for each primitive, so each Prim gets the
            // same vbegin its one-argument constructor would compute.
            Prim<ElemT> next= new Prim<ElemT>(ElementMesh.this, pix, vix);
            pix++;
            vix+= vertsPerPrim;

            return next;
        }
    }
}

/*
 * Presents an array of element sources, one per primitive, as a single composite source.
 * Transforms and subsets are applied to each source or handed to ElementSubList, keeping results
 * in step with the primitive order. When generating, each source is run on its own primitive,
 * orientation and properties, and the per-primitive lists are wrapped in FlattenedList so the
 * caller gets one List<ElemT>.
 */
package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import melvotra.geometry.objs.IPolygon;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.FlattenedList;
import melvotra.util.theUtil;

/** Flatten an array of sources into a single surface mesh.
*/
public class ElementFlattened<ElemT> implements IElemSource<ElemT>, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Stored as passed, not copied; entry i belongs to primitive i, so its length is the primitive
     * count that generate expects.
     */
    private final IElemSource<ElemT>[] d_prims;

    public ElementFlattened(IElemSource<ElemT>[] prims) {
        d_prims= prims;
        // Each entry must describe one primitive, because getPrimVertElement and the generators
        // always ask an entry for its primitive 0.
        assert Stream.of(prims).noneMatch(p -> p instanceof ElementMesh && ((ElementMesh<?>)p).getNumPrims() > 1); 
    }

    public IElemSource<ElemT>[] getArray() {
        return d_prims;
    }

	@Override
	public int getNumPrims() {
		return d_prims.length;
	}

    @Override
    public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source) {
        return null;
    }

    @Override
    public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source) {
        return null;
    }


	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public ElementFlattened<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform) {
        // When lazyTransform hands back the same array, no source changed and this instance is
        // reused, which keeps identity checks in callers cheap.
        IElemSource<ElemT>[] newSources= theUtil.lazyTransform(d_prims, IElemSource.class, p -> p.transform(type, xform));

        return newSources == d_prims ? this : new ElementFlattened<>(newSources);
	}

	@Override
	public IElemSource<ElemT> subset(int begin, int length) {
        // A subset covering the whole array is this object, and a single primitive is its source
        // itself, so a composite wrapper is only built for true multi-primitive ranges.
        if (begin == 0 && length == d_prims.length)
            return this;

        if (length == 1)
            return getPrimSource(begin);

        return new ElementSubList<>(this, begin, length);
    }

	@Override
	public IElemSource getPrimSource(int ix) {
		return d_prims[ix];
    }
    
    @Override
    public ElemT getPrimVertElement(int primix, int vix) {
        // Each entry holds exactly one primitive, so the outer index picks the source and 0
        // addresses its only primitive.
        return d_prims[primix].getPrimVertElement(0, vix);
    }

	@Override
	public boolean isPropsSourceRequired() {
		// Properties are needed if any single source needs them; an empty array yields false.
		return Stream.of(d_prims).anyMatch(s -> s.isPropsSourceRequired());
	}

	@Override
	public List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims, IElemSource<Elements.Orient> primOrients, IPropsSrc props) {
        assert prims.size() == d_prims.length;

        // EList builds one sub-list per primitive, so element generation is deferred until an
        // entry is read.
        return new FlattenedList<>(new EList(type, prims, props, primOrients));
    }


    /**
     * Random-access view whose entry i is the list made by d_prims[i] from primitive i, its
     * orientation and its properties.
     */
    private class EList extends AbstractList<List<ElemT>> {
        private final List<? extends IPolygon> d_primList;

        private final Class<ElemT> d_type;
        private final IPropsSrc d_props;
        private final IElemSource<Elements.Orient> d_primOrients;

        private EList(Class<ElemT> type, List<? extends IPolygon> prims, IPropsSrc props, IElemSource<Elements.Orient> orients) {
            d_type= type;
            d_primList= prims;
            d_props= props;
            d_primOrients= orients;
        }

        @Override
        public List<ElemT> get(int index) {
            IPrimProps prop= d_props.get(index);
            // Each source sees only its own primitive, a one-item orientation subset and
            // UniformProps built from that primitive's properties.
            return d_prims[index].generate(d_type, d_primList.subList(index, index+1), d_primOrients.subset(index, index+1), new UniformProps(prop));
        }

        @Override
        public int size() {
            return d_prims.length;
        }



        @Override
        public Iterator<List<ElemT>> iterator() {
            return new It();
        }

        /**
         * Walks primitives, properties and orientations as three parallel iterators, avoiding a
         * subList and subset call for each entry; all three must yield at least d_prims.length
         * items.
         */
        private class It implements Iterator<List<ElemT>> {
            private final Iterator<? extends IPolygon> primit= d_primList.iterator();
            private final Iterator<IPrimProps> propit= d_props.iterator();

            private final Iterator<IElemSource<Elements.Orient>> orientit= d_primOrients.getPrimIterator();

            private int d_ix =0;

            @Override
            public boolean hasNext() {
                return d_ix < d_prims.length;
            }

            @Override
            public List<ElemT> next() {
                // Index and iterators advance together, so the nth call pairs source n with
                // primitive, orientation and properties n.
                List<ElemT> next= d_prims[d_ix].generate(d_type, Collections.singletonList((IPolygon) primit.next()), orientit.next(), new UniformProps(propit.next()));
                d_ix++;
                return next;
            }
        }
    }
}

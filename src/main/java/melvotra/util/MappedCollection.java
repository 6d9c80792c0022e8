/*
 * Presents a collection as a live view whose elements are the source elements run through the
 * transformer, computed afresh on each iteration. Size, emptiness and clearing go straight to the
 * source. When an inverse function is supplied, add, remove and contains map their argument back
 * and act on the source; without one they fall back to AbstractCollection behaviour.
 */
package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

public class MappedCollection<InT, OutT> extends AbstractCollection<OutT> implements Set<OutT> {
	private final Collection<InT> d_collection;
	private final Function<? super InT, OutT> d_transformer;
	private final Function<? super OutT, InT> d_invTransformer;
	private final Class<OutT> d_transformedType;

	public MappedCollection(Collection<InT> collection, Function<? super InT, OutT> transformer) {
		this(collection, transformer, null, null);
	}

	public MappedCollection(Collection<InT> collection, Function<? super InT, OutT> transformer,
			Function<? super OutT, InT> invTransformer, Class<OutT> transformedType) {
		d_collection=collection;
		d_transformer=transformer;
		d_invTransformer=invTransformer;
		d_transformedType=transformedType;
		// The type lets remove and contains test an argument with isInstance before the inverse is
		// applied; the assert only runs when assertions are enabled.
		assert(d_invTransformer == null || d_transformedType != null); // needs type information
	}

	@Override
	public Iterator<OutT> iterator() { return new MappedIterator<>(d_collection.iterator(), d_transformer); }

	@Override
	public boolean add(OutT e) {
		if (d_invTransformer != null) {
			return d_collection.add(d_invTransformer.apply(e));
		}
		// Without an inverse there is no source value to store, so the inherited add throws
		// UnsupportedOperationException.
		return super.add(e);
	}

	@Override
	public boolean remove(Object o) {
		if (d_invTransformer != null) {
			if (o == null) {
				return d_collection.remove(null);
			} else if (d_transformedType.isInstance(o)) { // sub-type of our functional domain
				return d_collection.remove(d_invTransformer.apply((OutT) o));
			}
			return false; // quick-reject to pass through class assignment trouble
		}
		// The inherited remove walks iterator() comparing transformed values with equals, and
		// deletes a match from the source through MappedIterator.remove.
		return super.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		if (d_invTransformer != null) {
			if (o == null) {
				return d_collection.contains(null);
			} else if (d_transformedType.isInstance(o)) { // sub-type of our functional domain
				return d_collection.contains(d_invTransformer.apply((OutT) o));
			}
			return false; // quick-reject to pass through class assignment trouble
		}
		return super.contains(o);
	}

	@Override
	public boolean isEmpty() { return d_collection.isEmpty(); }

	@Override
	public int size() { return d_collection.size(); }

	@Override
	public void clear() {
		d_collection.clear();
	}
}

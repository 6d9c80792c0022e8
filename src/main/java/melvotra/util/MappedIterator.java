/*
 * Adapts an iterator so each element is passed through the transformer when next is called, with
 * no caching; hasNext and remove act on the wrapped iterator, so remove deletes the source element
 * last read.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

public class MappedIterator<InT, OutT> implements Iterator<OutT> {
	private final Iterator<? extends InT> d_iterator;
	private final Function<? super InT, OutT> d_transformer;

	public MappedIterator(Iterator<? extends InT> iterator, Function<? super InT, OutT> transformer) {
		d_iterator=iterator;
		d_transformer=transformer;
	}

	@Override
	public boolean hasNext() {
		return d_iterator.hasNext();
	}

	@Override
	public OutT next() {
		return d_transformer.apply(d_iterator.next());
	}

	@Override
	public void remove() {
		d_iterator.remove(); // delegate to the underlying iterator
	}

}

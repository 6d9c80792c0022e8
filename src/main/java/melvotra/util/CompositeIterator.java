/*
 * Walks through the elements of a sequence of iterables in order and skips the empty ones. Both
 * hasNext and next call update, which moves lazily to the next non-empty inner iterator. remove is
 * passed to the inner iterator that produced the last element.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.Iterator;

public class CompositeIterator<E> implements Iterator<E>
{
	private final Iterator<? extends Iterable<? extends E>> d_collIt;
	private Iterator<? extends E> d_currIt;
	private Iterator<? extends E> d_lastIt;

	@SuppressWarnings("unchecked")
	public CompositeIterator(Iterable<? extends E> ... collections)
	{
		this(Arrays.asList(collections));
	}
	
	public CompositeIterator(Iterable<? extends Iterable<? extends E>> collections)
	{
		d_collIt = collections.iterator();
		d_currIt = null;
	}	

	protected void update()
	{
		// The current iterator is kept while it has elements. Otherwise the outer iterator is used
		// up until a non-empty inner iterator is found, or none is left.
		if(d_currIt != null)
		{
			if(d_currIt.hasNext()) return;
		}
		
		d_currIt = null;
		while(d_collIt.hasNext())
		{
			Iterator<? extends E> it = d_collIt.next().iterator();
			
			if(it.hasNext())
			{
				d_currIt = it;
				break;
			}			
		}
	}
	
	public boolean hasNext()
	{
		update();
		return d_currIt != null;		
	}

	public E next()
	{
		update();
		d_lastIt = d_currIt;
		// Past the end this returns null instead of throwing NoSuchElementException.
		return d_currIt == null ? null : d_currIt.next();
	}


	public void remove()
	{
		// Before the first call to next, remove does nothing.
		if(d_lastIt != null) d_lastIt.remove();		
	}

}

package melvotra.util;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/** Class representing a stack which drops the oldest item when its
 *  size exceeds a specified maximum
 */
public class BoundedStack<T>
{
	private final List<T> d_items;
	private final int d_szMax;	

	public BoundedStack(int szMax)
	{
		d_items = new Vector<T>();
		d_szMax = szMax;
	}

	public int size() { return d_items.size(); }

	public List<T> toList() { return Collections.unmodifiableList(d_items); }

	public void clear() { d_items.clear(); }

	public T pop()
	{
		// The top of the stack is the last element, and pop and peek both throw on an empty stack.
		return d_items.remove(size() - 1);
	}

	public T peek()
	{
		return d_items.get(size() - 1);
	}

	public void push(T item)
	{
		// At capacity the oldest item, at index 0, is dropped before the push, so the size stays
		// at szMax.
		if(size()+1 > d_szMax)
		{
			d_items.remove(0);
		}
		d_items.add(item);
	}	

	public String toString() { return d_items.toString(); }
}

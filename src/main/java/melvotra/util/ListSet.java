package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A set backed by a {@link List}.<br>
 * <b>THIS CLASS IS NOT SYNCHRONIZED</b><br>
 * (user must handle access synchronization manually)
 * (default hashing strategy is {@link JavaHasher})
 * @param <T> Class type
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in insertion order. add() keeps at most one element per d_hasher equality, so every
	 * lookup is a linear scan.
	 */
	private final List<T> d_elements;
	/**
	 * Not final because readObject swaps in the shared hasher instance.
	 */
	private IHasher<T> d_hasher;

	// -- construction/destruction methods --

	/**
	 * Creates an object list set
	 */
	public ListSet() { this(JavaHasher.INSTANCE); }

	/**
	 * Creates an object list set
	 * @param initCapacity Initial capacity of the internal set storage
	 */
	public ListSet(int initCapacity) { this(initCapacity, JavaHasher.INSTANCE); }

	/**
	 * Creates an object list set
	 * @param objs Array of initial entries
	 */
	public ListSet(T... objs) { this(JavaHasher.INSTANCE, objs); }

	/**
	 * Creates an object list set
	 * @param objs Set of initial entries
	 */
	public ListSet(Collection<? extends T> objs) { this(JavaHasher.INSTANCE, objs); }

	/**
	 * Creates an object list set
	 * @param hasher Specialized hashing strategy to use for value equality
	 */
	public ListSet(IHasher<T> hasher) {
		d_elements=new ArrayList<T>();
		d_hasher=hasher;
	}

	/**
	 * Creates an object list set
	 * @param initCapacity Initial capacity of the internal set storage
	 * @param hasher Specialized hashing strategy to use for value equality
	 */
	public ListSet(int initCapacity, IHasher<T> hasher) {
		d_elements=new ArrayList<T>(initCapacity);
		d_hasher=hasher;
	}

	/**
	 * Creates an object list set
	 * @param hasher Specialized hashing strategy to use for value equality
	 * @param objs Array of initial entries
	 */
	public ListSet(IHasher<T> hasher, T... objs) {
		// Sized for the whole array, but add() drops entries that d_hasher finds equal, so size()
		// can be smaller; e.g. three objs with two equal leave size 2.
		d_elements=new ArrayList<T>(objs.length); // make our own list
		d_hasher=hasher;
		for (T obj : objs) {
			add(obj);
		}
	}

	/**
	 * Creates an object list set
	 * @param hasher Specialized hashing strategy to use for value equality
	 * @param objs Set of initial entries
	 */
	public ListSet(IHasher<T> hasher, Collection<? extends T> objs) {
		// Each add() rescans the list, so building from n entries costs O(n^2) equality checks.
		d_elements=new ArrayList<T>(objs.size());
		d_hasher=hasher;
		for (T obj : objs) {
			add(obj);
		}
	}

	// -- IO methods --

	// replace deserialized hasher instances with their singletons
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Exact class match: a subclass of either hasher keeps its deserialized instance.
		if (d_hasher.getClass().equals(IdentityHasher.class)) {
			d_hasher=IdentityHasher.INSTANCE;
		} else if (d_hasher.getClass().equals(JavaHasher.class)) {
			d_hasher=JavaHasher.INSTANCE;
		}
	}

	// -- set inspection methods --

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof Set)) {
			return false;
		}
		final Set<?> set2=(Set<?>) o;
		// With equal sizes, finding every element of this set in set2 is enough. The match uses
		// this set's hasher, not set2.contains(), and costs size() squared comparisons.
		if (size() != set2.size()) {
			return false;
		}
		for (T obj : d_elements) {
			boolean found=false;
			for (Object obj2 : set2) {
				if (d_hasher.equal(obj, obj2)) { // hash match
					found=true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Sum of per-element hashes, so element order does not matter; overflow wraps silently.
		int hash=0;
		for (T obj : d_elements) {
			hash += d_hasher.hash(obj);
		}
		return hash;
	}

	// -- set mutation methods --

	@Override
	public boolean add(T o) {
		if (!contains(o)) {
			// Appending keeps iteration in the order elements were first added.
			return d_elements.add(o);
		}
		return false;
	}

	@Override
	public boolean remove(Object o) {
		// add() refuses duplicates, so at most one element can match and stopping at the first is
		// enough.
		for (int i=0; i<d_elements.size(); ++i) {
			final T obj=d_elements.get(i);
			if (d_hasher.equal(obj, o)) {
				d_elements.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean contains(Object o) {
		for (T obj : d_elements) {
			if (d_hasher.equal(obj, o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void clear() {
		// The hasher is kept; only the elements are dropped.
		d_elements.clear();
	}

	// -- list accessors --

	/** @return Array representation of the set */
	@Override
	public Object[] toArray() { return d_elements.toArray(); }

	/**
	 * Returns an array containing all of the elements in this list in proper
	 * sequence (from first to last element); the runtime type of the returned
	 * array is that of the specified array.  If the list fits in the
	 * specified array, it is returned therein.  Otherwise, a new array is
	 * allocated with the runtime type of the specified array and the size of
	 * this list.<p>
	 *
	 * If the list fits in the specified array with room to spare (i.e., the
	 * array has more elements than the list), the element in the array
	 * immediately following the end of the list is set to <tt>null</tt>.
	 * (This is useful in determining the length of the list <i>only</i> if
	 * the caller knows that the list does not contain any null elements.)
	 * @param a the array into which the elements of the list are to
	 *		be stored, if it is big enough; otherwise, a new array of the
	 *		same runtime type is allocated for this purpose.
	 * @return an array containing all of the elements in this collection
	 * @throws ArrayStoreException the runtime type of the specified array
	 *		is not a supertype of the runtime type of every element in this
	 *		collection
	 * @throws NullPointerException if the specified array is null
	 */
	@Override
	public <T2> T2[] toArray(T2[] a) { return d_elements.toArray(a); }

	// -- iteration methods --

	/**
	 * Returns an iterator over the elements in this collection in the same sequence they were supplied
	 * @return List iterator
	 */
	@Override
	public Iterator<T> iterator() { return d_elements.iterator(); }

	// -- size methods --

	@Override
	public int size() { return d_elements.size(); }

}

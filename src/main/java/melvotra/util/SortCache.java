package melvotra.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches sorted collection of stuff for fast memory-managed access
 * initialization O(n logn); memory: O(2n) + O(m{T})
 * @param <T>
 */
public class SortCache<T> implements Serializable, Iterable<T> {
	static final long serialVersionUID = 1L;
	private final ArrayList<T> d_ixObjMap;
	private final Map<T, Integer> d_objIxMap;
	
	public SortCache(Collection<? extends T> objs, Comparator<T> sorter) {
		this(theUtil.sort(sorter, objs));
	}
	
	public SortCache(Collection<? extends T> sortedObjs) {
		this(sortedObjs, true);
	}
	
	public SortCache(Collection<? extends T> sortedObjs, boolean identityHash) {
		// Defaults to identity (see the two-argument call), so indexOf matches by reference.
		d_objIxMap = identityHash ? new IdentityHashMap(sortedObjs.size()) : new HashMap(sortedObjs.size());
		d_ixObjMap = new ArrayList(sortedObjs.size());
		
		int ix = 0;
		for(T obj : sortedObjs) {
			// For duplicate objects the map keeps the last index while the list keeps every copy.
			d_objIxMap.put(obj, ix++);
			d_ixObjMap.add(obj);
		}
		// Contents are fixed after construction, so spare capacity is released.
		d_ixObjMap.trimToSize();
	}
	
	public T get(int index) {
		return d_ixObjMap.get(index);
	}
	
	/**
	 * O(1)
	 * @param obj
	 * @return
	 */
	public int indexOf(T obj) {
		Integer ix = d_objIxMap.get(obj);
		return ix == null ? -1 : ix;
	}
	
	/**
	 * binary search for an object that compares as 0 against {@code obj}
	 * @param obj
	 * @param comp
	 * @return
	 */
	public int find(T obj, Comparator<T> comp) {
		// Valid only if the list is sorted consistently with comp.
		return theUtil.binarySearch(d_ixObjMap, obj, comp);
	}
	
	/**
	 * search for different type that can be compared to this
	 * @param obj
	 * @param comp
	 * @return
	 */
	public int findGeneric(Object obj, Comparator<Object> comp) {
		return theUtil.binarySearch(d_ixObjMap, obj, comp);
	}
	
	//---------------------------------------------------------------------------
	
	public int size() {
		return d_ixObjMap.size();
	}
	
	@Override
	public Iterator<T> iterator() {
		return d_ixObjMap.iterator();
	}
}

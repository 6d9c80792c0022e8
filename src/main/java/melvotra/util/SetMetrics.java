package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Intended as a drop-in replacement for {@link LinkedHashSet}, {@link LinkedIdentityHashSet}. Groups objects by their class for class-based lookups.
 *
 */
public class SetMetrics implements Serializable, Cloneable {
	
	public static final long serialVersionUID = 1L;
	
	/** objects grouped by their exact class */
	private final Hashtable<Class, Set<Object>> d_hash;
	/** should this use {@link System#identityHashCode(Object)} instead of {@link Object#hashCode()} and {@link LinkedIdentityHashSet} instead of {@link LinkedHashSet} */
	private final boolean d_identityHashes;
	
	/**
	 * Nice helper class to search for objects inside of a {@link SetMetrics}
	 * @param <T> the type relevant to this filter. recommend a common base class to which all {@link #objectPasses(Object)} work.
	 */
	public interface IFilter<T> {
		
		/**
		 * Controls which objects are returned when using ({@link SetMetrics#filter(IFilter)}, {@link SetMetrics#isEmpty(IFilter)}, or {@link SetMetrics#count(IFilter)}
		 * @param obj potential object, will already have passed {@link #getClazzes()} and been cast to expected type
		 * @return
		 */
		boolean objectPasses(T obj);
		/**
		 * specifies the required types for objects to be returned by the filter. will automatically cast to provided types.
		 * @return
		 */
		Class<? extends T>[] getClazzes();
		/**
		 * return true if this is a one use filter and should since been exhausted will be re-created in order to be re-used.
		 * @return
		 */
		boolean reset();
		
	}
	
	/**
	 * Base implementation of {@link IFilter} that stores the required result types.
	 * @param <T>
	 */
	public static abstract class AFilter<T> implements IFilter<T> {
		private final Class<? extends T>[] d_clazzes;
		
		public AFilter(Class<? extends T>... clazzes) {
			d_clazzes = clazzes;
		}
		
		@Override
		public Class<? extends T>[] getClazzes() {
			return d_clazzes;
		}
		
	}
	
	/**
	 * Passes any object that is an instance of one of the given types.
	 * @param <T>
	 */
	public static final class DefFilter<T> extends AFilter<T> {
		public DefFilter(Class<? extends T>... clazzes) {
			super(clazzes);
		}
		
		@Override
		public boolean objectPasses(T obj) {
			return true;
		}
		
		@Override
		public boolean reset() {
			return false;
		}
		
	}
	
	public SetMetrics() {
		// Defaults to identity hashing, through the single-argument constructor, which passes
		// true.
		this(Collections.EMPTY_SET);
	}
	
	public SetMetrics(Collection s) {
		this(s, true); // assume mostly default object::hashCode and .equals
	}
	
	public SetMetrics(boolean identityHashes) {
		this(Collections.EMPTY_SET, identityHashes);
	}
	
	public SetMetrics(Collection s, boolean identityHashes) {
		// Keys are exact runtime classes from getClass(), so a subclass gets its own bucket. Any
		// lookup by supertype therefore scans every entry.
		d_hash = new Hashtable();
		d_identityHashes = identityHashes;
		
		for(Object o : s) {
			add(o);
		}
	}
	
	/**
	 * @return a new {@link Set} according to the result of {@link #d_identityHashes}
	 */
	protected <T> Set<T> newSet() {
		return d_identityHashes ? new LinkedIdentityHashSet() : new LinkedHashSet();
	}
	
	/**
	 * std add stuff from {@link Set#add(Object)}
	 * @param obj
	 * @return
	 */
	public boolean add(Object obj) {
		// getClass() makes a null argument throw NullPointerException; contains and remove behave
		// the same way.
		return addEntry(obj.getClass(), obj);
	}
	
	public boolean contains(Object obj) {
		Set vals = d_hash.get(obj.getClass());
		return vals != null ? vals.contains(obj) : false;
	}
	
	/**
	 * std remove stuff from {@link Set}
	 * @param obj
	 * @return
	 */
	public boolean remove(Object obj) {
		return removeEntry(obj.getClass(), obj);
	}
	
	public void clear() {
		d_hash.clear();
	}
	
	//---------------------------------------------------------------------------
	
	private boolean removeEntry(Class clazz, Object obj) {
		Set vals = d_hash.get(clazz);
		if (vals == null) return false;
		
		boolean removed = vals.remove(obj);
		if (vals.isEmpty()) {
			// Emptied buckets are dropped, so keys normally map only to non-empty sets.
			d_hash.remove(clazz); // clean up entry since none left
		}
		
		return removed;
	}
	
	/**
	 * attempt to add object to cache index.
	 * @param clazz
	 * @param obj
	 * @return true if this cache did not already contain the specified value (acts identically to {@link Set#add(Object)})
	 */
	private boolean addEntry(Class clazz, Object obj) {
		Set objs = d_hash.get(clazz);
		if (objs == null) {
			// Buckets are created lazily. Their set kind is fixed by d_identityHashes at
			// construction.
			objs = newSet();
			d_hash.put(clazz, objs);
		}
		
		return objs.add(obj);
	}
	
	//---------------------------------------------------------------------------
	
	/**
	 * return all objects in this {@link SetMetrics} that are instances of provided types. won't be cached
	 * @param clazzes
	 * @return
	 */
	public <T> Set<T> filter(Class<? extends T>... clazzes) {
		return filter(new DefFilter(clazzes));
	}
	
	/**
	 * return all objects in this {@link SetMetrics} that are instances of a provided class and "pass" the mathing {@link IFilter}. not cached
	 * @param c
	 * @return
	 */
	public <T> Set<T> filter(IFilter<T> c) {
		Set<T> found = newSet();
		
		for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for(Class<? extends T> clazz : c.getClazzes()) {
				// The test is made once per bucket class rather than per object. A bucket matching
				// several requested classes is visited once for each, so objectPasses can run more
				// than once per object. The result set absorbs the repeats.
				if (clazz.isAssignableFrom(entry.getKey())) {
					for(Object o : entry.getValue()) {
						T obj = (T) clazz.cast(o);
						if (c.objectPasses(obj)) found.add(obj);
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * return true if there aren't any objects in this {@link SetMetrics} that would return true if filtered by provided {@link IFilter}
	 * @param c
	 * @return
	 */
	public <T> boolean isEmpty(IFilter<T> c) {
		for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for(Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for(Object o : entry.getValue()) {
						if (c.objectPasses(clazz.cast(o))) return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * return number of objects that pass the provided {@link IFilter}
	 * @param c
	 * @return
	 */
	public <T> int count(IFilter<T> c) {
		int count = 0;
		
		for(Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for(Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for(Object o : entry.getValue()) {
						if (c.objectPasses(clazz.cast(o))) count++;
					}
					// Stops at the first matching class so a bucket is counted once, even when
					// several requested classes match it.
					break;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * @param clazzes
	 * @return the number of objects found in this {@link SetMetrics} that are instances of at least one of specified classes.
	 */
	public int getNum(Class... clazzes) {
		return count(new DefFilter(clazzes));
	}
	
	/**
	 * look for any objects at all
	 * @return
	 */
	public boolean isEmpty() {
		// Checks set contents rather than map size. Buckets are normally removed once emptied.
		for(Set<Object> set : d_hash.values()) {
			if (!set.isEmpty()) return false;
		}
		
		return true;
	}
	
	/**
	 * @param clazz
	 * @return true if this {@link SetMetrics} only holds one object and it is an instance of {@code clazz}
	 */
	public boolean isExclusiveSingle(Class clazz) {
		// True only when every held object is an instance of clazz and exactly one object is held.
		return isExclusive(clazz) && getNum(clazz) == 1;
	}
	
	public <T> boolean containsAny(Class<T> type, Predicate<? super T> test) {
		for(Map.Entry<Class,Set<Object>> entry : d_hash.entrySet()) {
			// Returns at the first passing object; buckets of unrelated classes are skipped before
			// any cast.
			if (type.isAssignableFrom(entry.getKey()) && entry.getValue().stream().map(o -> type.cast(o)).anyMatch(test)) {
				return true;
			}
		}
		return false;
	}
	
	public <T> boolean isExclusive(Class<T> type, Predicate<? super T> test) {
		return isExclusive(type, Predicates.alwaysTrue(), test);
	}
	
	public boolean isExclusive(Class... clazzes) {
		Predicate<Class<?>> cfilter = (c) -> {
			for(Class clazz : clazzes) {
				if (clazz.isAssignableFrom(c)) return true;
			}
			return false;
		};
		
		// Object.class admits every bucket, so only cfilter decides. With no classes given, any
		// non-empty metrics returns false.
		return isExclusive(Object.class, cfilter, Predicates.alwaysTrue());
	}
	
	/**
	 * returns true if it finds no other classes
	 * @param type
	 * @return
	 */
	public <T> boolean isExclusive(Class<T> type, Predicate<Class<? extends T>> typeFilter, Predicate<? super T> test) {
		// Stays false when nothing is held, so an empty metrics is never exclusive.
		boolean isPresent = false; // for empty metrics
		
		for(Map.Entry<Class,Set<Object>> entry : d_hash.entrySet()) {
			// if no actual instance just goes with it
			if (entry.getValue().isEmpty()) continue;
			
			Class entryType = entry.getKey();
			
			// A single non-empty bucket outside type or typeFilter fails the whole check.
			if (!(type.isAssignableFrom(entryType) && typeFilter.test(entryType))) return false;
			if (!entry.getValue().stream().map(o -> (type.cast(o))).allMatch(test)) return false;
			isPresent = true;
		}
		
		return isPresent;
	}
	
	/**
	 * @return all held objects of every class in one collection
	 */
	public Collection<?> flatten() {
		return theUtil.flatMap(d_hash.values(), so -> (Collection<?>) so);
	}
	
	@Override
	public SetMetrics clone() {
		// The copy rebuilds its own buckets with the same hashing mode. The held objects are the
		// same references, not copies.
		SetMetrics copy = new SetMetrics(d_identityHashes);
		
		for(Map.Entry<Class,Set<Object>> kvPair : d_hash.entrySet()) {
			for(Object o : kvPair.getValue()) {
				copy.add(o);
			}
		}
		
		return copy;
	}
	
	@Override
	public String toString() {
		return String.format("SetMetrics[d_identityHashes=%s,d_hash=%s]", d_identityHashes, d_hash.toString());
	}
	
}

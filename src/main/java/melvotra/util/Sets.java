package melvotra.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets {
	
	/**
	 * Capacity example: 6 elements give (int)(6 / 0.75) + 1 = 9, enough to hold them without a
	 * resize at load factor 0.75.
	 */
	public static <T> HashSet<T> fromArrayHS(T... objs) {
		// instantiate with capacity based on  maximum load factor = 0.75
		HashSet<T> set = new HashSet( (int) (objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	public static <T> LinkedHashSet<T> fromArrayLHS(T... objs) {
		// instantiate with capacity based on  maximum load factor = 0.75
		LinkedHashSet<T> set = new LinkedHashSet( (int) (objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	public static <T> IdentityHashSet<T> fromArrayIHS(T... objs) {
		// instantiate with capacity based on  maximum load factor = 0.75
		IdentityHashSet<T> set = new IdentityHashSet( (int) (objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T... objs) {
		// instantiate with capacity based on  maximum load factor = 0.75
		LinkedIdentityHashSet<T> set = new LinkedIdentityHashSet( (int) (objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	//-------------------------------------------------------------------
	
	public static <SetType extends Set<ObjType>, ObjType> SetType fillSet(SetType set, ObjType... objs) {
		// Duplicates collapse under the set's own equality. The same set instance is returned for
		// chaining.
		for(ObjType obj : objs) {
			set.add(obj);
		}
		return set;
	}
	
	//-------------------------------------------------------------------
	
	/**
	 * short-hand for generating a new set with objects appended.
	 * @param set
	 * @param objs
	 * @return
	 */
	public static <T> Set<T> appendHS(Set<? extends T> set, T... objs) {
		// The input set is left untouched. appendHS gives no order, while appendLHS keeps the
		// source's iteration order followed by the appended objects.
		Set<T> newSet = new HashSet(set);
		
		for(T obj : objs) {
			newSet.add(obj);
		}
		
		return newSet;
	}
	
	/**
	 * short-hand for generating a new set with objects appended.
	 * @param set
	 * @param objs
	 * @return
	 */
	public static <T> Set<T> appendLHS(Set<? extends T> set, T... objs) {
		Set<T> newSet = new LinkedHashSet(set);
		
		for(T obj : objs) {
			newSet.add(obj);
		}
		
		return newSet;
	}
	
}

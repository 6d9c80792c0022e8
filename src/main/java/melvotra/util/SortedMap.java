/*
 * Keeps each entry in both a HashMap and a TreeMap. Lookups go to the hash map, while entrySet,
 * keySet and values come from the tree map, so they iterate in key order. put, remove, putAll and
 * clear each write to both maps.
 */
package melvotra.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SortedMap<K,V> extends AbstractMap<K, V>  {
	private final HashMap<K, V> d_hashMap;
	private final TreeMap<K, V> d_treeMap;
	
	public SortedMap()
	{
		d_hashMap = new HashMap<>();
		d_treeMap = new TreeMap<>();
	}
	
	public SortedMap(Comparator<? super K> comparator)
	{
		d_hashMap = new HashMap<>();
		d_treeMap = new TreeMap<>(comparator);
	}
	
	public SortedMap(Map<? extends K, ? extends V> m)
	{
		d_hashMap = new HashMap<>(m);
		// The TreeMap(Map) overload orders by natural key order, so the keys of m must be mutually
		// Comparable.
		d_treeMap = new TreeMap<>(m);
	}
	
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return d_treeMap.entrySet();
	}
	
	@Override
	public V get(Object key) {
		// Reads the hash map for constant-time lookup instead of the tree's logarithmic search.
		return d_hashMap.get(key);
	}
	
	@Override
	public boolean containsKey(Object key) {
		return d_hashMap.containsKey(key);
	}
	
	@Override
	public V put(K key, V value) {
		// The tree map is written first, so a key it rejects, such as one that cannot be compared,
		// throws before the hash map changes.
		d_treeMap.put(key, value);
		return d_hashMap.put(key, value);
	}
	
	@Override
	public V remove(Object key) {
		d_treeMap.remove(key);
		return d_hashMap.remove(key);
	}
	
	@Override
	public Set<K> keySet() {
		return d_treeMap.keySet();
	}
	
	@Override
	public Collection<V> values() {
		return d_treeMap.values();
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		d_treeMap.putAll(m);
		d_hashMap.putAll(m);
	}
	
	@Override
	public void clear() {
		d_treeMap.clear();
		d_hashMap.clear();
	}
}

/*
 * Hands out nonzero integer keys for objects and resolves keys back to them through weak
 * references, so a mapped object can still be garbage collected. Keys come from generateKey or
 * registerKey and are dropped by returnKey; between beginReserveKeys and a matching
 * endReserveKeys, the reserved set is also excluded from generation.
 */
package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class KeyGenerator
{
	private static final Random s_rand = new Random();
	public  static final int NO_KEY = 0;

	/**
	 * The map is synchronized, and compound check-then-put steps also lock it explicitly.
	 */
	private final Map<Integer,WeakReference<Keyable>> d_objects;
	/**
	 * Nesting depth of reserve calls; reservation is active while it is above zero.
	 */
	private int  d_reserveKeysCount;
	private Set<Integer> d_reservedKeys;
	
	
	//----------------------------------------------------------------------------------------------------
	
	public KeyGenerator()
	{
		d_objects = Collections.synchronizedMap(new HashMap<Integer,WeakReference<Keyable>>());
		d_reserveKeysCount = 0;
		d_reservedKeys = new HashSet<Integer>();
	}

	//----------------------------------------------------------------------------------------------------
	
	public int getNumKeys() {
		// The count includes entries whose objects were already collected, since entries are
		// removed only by returnKey.
		return d_objects.size();
	}

	//----------------------------------------------------------------------------------------------------
	
	/** Disables key returning (and instead retires keys permanently) until endReserveKeys() is called. */
	public synchronized void beginReserveKeys() {
		++d_reserveKeysCount;
	}

	/** Clears the cached keys if possible. Only disables key holding if called as many times as beginReserveKeys. */
	public synchronized void endReserveKeys() {
		// Only the call that brings the depth back to zero discards the reserved keys.
		if (--d_reserveKeysCount == 0 && !d_reservedKeys.isEmpty()) {
			// Replace rather than clear; other threads may still hold the old set
			d_reservedKeys = new HashSet<Integer>();
		}
	}
	
	//----------------------------------------------------------------------------------------------------
	
	/** Returns the object associated with the specified key. */
	public Keyable get(Integer key)
	{
		if (key == null) return null;
		WeakReference<Keyable> ref = d_objects.get(key);
		return ref != null ? ref.get() : null;
	}

	//----------------------------------------------------------------------------------------------------
	
	public synchronized Integer generateKey(Keyable obj) {
		Set<Integer> reserved = isReservingKeys() ? d_reservedKeys : Collections.emptySet();
		
		// Starts from the identity hash and falls back to random ints until the value is not
		// NO_KEY, not mapped and not reserved.
		int key = System.identityHashCode(obj);
		
		synchronized (d_objects) {
			while (key == NO_KEY || d_objects.containsKey(key) || reserved.contains(key)) {
				key = s_rand.nextInt();
			}
			
			final Integer val = Integer.valueOf(key);
			d_objects.put(val, new WeakReference<Keyable>(obj));
			return val;
		}
	}

	//----------------------------------------------------------------------------------------------------
	
	public void registerKey(Keyable obj, Integer key) {
		// Overwrites any existing mapping; the assertion expects the key to be unused or its
		// object to be already collected.
		WeakReference<Keyable> existing = d_objects.put(key, new WeakReference<>(obj));
		assert existing == null || existing.get() == null;
	}

	//----------------------------------------------------------------------------------------------------
	
	/** Makes the key available for reuse, where available. */
	public boolean returnKey(Integer key, Keyable source)
	{
		if (key == null) return false;

		synchronized (d_objects) {
			final Keyable currMapping = get(key);
			// The entry is removed when the key's object is gone or is source itself, by identity;
			// with a null source, only a cleared or missing entry is removed.
			if (currMapping == null || (source != null && currMapping == source)) 
			{
				return d_objects.remove(key) != null;
			}
			assert false;
		}

		synchronized (this) {
			if (isReservingKeys()) {
				d_reservedKeys.add(key);
			}
		}

		return false;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	private boolean isReservingKeys() {
		return d_reserveKeysCount > 0;
	}
}

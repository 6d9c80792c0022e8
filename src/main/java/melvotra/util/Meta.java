package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Key/value metadata. set() and multiSet() return altered copies and leave this instance alone,
 * while the light* methods mutate it in place.
 */
public class Meta implements java.io.Serializable, Cloneable {
	final static long serialVersionUID=1L;
	private final MetaPool d_pool;
	/**
	 * Not final because clone() replaces it with a copy.
	 */
	private HashMap<Serializable, Serializable> d_table=new HashMap<Serializable, Serializable>();

	/** Creates a metadata object without a pool */
	protected Meta() { this(null); }

	/**
	 * Creates a metadata object with optional pool.
	 *  - a pool serves to archive the meta objects, so that modifying an object to a value
	 *     selects an existing equal object if available
	 * @param pool Pool to use
	 */
	public Meta(MetaPool pool) {
		d_pool=pool;
	}

	public <T extends MetaPool> T getPool() {
		// Unchecked cast: a mismatched T fails with ClassCastException at the caller's assignment.
		return (T) d_pool;
	}

	/**
	 * Returns true if a value is stored in this metadata collection for the key
	 * @param key Key to lookup
	 * @return True if a value is present
	 */
	public boolean isSet(Object key) {
		return d_table.containsKey(key);
	}

	/**
	 * Returns the value for the given key, null if not present
	 * @param key Key to get
	 * @return Value if present, null if not present
	 * @note To differentiate between a null value and no value use {@link #isSet(Object)}
	 */
	public <T extends Serializable> T get(Serializable key) {
		return (T) d_table.get(key);
	}

	/**
	 * Sets a key to a value in this metadata object without otherwise creating a copy.
	 * This method is only recommended in constructors where the instance is not yet visible
	 * to other threads, or in lock-based contexts where it is acceptable to mutate the instance.
	 * @param key Key to set
	 * @param val Value to set (may be null)
	 */
	public <T extends Serializable> void lightSet(Serializable key, T val) {
		d_table.put(key, val);
	}

	/**
	 * Sets all the given keys to the value in this metadata object without creating a copy
	 * @param val Value to set
	 * @param keys Keys to set
	 */
	public <T extends Serializable> void lightMultiSet(Serializable val, Serializable... keys) {
		for (Serializable key : keys) {
			d_table.put(key, val);
		}
	}

	/**
	 * Returns a new metadata collection with the set key/value.
	 * @param key Key to set
	 * @param val Value to set (may be null)
	 * @return Obtained metadata object with requested change
	 */
	public <T extends Serializable> Meta set(Serializable key, T val) {
		// Clone first so existing holders never see the change. With a pool, the result may be an
		// equal instance already stored there instead of newMeta.
		final Meta newMeta=(Meta) clone();
		newMeta.lightSet(key, val);
		return d_pool != null ? d_pool.get(newMeta) : newMeta;
	}

	public <T extends Serializable> Meta multiSet(Serializable val, Serializable... keys) {
		final Meta newMeta=(Meta) clone();
		newMeta.lightMultiSet(val, keys);
		return d_pool != null ? d_pool.get(newMeta) : newMeta;
	}

	// -- IO methods --

	private void readObject(ObjectInputStream ois)
			// these exceptions declared by ObjectInputStream.defaultReadObject service
			throws IOException, ClassNotFoundException {
		ois.defaultReadObject(); // load our field defaults
		if (d_pool != null) {
			// The return value is ignored, so deserialization still yields this object even if the
			// pool holds an equal one.
			d_pool.get(this); // cache on read
		}
	}

	// -- Object methods --

	@Override
	protected Object clone() {
		try {
			final Meta clone=(Meta) super.clone();
			// Shallow: keys and values are shared with the original, and only the map is new.
			clone.d_table=(HashMap) d_table.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			assert(false); // cannot happen as this class implements Cloneable
			return null;
		}
	}

	@Override
	public int hashCode() {
		int hash=0;
		// keep consistent with equals approach
		for (Map.Entry<Serializable, Serializable> entry : d_table.entrySet()) {
			// keep the upper word of the key hash, the value hash is merged into it
			int ehash=entry.getKey().hashCode() & 0xFFFF0000;
			if (entry.getValue() != null) {
				ehash |= entry.getValue().hashCode();
			}
			// E.g. key hash 0x12345678 and value hash 0x9 make ehash 0x12340009. Equal tables give
			// equal sums, which matches equals(); entry order does not matter and the sum wraps on
			// overflow.
			hash+=ehash;
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof Meta)) {
			return false;
		}
		final Meta meta=(Meta) obj;
		// The pool is not compared, so Metas with equal tables from different pools are equal.
		return this == obj || d_table.equals(meta.d_table);
	}

}

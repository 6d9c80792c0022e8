package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

/** The old melvotra.util.LinkedIdentityHashMap, keeping its keys and values in two parallel lists. */
public class LinkedIdentityHashMap<K,V> implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private final List<K> d_keys = null;
    private final List<V> d_values = null;

    private LinkedIdentityHashMap() {}

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        melvotra.util.LinkedIdentityHashMap<K,V> map = new melvotra.util.LinkedIdentityHashMap<>(d_keys.size());
        for (int i = 0; i < d_keys.size(); i++)
            map.put(d_keys.get(i), d_values.get(i));
        return map;
    }
}

package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;

/** The old melvotra.util.theHashMap, a plain {@link java.util.HashMap}; read as one. */
public class theHashMap<K,V> extends java.util.HashMap<K,V> {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Object readResolve() throws ObjectStreamException {
        return new java.util.HashMap<>(this);
    }
}

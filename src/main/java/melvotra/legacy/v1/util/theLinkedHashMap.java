package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;

/** The old melvotra.util.theLinkedHashMap, a plain {@link java.util.LinkedHashMap}; read as one. */
public class theLinkedHashMap<K,V> extends java.util.LinkedHashMap<K,V> {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Object readResolve() throws ObjectStreamException {
        return new java.util.LinkedHashMap<>(this);
    }
}

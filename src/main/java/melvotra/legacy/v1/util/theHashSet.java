package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;

/** The old melvotra.util.theHashSet, a plain {@link java.util.HashSet}; read as one. */
public class theHashSet<T> extends java.util.HashSet<T> {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Object readResolve() throws ObjectStreamException {
        return new java.util.HashSet<>(this);
    }
}

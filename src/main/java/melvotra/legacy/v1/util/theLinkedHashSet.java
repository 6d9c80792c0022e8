package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;

/** The old melvotra.util.theLinkedHashSet, a plain {@link java.util.LinkedHashSet}; read as one. */
public class theLinkedHashSet<T> extends java.util.LinkedHashSet<T> {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Object readResolve() throws ObjectStreamException {
        return new java.util.LinkedHashSet<>(this);
    }
}

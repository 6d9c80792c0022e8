package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

/** The old melvotra.util.LinkedIdentityHashSet, keeping its elements in a list. */
public class LinkedIdentityHashSet<T> implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private final List<T> d_elements = null;

    private LinkedIdentityHashSet() {}

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return new melvotra.util.LinkedIdentityHashSet<>(d_elements);
    }
}

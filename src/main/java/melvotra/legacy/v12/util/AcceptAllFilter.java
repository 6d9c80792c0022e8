package melvotra.legacy.v12.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** The filter accepting everything in files before version 13. */
public class AcceptAllFilter implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Object readResolve() throws ObjectStreamException {
        return melvotra.util.Filters.acceptAll();
    }
}

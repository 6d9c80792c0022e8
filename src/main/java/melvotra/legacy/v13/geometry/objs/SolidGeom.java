package melvotra.legacy.v13.geometry.objs;

import java.io.ObjectStreamException;

/** The SolidGeom of files before version 14. */
public class SolidGeom extends AProxyGeom {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return new melvotra.geometry.objs.SolidGeom(base);
    }
}

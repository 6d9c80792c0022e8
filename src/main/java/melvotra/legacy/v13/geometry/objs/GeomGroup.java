package melvotra.legacy.v13.geometry.objs;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;

import melvotra.geometry.objs.IGeom;

/** The GeomGroup of files before version 14, holding its children in an array. */
public class GeomGroup implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private IGeom[] children;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return new melvotra.geometry.objs.GeomGroup(Arrays.asList(children));
    }
}

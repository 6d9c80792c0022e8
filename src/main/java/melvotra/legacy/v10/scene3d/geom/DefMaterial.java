package melvotra.legacy.v10.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** The default material of files before version 11; primitive props now leave the material out (null) for it. */
public class DefMaterial implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Object readResolve() throws ObjectStreamException {
        return null;
    }
}

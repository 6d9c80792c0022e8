package melvotra.legacy.v4.geometry.objs;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/** The Mesh of files before version 5: an int primitive type and a smoothing switch instead of flags. */
public class Mesh implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Point3d[] vertices;
    private int[] indices;
    private int primtype;
    private boolean smoothNormals;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        int flags = smoothNormals ? melvotra.geometry.objs.Mesh.FLAG_SMOOTHNORMALS : 0;
        return new melvotra.geometry.objs.Mesh(vertices, indices, (byte) primtype, flags);
    }
}

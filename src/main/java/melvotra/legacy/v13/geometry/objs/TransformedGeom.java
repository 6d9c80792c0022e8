package melvotra.legacy.v13.geometry.objs;

import java.io.ObjectStreamException;

import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.transform.TransformInfo;

/** A transformed geometry of files before version 14; transforms now belong to the geometry nodes, so it is read baked. */
public class TransformedGeom extends AProxyGeom {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Matrix4d xform;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return base.transform(new TransformInfo(xform), 1);
    }
}

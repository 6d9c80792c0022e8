package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.ElementUniform;

/** One uv for every vertex. */
public class UVUniform implements IUVPrim {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Point2d uv;

    @Override public Object readResolve() throws ObjectStreamException {
        return new ElementUniform<>(uv);
    }
}

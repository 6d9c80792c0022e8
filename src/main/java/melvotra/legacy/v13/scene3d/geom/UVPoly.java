package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.ElementPoly;

/** The uvs of the vertices of one polygon. */
public class UVPoly implements IUVPrim {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Point2d[] uvs;

    @Override public Object readResolve() throws ObjectStreamException {
        return new ElementPoly<>(uvs);
    }
}

package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.ElementFlattened;
import melvotra.geometry.objs.elem.IElemSource;

/** One uv source per primitive. */
public class UVFlattened implements IUVPrim {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private List<IElemSource<Point2d>> prims; // IUVPrims, read as element sources

    @Override public Object readResolve() throws ObjectStreamException {
        return new ElementFlattened<>(prims.toArray(new IElemSource[0]));
    }
}

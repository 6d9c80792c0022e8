package melvotra.legacy.v14.geometry.objs;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.geometry.objs.ICurve;

/** The WallGeom of files before version 15: a manifold switch instead of the options bits. */
public class WallGeom implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private ICurve refCurve;
    private melvotra.geometry.objs.WallGeom.Alignment alignment;
    private double thickness, height;
    private boolean manifold;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        int options = manifold ? 1 : 0; // WallGeom.OPT_MANIFOLD
        return new melvotra.geometry.objs.WallGeom(refCurve, alignment, thickness, height, options);
    }
}

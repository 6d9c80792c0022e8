package melvotra.legacy.v5.geometry.objs;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.LineSeg;

/** The WallGeom of files before version 6: a straight wall centred on the line from start to end. */
public class WallGeom implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Point3d start, end;
    private double thickness, height;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return new melvotra.geometry.objs.WallGeom(new LineSeg(start, end),
            melvotra.geometry.objs.WallGeom.Alignment.CENTER, thickness, height, 0);
    }
}

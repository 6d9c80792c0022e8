package melvotra.legacy.v11.scene3d.nativebuffered;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.PerspectiveCamera;

/** The camera record of files before version 12, when every camera was a perspective one. */
public class CameraRecord implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Point3d loc, ref;
    private Vector3d up;
    private double zoom;
    private Point2d zoomLoc;
    private double near, far, fov;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return new melvotra.scene3d.nativebuffered.CameraRecord(loc, ref, up, zoom, zoomLoc, near, far,
            new PerspectiveCamera.FrustumRecord(fov));
    }
}

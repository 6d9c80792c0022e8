package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

/** The uv sources of files before version 14, each read as the {@link melvotra.geometry.objs.elem.IElemSource} of its points. */
public interface IUVPrim extends Serializable {

    Object readResolve() throws ObjectStreamException;
}

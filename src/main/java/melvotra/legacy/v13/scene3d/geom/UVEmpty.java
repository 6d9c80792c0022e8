package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;

import melvotra.geometry.objs.elem.Elements;

/** No uvs. */
public class UVEmpty implements IUVPrim {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    public static final UVEmpty UV_OBJ = new UVEmpty() {
        private static final long serialVersionUID = 1L;
    };

    @Override public Object readResolve() throws ObjectStreamException {
        return Elements.NO_UV;
    }
}

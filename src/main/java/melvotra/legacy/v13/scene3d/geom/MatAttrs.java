package melvotra.legacy.v13.scene3d.geom;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.scene3d.geom.Texture;

/** The material attributes of files before version 14, one field each instead of a property set. */
public class MatAttrs implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Color diffuseColor, specColor;
    private Texture diffuseTex, specTex, normal;
    private double diffuseFade, specFade;
    private int options;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return new melvotra.scene3d.geom.MatAttrs(diffuseColor, diffuseTex, diffuseFade, specColor, specTex, specFade,
            normal, options);
    }
}

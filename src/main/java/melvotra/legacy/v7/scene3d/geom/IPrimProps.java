package melvotra.legacy.v7.scene3d.geom;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.scene3d.geom.IMaterial;

/** The primitive props of files before version 8: a back-face culling switch instead of option bits. */
public interface IPrimProps extends Serializable {

    public static abstract class AProps implements IPrimProps {

        private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

        protected Color color;
        protected IMaterial material;
        protected boolean cullBackFaces;

        protected int options() {
            return cullBackFaces ? 2 : 0; // option bit 2: back faces culled
        }
    }

    public static class GenericProps extends AProps {

        private static final long serialVersionUID = 1L;

        private double lineWidth;
        private int stipple;
        private double pointSize;

        private Object readResolve() throws ObjectStreamException {
            return new melvotra.scene3d.geom.IPrimProps.GenericProps(color, material, lineWidth, stipple, pointSize, options());
        }
    }

    public static class Face extends AProps {

        private static final long serialVersionUID = 1L;

        private Object readResolve() throws ObjectStreamException {
            return new melvotra.scene3d.geom.IPrimProps.Face(color, material, options());
        }
    }

    public static class Edge extends AProps {

        private static final long serialVersionUID = 1L;

        private double lineWidth;
        private int stipple;

        private Object readResolve() throws ObjectStreamException {
            return new melvotra.scene3d.geom.IPrimProps.Edge(color, lineWidth, stipple, options());
        }
    }

    public static class Vertex extends AProps {

        private static final long serialVersionUID = 1L;

        private double pointSize;

        private Object readResolve() throws ObjectStreamException {
            return new melvotra.scene3d.geom.IPrimProps.Vertex(color, pointSize);
        }
    }
}

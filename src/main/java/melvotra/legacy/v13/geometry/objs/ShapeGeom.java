package melvotra.legacy.v13.geometry.objs;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ShapeUtil;

/** The shape primitives of files before version 14, which wrote their shape after their fields. */
public class ShapeGeom {

    public static abstract class ShapePrimitive implements Serializable {

        private static final long serialVersionUID = 1106115886445448015L; // Keep this version for serialization backward compatibilty

        protected transient Shape shape;
        protected Matrix4d lwXform, wlXform;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            shape = ShapeUtil.readShape(in);
        }
    }

    public static class ShapeCurve extends ShapePrimitive {

        private static final long serialVersionUID = 5421416398197187057L; // Keep this version for serialization backward compatibilty

        // Read the old version class and just convert it to the current version
        private Object readResolve() throws ObjectStreamException {
            return new melvotra.geometry.objs.ShapeGeom.ShapeCurve(shape, lwXform, wlXform);
        }
    }
}

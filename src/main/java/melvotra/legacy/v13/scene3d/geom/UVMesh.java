package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.ElementMesh;

/** The uvs of every vertex of a mesh, indexed. */
public class UVMesh implements IUVPrim {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Point2d[] uvs;
    private int[] indices;
    private int vertsPerPrim;

    @Override public Object readResolve() throws ObjectStreamException {
        return new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, uvs, indices, vertsPerPrim);
    }

    /** One primitive of a UVMesh. */
    public static class Prim implements IUVPrim {

        private static final long serialVersionUID = 1L;

        private ElementMesh<Point2d> mesh; // an UVMesh, read as its ElementMesh
        private int prim;

        @Override public Object readResolve() throws ObjectStreamException {
            return new ElementMesh.Prim<>(mesh, prim);
        }
    }
}

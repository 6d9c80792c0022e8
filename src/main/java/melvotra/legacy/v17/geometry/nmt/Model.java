package melvotra.legacy.v17.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import melvotra.geometry.nmt.AModelObj;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Vertex;
import melvotra.util.LinkedIdentityHashSet;

/** The model of files before version 18: faces, edges and vertices without groups, topology in the first layout. */
public class Model implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private Collection<Face> d_faces;
    private Collection<Edge> d_edges;
    private Collection<Vertex> d_verts;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (Collection<? extends AModelObj> objs : java.util.List.of(d_faces, d_edges, d_verts))
            for (AModelObj obj : objs)
                obj.readTopology(in, melvotra.geometry.nmt.Model.Version.V000);
    }

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        melvotra.geometry.nmt.Model.Group group = new melvotra.geometry.nmt.Model.Group(-1, LinkedIdentityHashSet.class);
        for (Collection<? extends AModelObj> objs : java.util.List.of(d_faces, d_edges, d_verts))
            for (AModelObj obj : objs)
                group.add(obj);
        return new melvotra.geometry.nmt.Model(group);
    }
}

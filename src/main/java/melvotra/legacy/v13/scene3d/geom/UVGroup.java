package melvotra.legacy.v13.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.ElementFlattened;
import melvotra.geometry.objs.elem.IElemSource;

/** uv sources one after the other, each for a run of primitives; read flattened to one source per primitive. */
public class UVGroup implements IUVPrim {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private List<Entry> entries;

    public static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        private IElemSource<Point2d> uv; // an IUVPrim, read as an element source
        private int numPrims;
    }

    @Override public Object readResolve() throws ObjectStreamException {
        List<IElemSource<Point2d>> prims = new ArrayList<>();
        for (Entry entry : entries)
            for (int i = 0; i < entry.numPrims; i++)
                prims.add(entry.uv.getPrimSource(i));
        return new ElementFlattened<>(prims.toArray(new IElemSource[0]));
    }
}

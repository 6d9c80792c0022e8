package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.ITransform;

public class Vertex extends AModelObj {
	static final long serialVersionUID = 1L;

	public Point3d loc;
	/** edges that end at this vertex */
	public transient List<Edge> edges = new ArrayList<>();
	/** the face holding this vertex as an isolated loop, or null */
	public transient Face face;
	/** attributes of this vertex per face that uses it */
	public transient Map<Face, Object> faceAttribs = new IdentityHashMap<>();

	public Vertex(Point3d loc) {
		this.loc = loc;
	}

	public void addEdge(Edge edge) {
		if (!edges.contains(edge))
			edges.add(edge);
	}

	public boolean isConnected() {
		return !edges.isEmpty() || face != null;
	}

	/** @return true if face uses this vertex in a loop */
	public boolean isAdjacent(Face f) {
		if (face == f)
			return true;
		for (Edge edge : edges)
			if (edge.faces.contains(f))
				return true;
		return false;
	}

	public Object getFaceAttrib(Face f) {
		return faceAttribs.get(f);
	}

	public void setFaceAttrib(Face f, Object attrib) {
		faceAttribs.put(f, attrib);
	}

	public Object removeFaceAttrib(Face f) {
		return faceAttribs.remove(f);
	}

	public void clearFaceAttribs() {
		faceAttribs.clear();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void transformAttribs(IAttribInterpolator interp, ITransform.ITransformer xformer) {
		for (Map.Entry<Face, Object> entry : faceAttribs.entrySet())
			entry.setValue(interp.transform(entry.getValue(), xformer));
	}

	@Override
	public AABox getBounds() {
		return new AABox(loc, loc);
	}

	@Override
	public Vertex clone() {
		Vertex clone = (Vertex) super.clone();
		clone.loc = new Point3d(loc);
		clone.initTransientsForBadDeserialization();
		return clone;
	}

	/** Sets empty links, for a vertex whose topology was not read */
	public void initTransientsForBadDeserialization() {
		edges = new ArrayList<>();
		face = null;
		faceAttribs = new IdentityHashMap<>();
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException {
		out.writeObject(new ArrayList<>(edges));
		out.writeObject(face);
		out.writeInt(faceAttribs.size());
		for (Map.Entry<Face, Object> entry : faceAttribs.entrySet()) {
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream in, Model.Version ver) throws IOException, ClassNotFoundException {
		initTransientsForBadDeserialization();
		edges = (List<Edge>) in.readObject();
		face = (Face) in.readObject();
		if (ver.ge(Model.Version.V001)) {
			for (int m = in.readInt(); m > 0; m--)
				faceAttribs.put((Face) in.readObject(), in.readObject());
		}
	}

	@Override
	public String toString() {
		return String.valueOf(loc);
	}
}

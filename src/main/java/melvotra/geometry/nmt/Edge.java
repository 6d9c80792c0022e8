package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;

public class Edge extends AModelObj {
	static final long serialVersionUID = 1L;

	private static final int BOUNDS_SAMPLES = 16;

	public Vertex v1;
	public Vertex v2;
	/** runs from v1 (t = 0) to v2 (t = 1) */
	public IParametric3D curve;
	/** faces whose loops use this edge */
	public transient List<Face> faces = new ArrayList<>(2);

	public Edge(Vertex v1, Vertex v2, IParametric3D curve) {
		this.v1 = v1;
		this.v2 = v2;
		this.curve = curve;
	}

	public Vertex otherVert(Vertex v) {
		return v == v1 ? v2 : v1;
	}

	public void addFace(Face face) {
		if (!faces.contains(face))
			faces.add(face);
	}

	public boolean isConnected() {
		return !faces.isEmpty();
	}

	/** Adds this edge to its vertices */
	public void buildConnections() {
		v1.addEdge(this);
		v2.addEdge(this);
	}

	public void clearConnections() {
		v1.edges.remove(this);
		v2.edges.remove(this);
	}

	@Override
	public AABox getBounds() {
		AABox bb = new AABox(v1.loc, v1.loc);
		bb.add(v2.loc);
		if (!curve.isLinear())
			for (int m = 1; m < BOUNDS_SAMPLES; m++) {
				bb.add(curve.get((double) m / BOUNDS_SAMPLES));
			}
		return bb;
	}

	/** @return a copy joining the clones of the vertices, without faces */
	public Edge clone(CloneMap cloneMap) {
		Edge clone = (Edge) clone();
		clone.v1 = cloneMap.get(v1);
		clone.v2 = cloneMap.get(v2);
		clone.faces = new ArrayList<>(2);
		return clone;
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException {
		out.writeObject(new ArrayList<>(faces));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream in, Model.Version ver) throws IOException, ClassNotFoundException {
		faces = (List<Face>) in.readObject();
	}

	@Override
	public String toString() {
		return v1 + " - " + v2;
	}
}

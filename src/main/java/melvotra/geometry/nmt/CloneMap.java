package melvotra.geometry.nmt;

import java.util.IdentityHashMap;
import java.util.Map;

/** Maps the vertices, edges and faces of a model to their clones */
public class CloneMap {
	private final Map<Vertex, Vertex> d_verts = new IdentityHashMap<>();
	private final Map<Edge, Edge> d_edges = new IdentityHashMap<>();
	private final Map<Face, Face> d_faces = new IdentityHashMap<>();

	public Vertex get(Vertex vert) {
		return d_verts.get(vert);
	}

	public Edge get(Edge edge) {
		return d_edges.get(edge);
	}

	public void put(Vertex vert, Vertex clone) {
		d_verts.put(vert, clone);
	}

	public void put(Edge edge, Edge clone) {
		d_edges.put(edge, clone);
	}

	public void put(Face face, Face clone) {
		d_faces.put(face, clone);
	}

	public Map<Vertex, Vertex> getVertMap() {
		return d_verts;
	}

	public Map<Edge, Edge> getEdgeMap() {
		return d_edges;
	}

	public Map<Face, Face> getFaceMap() {
		return d_faces;
	}
}

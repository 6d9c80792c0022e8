package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import melvotra.geometry.IParametric3D;

/** A loop of a face: a closed chain of edge uses, or a single isolated vertex */
public class FaceLoop implements Iterable<Vertex>, Serializable {
	static final long serialVersionUID = 1L;

	public List<EdgeUse> edges;
	/** the isolated vertex, when the loop has no edges */
	public Vertex vert;

	public FaceLoop() {
		edges = new ArrayList<>();
	}

	public FaceLoop(int capacity) {
		edges = new ArrayList<>(capacity);
	}

	public FaceLoop(List<EdgeUse> edges) {
		this.edges = edges;
	}

	@Override
	public Iterator<Vertex> iterator() {
		return new Model.LoopVertexIterator(this);
	}

	public void addFace(Face face) {
		for (EdgeUse eu : edges)
			eu.edge.addFace(face);
		if (vert != null)
			vert.face = face;
	}

	public void removeFace(Face face) {
		for (EdgeUse eu : edges)
			eu.edge.faces.remove(face);
		if (vert != null && vert.face == face)
			vert.face = null;
	}

	/** Reverses the direction of the loop */
	public void flipOrient() {
		List<EdgeUse> flipped = new ArrayList<>(edges.size());
		for (EdgeUse eu : edges)
			flipped.add(eu.reverse());
		Collections.reverse(flipped);
		edges = flipped;
	}

	public List<IParametric3D> getCurves() {
		List<IParametric3D> curves = new ArrayList<>(edges.size());
		for (EdgeUse eu : edges)
			curves.add(eu.curve());
		return curves;
	}

	public List<Vertex> getVerts() {
		List<Vertex> verts = new ArrayList<>(Math.max(1, edges.size()));
		forEach(verts::add);
		return verts;
	}

	/** @return true if the loop bounds an area: some edge is not run both ways */
	public boolean isOpen() {
		Map<Edge, Integer> counts = new IdentityHashMap<>();
		for (EdgeUse eu : edges)
			counts.merge(eu.edge, 1, Integer::sum);
		return counts.containsValue(1);
	}

	/** @return true if the loop is a single vertex or a closed chain of edge uses */
	public boolean isValid() {
		if (vert != null)
			return edges.isEmpty();
		if (edges.isEmpty())
			return false;
		for (int m = 0; m < edges.size(); m++)
			if (edges.get(m).v2() != edges.get((m + 1) % edges.size()).v1())
				return false;
		return true;
	}

	/** @return a copy using the cloned edges and vertex */
	public FaceLoop clone(CloneMap cloneMap) {
		FaceLoop clone = new FaceLoop(edges.size());
		for (EdgeUse eu : edges)
			clone.edges.add(new EdgeUse(cloneMap.get(eu.edge), eu.orient));
		if (vert != null)
			clone.vert = cloneMap.get(vert);
		return clone;
	}
}

package melvotra.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/** An edge as a loop runs along it: orient true runs from edge.v1 to edge.v2 */
public class EdgeUse implements Serializable {
	static final long serialVersionUID = 1L;

	public final Edge edge;
	public final boolean orient;

	public EdgeUse(Edge edge, boolean orient) {
		this.edge = edge;
		this.orient = orient;
	}

	public Vertex v1() {
		return orient ? edge.v1 : edge.v2;
	}

	public Vertex v2() {
		return orient ? edge.v2 : edge.v1;
	}

	/** @return the curve in the direction of use */
	public IParametric3D curve() {
		return orient ? edge.curve : edge.curve.reverse();
	}

	/** @return the tangent at t in the direction of use */
	public Vector3d getTangent(double t) {
		if (orient)
			return edge.curve.getTangent(t);
		Vector3d tangent = edge.curve.getTangent(1 - t);
		tangent.negate();
		return tangent;
	}

	public EdgeUse reverse() {
		return new EdgeUse(edge, !orient);
	}
}

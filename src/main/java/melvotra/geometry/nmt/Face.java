package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.BarycentricTriInterp3d;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.PolyUtil;
import melvotra.util.CachedValue;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * A planar face bounded by loops. The first loop is the outer boundary, and a loop whose vert is
 * non-null holds a single vertex inside the face.
 */
public class Face extends AModelObj {

	private final static Logger LOGGER = Logger.getLogger(Face.class.getName());
	static final long serialVersionUID = 1L;

	public final static int ORIENT_NONE = 0;
	public final static int ORIENT_CCW = 1;
	public final static int ORIENT_CW = 2;

	public Plane3d plane;
	/** outer loop is always first */
	public List<FaceLoop> edgeLoops;

	private transient CachedValue<AABox> d_cachedBounds = new CachedValue<>();

	/**
	 * Edges used more than once across this face's loops. Membership is by identity, so equal but
	 * distinct edges are counted separately.
	 */
	private transient Set<Edge> d_internalEdges = null;

	private transient CachedValue<IFaceAttribInterp> d_interpInfo = new CachedValue<>();

	public Face(Plane3d plane, List<FaceLoop> edgeLoops, boolean calcInternalEdges) {
		this.plane = plane;
		this.edgeLoops = new ArrayList<>(edgeLoops);
		if (calcInternalEdges) {
			recalcInternalEdges();
		} else {
			d_internalEdges = new LinkedIdentityHashSet<>();
		}
	}

	/** Restores the transient state after deserialization */
	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_cachedBounds = new CachedValue<>();
		d_interpInfo = new CachedValue<>();
		// The internal edge set is transient, so it is rebuilt from the deserialized loops.
		recalcInternalEdges();
	}

	/** Check that internal vertices are inside the face */
	public boolean checkInternalVerts(Model model) {
		for (FaceLoop loop : edgeLoops) {
			if (loop.vert != null) {
				// the vertex must be on the plane
				Point3d p = plane.projectOntoPlane(loop.vert.loc);
				if (!Model.compare(p, loop.vert.loc))
					return false;
				// the point must be inside the face (coordinates on the plane are compatible)
				if (model.testPointOnFace(this, p) != Model.FaceClassify.INSIDE)
					return false;
			}
		}
		return true;
	}

	public boolean isInternalEdge(Edge edge) {
		return getInternalEdges().contains(edge);
	}

	/**
	 * The second and any later use of an edge marks it as internal. An edge used only once is a
	 * boundary edge, and a third use adds nothing new.
	 */
	private Set<Edge> calcInternalEdges() {
		Set<Edge> internalEdges = new LinkedIdentityHashSet<>();
		// edges are compared by identity
		Set<Edge> encounteredEdges = new IdentityHashSet<>();
		for (FaceLoop loop : edgeLoops)
			for (EdgeUse eu : loop.edges)
				if (!encounteredEdges.add(eu.edge))
					internalEdges.add(eu.edge);
		return internalEdges;
	}

	/** test that the internal edges are correct */
	public boolean checkInternalEdgesCorrect() {
		return calcInternalEdges().equals(d_internalEdges);
	}

	public Set<Edge> getInternalEdges() {
		return d_internalEdges;
	}

	public void calcPlane() {
		// Only the outer loop defines the plane.
		var newPlane = NmtUtil.calcLoopPlane(edgeLoops.get(0).edges);
		if (newPlane == null) {
			// non fatal, the current plane is kept
			LOGGER.log(Level.WARNING, "0x83229f Could not calculate plane");
		} else {
			plane = newPlane;
		}
	}

	/** Flip the orientation of the face (plane negation, loop orientation flip) */
	public void flipOrient() {
		// The loops must be flipped together with the plane, or the outer loop would no longer be
		// CCW relative to the new normal.
		plane = plane.negate();
		for (var loop : edgeLoops)
			loop.flipOrient();
	}

	/** Returns the area of the entire face. */
	public double getArea() {
		// Each edge loop contributes its signed area
		double area = 0;
		for (var loop : edgeLoops)
			area += NmtUtil.loopArea(loop.edges, plane);
		// The outer loop is kept CCW and holes CW, so hole areas carry the opposite sign and
		// subtract. For example, outer 10 plus hole -2 gives 8.
		return Math.abs(area);
	}

	/** Validation is currently disabled; always returns true */
	@SuppressWarnings("unused")
	public boolean isValid(Model model) {
		return true;
	}

	/** Ensure that the external edge loop is CCW and internal edge loops are CW */
	private boolean validate(Model model) {
		if (!checkInternalEdgesCorrect())
			return false;
		assert !edgeLoops.isEmpty();
		var outer = edgeLoops.get(0);
		// The outer loop must be an open, valid edge loop that runs CCW about the plane normal.
		if (outer.vert != null || outer.edges.isEmpty() || !outer.isValid() || !outer.isOpen()
				|| NmtUtil.getFaceOrient(outer.edges, plane) != ORIENT_CCW)
			return false;
		for (int m = 1; m < edgeLoops.size(); m++) {
			var loop = edgeLoops.get(m);
			if (!loop.isValid())
				return false;
			// Vertex loops and closed loops are not checked for orientation.
			if (loop.vert == null && loop.isOpen() && NmtUtil.getFaceOrient(loop.edges, plane) != ORIENT_CW)
				return false;
		}
		// Without a model, internal vertices are not checked.
		return model != null ? checkInternalVerts(model) : true;
	}

	/** clones this face and associated linkages */
	public Face clone(CloneMap cloneMap) {
		var clone = (Face) this.clone();

		clone.d_cachedBounds = this.d_cachedBounds.clone();
		clone.d_interpInfo = this.d_interpInfo.clone();

		clone.edgeLoops = new ArrayList<>(edgeLoops.size());
		for (var loop : edgeLoops) {
			clone.edgeLoops.add(loop.clone(cloneMap));
			// Face attributes are keyed by face, so each one is re-keyed from the cloned vertex
			// onto the clone. This requires loop.clone to have put every vertex of the loop into
			// cloneMap.
			for (Vertex vert : loop) {
				Object attr = vert.getFaceAttrib(this);
				if (attr != null) {
					Vertex newVert = cloneMap.get(vert);
					newVert.setFaceAttrib(clone, attr);
				}
			}
		}

		// Internal edges are remapped to their clones, so cloneMap must hold every internal edge.
		clone.d_internalEdges = new LinkedIdentityHashSet<>();
		for (Edge iedge : d_internalEdges)
			clone.d_internalEdges.add(cloneMap.get(iedge));
		return clone;
	}

	@Override
	public AABox getBounds() {
		// Only the outer loop is used, since holes and internal vertices are expected to lie
		// inside it.
		return d_cachedBounds.get(() -> {
			AABox bb = new AABox();
			var outerLoop = outerLoop();
			for (EdgeUse eu : outerLoop.edges)
				bb.add(eu.edge.getBounds());
			return bb;
		});
	}

	public AABox getLocalBounds() {
		// All eight corners are transformed because the world box is not axis-aligned in the
		// plane's frame. The result encloses the face but may be larger than its tight local
		// bounds.
		Matrix4d wlXform = Util.getWorldToLocalXform(plane);
		AABox worldBounds = getBounds();
		AABox localBounds = new AABox();
		localBounds.add(Util3D.xform(wlXform, worldBounds.mmm()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.mmM()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.mMm()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.mMM()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.Mmm()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.MmM()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.MMm()));
		localBounds.add(Util3D.xform(wlXform, worldBounds.MMM()));
		return localBounds;
	}

	/** Invalidate cached bounds */
	public void invalidateBounds() {
		d_cachedBounds.clear();
	}

	public void recalcInternalEdges() {
		d_internalEdges = calcInternalEdges();
	}

	public void addInternalEdge(Edge edge) {
		getInternalEdges().add(edge);
	}

	public void removeInternalEdge(Edge edge) {
		getInternalEdges().remove(edge);
	}

	public void clearConnections() {
		for (var loop : edgeLoops)
			loop.removeFace(this);
	}

	public void buildConnections() {
		for (var loop : edgeLoops)
			loop.addFace(this);
	}

	/**
	 * @return the outer loop (the first edge loop)
	 * 
	 * @throws AssertionError if edgeLoops is empty and assertions are enabled
	 */
	public FaceLoop outerLoop() {
		assert !edgeLoops.isEmpty();
		return edgeLoops.get(0);
	}

	public List<EdgeUse> getEdges() {
		return getEdges(false);
	}

	/** Returns a new list with the edge uses of all loops; copy is not used */
	public List<EdgeUse> getEdges(boolean copy) {
		int count = 0;
		for (int m = 0; m < edgeLoops.size(); m++)
			count += edgeLoops.get(m).edges.size();
		List<EdgeUse> edges = new ArrayList<>(count);
		for (int m = 0; m < edgeLoops.size(); m++)
			edges.addAll(edgeLoops.get(m).edges);
		return edges;
	}

	public static class RefinementOptions {
		public final double minEdgeAngleDeg;
		public final double maxArea;
		public final int areaOptions;

		public RefinementOptions() {
			this(0, Double.MAX_VALUE, 0);
		}

		public RefinementOptions(double minEdgeAngleDeg, double maxArea, int areaOptions) {
			this.minEdgeAngleDeg = minEdgeAngleDeg;
			this.maxArea = maxArea;
			this.areaOptions = areaOptions;
		}

		public RefinementOptions(double maxArea, int areaOptions) {
			this(0, maxArea, areaOptions);
		}

		public RefinementOptions(double minEdgeAngleDeg) {
			this(minEdgeAngleDeg, Double.MAX_VALUE, 0);
		}

		boolean isRefinementEnabled() {
			// Refinement is on when either limit differs from the defaults used by the no-argument
			// constructor.
			return minEdgeAngleDeg > 0 || maxArea < Double.MAX_VALUE;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof RefinementOptions))
				return false;
			RefinementOptions p = (RefinementOptions) obj;
			return minEdgeAngleDeg == p.minEdgeAngleDeg && maxArea == p.maxArea
					&& areaOptions == p.areaOptions;
		}
	}

	public static final Face.RefinementOptions NO_REFINEMENT = new Face.RefinementOptions();

	/**
	 * Triangulate the face. May be inefficient so the result should be stored if
	 * needed
	 * 
	 * @param refOptions If isRefinementEnabled() is true, then triangulate with
	 *                   refinements enabled. maxArea limits the size of each
	 *                   triangle, and minEdgeAngle limits the minimum angle for each
	 *                   triangle.
	 */
	public Triangulation triangulate(RefinementOptions refOptions) {
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
		List<Integer> resultTris = new ArrayList<>();
		triangulate(refOptions, pointIxMap, resultTris);
		return new Triangulation(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]),
				theUtil.toIntArray(resultTris));
	}

	/**
	 * Triangulate the face, adding points to pointIxMap as necessary. May be
	 * inefficient so the result should be stored if needed
	 * 
	 * @param refOptions If isRefinementEnabled() is true, then triangulate with
	 *                   refinements enabled. maxArea limits the size of each
	 *                   triangle, and minEdgeAngle limits the minimum angle for
	 *                   each triangle.
	 * @param pointIxMap Map of points including current triangulation. The
	 *                   returned triangle points are added to the end of this
	 *                   map. The order is the iteration order of the map plus
	 *                   the add order.
	 * @param resultTris Triangle indexes are added to the end of this list
	 */
	public boolean triangulate(RefinementOptions refOptions, Map<Point3d, Integer> pointIxMap,
			List<Integer> resultTris) {
		// Maps each projected point back to its source vertex, so output points reuse the exact
		// vertex location instead of a round-tripped transform. If two vertices project to the
		// same 2D point, the later one wins.
		Map<Point2d, Vertex> localVertMap = new HashMap<>();
		Matrix4d wlXform = Util.getWorldToLocalXform(plane);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);
		MeshBuilder mb = new MeshBuilder(1e-06);
		for (var loop : edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				var p1 = Util3D.xform2d(wlXform, eu.v1().loc);
				var p2 = Util3D.xform2d(wlXform, eu.v2().loc);
				localVertMap.put(p1, eu.v1());
				localVertMap.put(p2, eu.v2());
				mb.addEdge(p1, p2);
			}
		}
		Mesh mesh = mb.build();
		final int toptions = refOptions.isRefinementEnabled() ? 1 : 0;
		if (refOptions.isRefinementEnabled()) {
			mesh.setMaxArea(refOptions.maxArea);
			mesh.setRefinementOptions(refOptions.areaOptions);
		}
		// Even-odd filling excludes holes whatever their loop orientation.
		boolean triangulated = mesh.triangulateEvenOdd(toptions, refOptions.minEdgeAngleDeg);
		if (!triangulated)
			return false;
		TriangulatorInfo result = mesh.getOutput();
		int[] localWorldIxes = new int[result.points.length];
		for (int m = 0; m < result.points.length; m++) {
			Point2d p2d = result.points[m];
			Vertex vert = localVertMap.get(p2d);
			Point3d p3d;
			if (vert != null) {
				p3d = vert.loc;
			} else {
				// These are points added by refinement. They lie on the plane, so z = 0 in the
				// local frame.
				p3d = new Point3d(p2d.x, p2d.y, 0);
				lwXform.transform(p3d);
			}
			// Points are shared by exact equality, so faces triangulated into the same map reuse
			// indices for common vertices.
			Integer ix = pointIxMap.get(p3d);
			if (ix == null) {
				ix = pointIxMap.size();
				pointIxMap.put(p3d, ix);
			}
			localWorldIxes[m] = ix;
		}
		// Mesh-local indices are rewritten in place into pointIxMap indices.
		for (int m = 0; m < result.triangles.length; m++)
			result.triangles[m] = localWorldIxes[result.triangles[m]];
		resultTris.addAll(Arrays.asList(theUtil.toIntArray(result.triangles)));
		return true;
	}

	/**
	 * @return The result of {@link PolyUtil#newPoly(Point3d[], int[])} using the
	 *         vertices of all loops that have at least 3 edges
	 */
	public IFace toGeomFace() {
		List<Point3d> allPoints = new ArrayList<>();
		List<Integer> offsets = new ArrayList<>(edgeLoops.size());
		for (int m = 0; m < edgeLoops.size(); m++) {
			FaceLoop loop = edgeLoops.get(m);
			// Vertex loops and loops with fewer than 3 edges are left out. Each offset is the
			// start index of a loop's points in allPoints.
			if (loop.vert == null && loop.edges.size() >= 3) {
				offsets.add(allPoints.size());
				for (EdgeUse eu : loop.edges)
					allPoints.add(eu.v1().loc);
			}
		}
		return PolyUtil.newPoly(allPoints.toArray(new Point3d[allPoints.size()]),
				theUtil.toIntArray(offsets));
	}

	/** @return Up to two uses of edge in this face, empty if there are none */
	public List<EdgeUse> getUses(Edge edge) {
		List<EdgeUse> uses = null;
		for (var loop : edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				if (eu.edge == edge) {
					// Stops at two uses. A use already collected is not added again.
					if (uses == null || !uses.contains(eu)) {
						if (uses == null)
							uses = new ArrayList<>(2);
						uses.add(eu);
						if (uses.size() == 2)
							return uses;
					}
				}
			}
		}
		return uses == null ? Collections.emptyList() : uses;
	}

	/** Vertex position or attribute changed */
	public void markInterpInfoDirty() {
		d_interpInfo.clear();
	}

	public void setInterpInfo(IFaceAttribInterp interpInfo) {
		d_interpInfo.set(interpInfo);
	}

	public boolean isInterpInfoCached() {
		return d_interpInfo.isCached();
	}

	public IFaceAttribInterp getInterpInfo() {
		return d_interpInfo.get(this::calcInterpInfo);
	}

	private IFaceAttribInterp calcInterpInfo() {
		if (edgeLoops.isEmpty())
			return InvalidAttribInterp.INSTANCE;
		// get all attribs, including from internal verts
		Set<Vertex> vertSet = new LinkedIdentityHashSet<>();
		for (FaceLoop loop : edgeLoops) {
			loop.forEach(v -> {
				if (v.getFaceAttrib(this) != null)
					vertSet.add(v);
			});
		}
		// At least 3 attributed vertices are needed to interpolate.
		if (vertSet.size() < 3)
			return InvalidAttribInterp.INSTANCE;
		// Exactly 3 gives a single triangle, so no triangulation is needed.
		if (vertSet.size() == 3) {
			Iterator<Vertex> vit = vertSet.iterator();
			return new BasicFaceAttribInterp(this, vit.next(), vit.next(), vit.next());
		}
		// planar triangulation of the attributed vertices, indexed by mesh vertex id
		var dmesh = new Mesh();
		var wlxform = Util.getWorldToLocalXform(plane);
		ArrayList<Vertex> vertsList = new ArrayList<>();
		for (Vertex v : vertSet) {
			Point3d p = Util3D.xform(wlxform, v.loc);
			var dv = dmesh.addPoint(p.x, p.y);
			// Mesh ids are 1-based, so vertsList is indexed by id - 1 and padded with nulls where
			// ids skip ahead. If addPoint returns an existing id for a repeated location, the
			// later vertex replaces the earlier one.
			int dix = dv.id - 1;
			if (dix == vertsList.size())
				vertsList.add(v);
			else {
				for (int m = vertsList.size(); m <= dix; m++)
					vertsList.add(null);
				vertsList.set(dix, v);
			}
		}
		if (!dmesh.triangulateConvexHull(0))
			return InvalidAttribInterp.INSTANCE;
		@SuppressWarnings("unchecked")
		var interps = (Pair<BarycentricTriInterp3d, Object[]>[]) new Pair<?, ?>[dmesh.getTris().size()];
		int interpCount = 0;
		final var tempVerts = new Vertex[3];
		for (Mesh.Triangle tri : dmesh.getTris()) {
			int tix = tri.id - 1;
			if (tix >= interps.length)
				continue;
			var attribs = new Object[3];
			boolean valid = true;
			for (int m = 0; m < 3; m++) {
				var dv = tri.v[m];
				int dix = dv.id - 1;
				if (dix < 0 || dix >= vertsList.size()) {
					valid = false;
					break;
				}
				Vertex v = vertsList.get(dix);
				attribs[m] = v.faceAttribs.get(this);
				assert attribs[m] != null;
				if (attribs[m] == null) {
					valid = false;
					break;
				}
				tempVerts[m] = v;
			}
			if (valid) {
				BarycentricTriInterp3d interp = BarycentricTriInterp3d.create(tempVerts[0].loc,
						tempVerts[1].loc, tempVerts[2].loc);
				// A degenerate triangle leaves its slot null, and the lookup later falls back to a
				// neighbouring triangle.
				if (interp == null)
					continue;
				interps[tix] = new Pair<>(interp, attribs);
				interpCount++;
			}
		}
		if (interpCount == 0)
			return InvalidAttribInterp.INSTANCE;
		// With a single usable triangle, its interpolator is used for every point, including
		// points outside it.
		if (interpCount == 1) {
			return new BasicFaceAttribInterp(
					Stream.of(interps).filter(i -> i != null).findFirst().get());
		}
		// The same world-to-local transform is kept so query points are projected into the frame
		// the mesh was built in.
		return new DelaunayFaceAttribInterp(wlxform, dmesh, Arrays.asList(interps));
	}

	public interface IFaceAttribInterp {
		/**
		 * @return If this interpolator is valid.
		 */
		boolean isValid();

		default <T> T getNewAttributes(IAttribInterpolator<T> interpolator, Point3d p) {
			if (!isValid())
				return interpolator.getDefault();
			Pair<BarycentricTriInterp3d, Object[]> interp = getInterpolator(p);
			if (interp == null) {
				return interpolator.getDefault();
			}
			double[] params = interp.v1.getParams(p);
			@SuppressWarnings("unchecked")
			T[] attribs = (T[]) interp.v2;
			return interpolator.interpolate(interp.v1, params, attribs[0], attribs[1], attribs[2]);
		}

		/**
		 * @param p point in world coordinates
		 * @return the interpolator to use for <code>p</code>, or null if none
		 */
		Pair<BarycentricTriInterp3d, Object[]> getInterpolator(Point3d p);
	}

	public static class InvalidAttribInterp implements IFaceAttribInterp {
		public static final InvalidAttribInterp INSTANCE = new InvalidAttribInterp();

		@Override
		public boolean isValid() {
			return false;
		}

		@Override
		public Pair<BarycentricTriInterp3d, Object[]> getInterpolator(Point3d p) {
			return null;
		}
	}

	public static class BasicFaceAttribInterp implements IFaceAttribInterp {
		private final Pair<BarycentricTriInterp3d, Object[]> d_interp;

		public BasicFaceAttribInterp(Pair<BarycentricTriInterp3d, Object[]> interp) {
			d_interp = interp;
		}

		public BasicFaceAttribInterp(Face face, Vertex v1, Vertex v2, Vertex v3) {
			BarycentricTriInterp3d tinterp = BarycentricTriInterp3d.create(v1.loc, v2.loc, v3.loc);
			if (tinterp == null)
				d_interp = null;
			else {
				Object[] attrs = new Object[] { v1.getFaceAttrib(face), v2.getFaceAttrib(face),
						v3.getFaceAttrib(face) };
				d_interp = new Pair<>(tinterp, attrs);
			}
		}

		@Override
		public boolean isValid() {
			return d_interp != null;
		}

		@Override
		public Pair<BarycentricTriInterp3d, Object[]> getInterpolator(Point3d p) {
			return d_interp;
		}
	}

	public static class DelaunayFaceAttribInterp implements IFaceAttribInterp {
		private final Mesh triangulation;
		private final Matrix4d worldToPlane;
		private final List<Pair<BarycentricTriInterp3d, Object[]>> interps;

		private DelaunayFaceAttribInterp(Matrix4d worldToPlane, Mesh triangulation,
				List<Pair<BarycentricTriInterp3d, Object[]>> interps) {
			this.worldToPlane = worldToPlane;
			this.triangulation = triangulation;
			this.interps = interps;
		}

		@Override
		public boolean isValid() {
			return triangulation != null;
		}

		@Override
		public Pair<BarycentricTriInterp3d, Object[]> getInterpolator(final Point3d p) {
			// The point is copied so the caller's point is not transformed.
			Point3d projPoint = new Point3d(p);
			this.worldToPlane.transform(projPoint);
			Point2d p2d = new Point2d(projPoint.x, projPoint.y);
			Mesh.Triangle seedTri = triangulation.findTriangle(p2d);
			assert seedTri != null;
			// With no usable seed triangle, no interpolator is returned.
			if (seedTri == null || seedTri.id <= 0 || seedTri.id > interps.size())
				return null;
			Pair<BarycentricTriInterp3d, Object[]> result = interps.get(seedTri.id - 1);
			if (result != null) {
				return result;
			}

			// search adjacent triangle that is valid (Breadth first traversal)
			double nearestDistSq = Double.MAX_VALUE;
			Pair<BarycentricTriInterp3d, Object[]> nearestInterp = null;

			Deque<Mesh.Triangle> open = new ArrayDeque<>();
			Set<Mesh.Triangle> closed = new IdentityHashSet<>();
			// note that tri may not actually contain p (eg a seed outside boundary)
			open.addFirst(seedTri);
			closed.add(seedTri);
			while (!open.isEmpty()) {
				Mesh.Triangle tri = open.removeFirst();
				// This walk assumes tri.tri[k] is the neighbour across the edge from v[k] to
				// v[(k+1)%3]. It starts with neighbour 2, across v[2] to v[0], and advances vprev
				// and adjTri together.
				Mesh.Vertex vprev = tri.v[2];
				Mesh.Triangle adjTri = tri.tri[2].tri;
				for (int m = 0; m < 3; m++) {
					Pair<BarycentricTriInterp3d, Object[]> interp = adjTri.id <= 0 || adjTri.id > interps.size() ? null
							: interps.get(adjTri.id - 1);
					Mesh.Vertex vcurr = tri.v[m];
					if (interp == null) {
						// continue searching
						if (closed.add(adjTri))
							open.addLast(adjTri);
					} else {
						// check if this would be best
						double distSq = Inter2D.distSqToNearestPtOnLineSeg(vprev.pt.x, vprev.pt.y,
								vcurr.pt.x, vcurr.pt.y, p2d.x, p2d.y);
						// An exact hit on an edge cannot be beaten, so the search stops early.
						if (distSq == 0) // the point lies on this edge
							return interp;
						if (distSq < nearestDistSq) {
							nearestDistSq = distSq;
							nearestInterp = interp;
						}
					}
					vprev = vcurr;
					adjTri = tri.tri[m].tri;
				}
			}
			// This is null only when no reachable triangle had an interpolator.
			return nearestInterp;
		}
	}
}

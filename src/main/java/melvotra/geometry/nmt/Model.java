/*
 * Keeps a planar non-manifold boundary model of vertices, edges and faces in one main group, and
 * mirrors each kind in its own bounding-box searcher, so every topology change must also call the
 * matching update*Search method. New geometry is first built in a scratch Model and then combined
 * through merge. Merge runs a fixed sequence of static passes that match vertices to vertices,
 * edges and faces, then edges to edges and faces, then faces to faces, and finally copy whatever
 * is still unmatched. Point-in-face tests cast rays in the face plane and count crossings, and
 * point-in-solid tests do the same against faces. Serialization writes the default fields, a
 * version ordinal and each element's topology, and reading rebuilds the transient searchers.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Ray3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.TriFunction;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * Elements belong to d_mainGroup and refer to each other directly (vertex to edges and face, edge
 * to vertices and faces, face to loops). Most mutators here update those links and the searchers
 * together, and callers outside must keep that pairing when they change geometry.
 */
public class Model implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;

	/**
	 * Action codes passed to updateSearch; any other value falls through its switch and does
	 * nothing.
	 */
	public static final int SEARCHACTION_ADD = 0;
	public static final int SEARCHACTION_UPDATE = 1;
	public static final int SEARCHACTION_REMOVE = 2;

	/**
	 * Shared tolerance for point equality (compare), short-curve rejection, plane distance and
	 * search padding. DIST_TOL_SQ is its square, 1E-12, for tests against squared distances
	 * without a square root.
	 */
	public static final double DIST_TOL = 1E-6;
	public static final double DIST_TOL_SQ = DIST_TOL * DIST_TOL;

	public static final boolean DEBUG = false;

	private static final Logger LOGGER = Logger.getLogger(Model.class.getName());

	/**
	 * One set of faces, edges and vertices. The main group owns the model's elements, while
	 * getGroup builds detached ArrayList-backed collections selected by group id.
	 */
	public static class Group implements Serializable, Cloneable {

		static final long serialVersionUID = 1L;

		public final int id;
		public final Collection<Face> faces;
		public final Collection<Edge> edges;
		public final Collection<Vertex> verts;

		/**
		 * Each of the three collections is created from collectionType, so a set type gives
		 * identity or equality membership depending on the class chosen.
		 */
		public Group(int id, Class<? extends Collection> collectionType) {
			this.id = id;
			faces = newCollection(collectionType);
			edges = newCollection(collectionType);
			verts = newCollection(collectionType);
		}

		/**
		 * Instantiates the collection through its no-argument constructor; if reflection fails for
		 * any reason an ArrayList is returned instead, which then accepts duplicates.
		 */
		private static <T> Collection<T> newCollection(Class<? extends Collection> type) {
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				return new ArrayList<>();
			}
		}

		/**
		 * Dispatches by runtime type; an AModelObj that is none of the three kinds is dropped
		 * without any error.
		 */
		public void add(AModelObj obj) {
			if (obj instanceof Vertex) verts.add((Vertex) obj);
			else if (obj instanceof Edge) edges.add((Edge) obj);
			else if (obj instanceof Face) faces.add((Face) obj);
		}

		public void clear() {
			faces.clear();
			edges.clear();
			verts.clear();
		}

		public boolean isEmpty() {
			return faces.isEmpty() && edges.isEmpty() && verts.isEmpty();
		}
	}
	
	/**
	 * Serialization format versions. Ordinals are written to the stream and curr is the last
	 * constant, so new versions must be appended at the end and never reordered.
	 */
	public static enum Version {
		V000,
		V001;
		
		public static Version curr() { return values()[values().length - 1]; }
		
		public int compare(Version v) { return Integer.compare(ordinal(), v.ordinal()); }
		
		public boolean lt(Version v) { return ordinal() < v.ordinal(); }
		public boolean le(Version v) { return ordinal() <= v.ordinal(); }
		
		public boolean gt(Version v) { return ordinal() > v.ordinal(); }
		public boolean ge(Version v) { return ordinal() >= v.ordinal(); }
		
	}

	/**
	 * Spatial index over elements' axis-aligned bounds. Implementations capture an element's box
	 * when it is added, so update must be called whenever an element's bounds change or searches
	 * will use the stale box.
	 */
	private interface GeomSearcher<T extends AModelObj> extends Cloneable {

		public void add(T obj);

		public void remove(T obj);

		public void update(T obj);

		public void clear();

		public List<T> find(ITest<AABox> test);

		/**
		 * Builds a copy of the index over copied elements, translating each original to its copy
		 * through map.
		 */
		public GeomSearcher<T> clone(Map<T, T> map);

		public AABox getBounds();

	}

	/**
	 * Transient because they hold derived data; readObject and the Model(Group) constructor
	 * rebuild them from d_mainGroup through updateSearches.
	 */
	private transient GeomSearcher<Face> d_faceSearch = newSearcher();
	private transient GeomSearcher<Edge> d_edgeSearch = newSearcher();
	private transient GeomSearcher<Vertex> d_vertSearch = newSearcher();

	/**
	 * Factory used for all three indexes of every model; it returns an RTree-backed TreeSearcher.
	 */
	static private <T extends AModelObj> GeomSearcher<T> newSearcher() {
		return new TreeSearcher<>();
	}

	/**
	 * Owns every element; in the default constructors it is an identity set with insertion order,
	 * so equal-looking elements stay distinct and iteration order is repeatable.
	 */
	private Group d_mainGroup;
	/**
	 * When null, per-face vertex attributes are neither interpolated, copied nor cleared by the
	 * editing and merge operations.
	 */
	private IAttribInterpolator d_attribInterp;

	public Model() {
		this((IAttribInterpolator) null);
	}

	/**
	 * The main group id is -1 and its collections are LinkedIdentityHashSets, which keeps
	 * iteration, and therefore merge results, in insertion order.
	 */
	public <T> Model(IAttribInterpolator<T> attribInterp) {
		d_mainGroup = new Group(-1, LinkedIdentityHashSet.class);
		d_attribInterp = attribInterp;
	}

	/**
	 * Adopts the given group as it is and indexes all of its elements; the attribute interpolator
	 * stays null.
	 */
	public Model(Group mainGroup) {
		d_mainGroup = mainGroup;
		updateSearches();
	}

	/**
	 * Topology follows the default fields in face, edge, vertex order. readObject reads it back in
	 * exactly that order, so the two methods must change together.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(Version.curr().ordinal());
		for (Face face : d_mainGroup.faces) {
			face.writeTopology(out);
		}
		for (Edge edge : d_mainGroup.edges) {
			edge.writeTopology(out);
		}
		for (Vertex vert : d_mainGroup.verts) {
			vert.writeTopology(out);
		}
	}

	/**
	 * Faces whose loops came back empty are dropped. Loop vertices that are not in the vertex set
	 * are collected and, once every vertex has read its own data, re-added and reattached to their
	 * face.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The stored ordinal selects the format handed to each readTopology; an ordinal past the
		// last known constant throws ArrayIndexOutOfBoundsException.
		Version ver = Version.values()[in.readInt()];
		List<Face> invalidFaces = new ArrayList<>();
		List<Pair<Face, Vertex>> unlinkedVerts = new ArrayList<>();
		for (Face face : d_mainGroup.faces) {
			face.readTopology(in, ver);
			if (face.edgeLoops.isEmpty()) {
				invalidFaces.add(face);
			} else {
				for (FaceLoop loop : face.edgeLoops) {
					// Such vertices are not added to the set yet, because the vertex loop below
					// would then call readTopology on them and consume stream data written for
					// other vertices.
					if (loop.vert != null && !d_mainGroup.verts.contains(loop.vert)) {
						unlinkedVerts.add(new Pair<>(face, loop.vert));
					}
				}
			}
		}
		// Removal waits until after the loop so the set is not modified while it is being
		// iterated.
		d_mainGroup.faces.removeAll(invalidFaces);
		for (Edge edge : d_mainGroup.edges) {
			edge.readTopology(in, ver);
		}
		for (Vertex vert : d_mainGroup.verts) {
			vert.readTopology(in, ver);
		}
		for (Pair<Face, Vertex> unlinked : unlinkedVerts) {
			unlinked.v2.initTransientsForBadDeserialization();
			d_mainGroup.verts.add(unlinked.v2);
			unlinked.v2.face = unlinked.v1;
		}
		updateSearches();
	}

	/**
	 * Discards all three indexes and re-adds every element with its current bounds, in face, edge,
	 * vertex order.
	 */
	private void updateSearches() {
		d_faceSearch = newSearcher();
		d_edgeSearch = newSearcher();
		d_vertSearch = newSearcher();
		for (Face face : d_mainGroup.faces) {
			updateFaceSearch(face, SEARCHACTION_ADD);
		}
		for (Edge edge : d_mainGroup.edges) {
			updateEdgeSearch(edge, SEARCHACTION_ADD);
		}
		for (Vertex vert : d_mainGroup.verts) {
			updateVertexSearch(vert, SEARCHACTION_ADD);
		}
	}

	/**
	 * Once an interpolator is set, a null argument is ignored, so it can be replaced but not
	 * cleared; on a model without one, null is simply stored.
	 */
	public <T> void setAttributeInterpolator(IAttribInterpolator<T> interp) {
		if (d_attribInterp != null && interp == null) return;
		d_attribInterp = interp;
	}

	public IAttribInterpolator<?> getAttributeInterpolator() {
		return d_attribInterp;
	}

	/**
	 * Adds the id to every vertex, edge and face of the model.
	 */
	public void addGroupId(int groupid) {
		for (Vertex vert : d_mainGroup.verts) {
			vert.addGroup(groupid);
		}
		for (Edge edge : d_mainGroup.edges) {
			edge.addGroup(groupid);
		}
		for (Face face : d_mainGroup.faces) {
			face.addGroup(groupid);
		}
	}

	/**
	 * Removes each of the listed ids from every element of the model.
	 */
	public void removeGroupIds(int... groupids) {
		for (Vertex vert : d_mainGroup.verts) {
			vert.removeGroups(groupids);
		}
		for (Edge edge : d_mainGroup.edges) {
			edge.removeGroups(groupids);
		}
		for (Face face : d_mainGroup.faces) {
			face.removeGroups(groupids);
		}
	}

	@Override
	public Model clone() {
		return clone(Predicates.alwaysTrue(), Predicates.alwaysTrue(), Predicates.alwaysTrue());
	}

	/**
	 * Deep-copies the elements that pass the widened filters: a face if faceFilter passes; an edge
	 * if edgeFilter passes or any face on it passes; a vertex if vertFilter passes, its
	 * vertex-loop face passes, or any edge on it passes. When a filter is alwaysTrue the wrapping
	 * predicates are not built. The attribute interpolator is shared with the original.
	 */
	public Model clone(Predicate<Vertex> vertFilter, Predicate<Edge> edgeFilter, Predicate<Face> faceFilter) {
		Model clone;
		try {
			clone = (Model) super.clone();
		} catch (CloneNotSupportedException e) {
			// Model implements Cloneable, so this branch is not expected to run; it returns null
			// instead of throwing.
			return null;
		}
		// super.clone copies fields shallowly, so the group and all three searchers are replaced
		// below instead of being shared with the original.
		clone.d_mainGroup = new Group(d_mainGroup.id, LinkedIdentityHashSet.class);
		CloneMap cloneMap = new CloneMap();
		Predicate<Edge> testEdge;
		Predicate<Face> testFace = faceFilter;
		if (Predicates.alwaysTrue(testFace)) testEdge = edgeFilter;
		else testEdge = e -> {
			if (edgeFilter.test(e)) return true;
			for (Face face : e.faces) {
				if (testFace.test(face)) return true;
			}
			return false;
		};
		Predicate<Vertex> testVert;
		if (Predicates.alwaysTrue(testFace) && Predicates.alwaysTrue(testEdge)) testVert = vertFilter;
		else testVert = v -> {
			if (vertFilter.test(v)) return true;
			if (v.face != null && testFace.test(v.face)) return true;
			for (Edge edge : v.edges) {
				if (testEdge.test(edge)) return true;
			}
			return false;
		};
		int vskipped = 0;
		int eskipped = 0;
		int fskipped = 0;
		// Vertices go first, then edges, then faces, because each clone(cloneMap) looks up the
		// copies of the elements it refers to and those must already be in the map.
		for (Vertex vert : d_mainGroup.verts) {
			if (!testVert.test(vert)) {
				vskipped++;
				continue;
			}
			Vertex vclone = vert.clone();
			cloneMap.put(vert, vclone);
			clone.d_mainGroup.verts.add(vclone);
		}
		for (Edge edge : d_mainGroup.edges) {
			if (!testEdge.test(edge)) {
				eskipped++;
				continue;
			}
			Edge eclone = edge.clone(cloneMap);
			cloneMap.put(edge, eclone);
			eclone.buildConnections();
			clone.d_mainGroup.edges.add(eclone);
		}
		for (Face face : d_mainGroup.faces) {
			if (!testFace.test(face)) {
				fskipped++;
				continue;
			}
			Face fclone = face.clone(cloneMap);
			if (!fclone.isValid(this)) LOGGER.log(Level.WARNING, "0x73849e Invalid face orient");
			cloneMap.put(face, fclone);
			fclone.buildConnections();
			clone.d_mainGroup.faces.add(fclone);
		}
		// When nothing of a kind was skipped the index is copied structurally through the clone
		// map; otherwise a fresh index is built from the copies, since the old one holds entries
		// for filtered-out elements that have no copy.
		if (vskipped == 0) clone.d_vertSearch = d_vertSearch.clone(cloneMap.getVertMap());
		else clone.d_vertSearch = initSearches(cloneMap.getVertMap().values());
		if (eskipped == 0) clone.d_edgeSearch = d_edgeSearch.clone(cloneMap.getEdgeMap());
		else clone.d_edgeSearch = initSearches(cloneMap.getEdgeMap().values());
		if (fskipped == 0) clone.d_faceSearch = d_faceSearch.clone(cloneMap.getFaceMap());
		else clone.d_faceSearch = initSearches(cloneMap.getFaceMap().values());
		return clone;
	}

	private <T extends AModelObj> GeomSearcher<T> initSearches(Collection<T> items) {
		GeomSearcher<T> searcher = newSearcher();
		items.forEach(searcher::add);
		return searcher;
	}

	/**
	 * Stores elements in an RTree keyed by the bounds they had when inserted; update removes and
	 * reinserts so the tree sees the current box.
	 */
	private static class TreeSearcher<T extends AModelObj> implements GeomSearcher<T> {

		private RTree<T> d_searchTree = new RTree<>();

		@Override
		public void add(T obj) {
			d_searchTree.insert(obj.getBounds(), obj);
		}

		@Override
		public void remove(T obj) {
			d_searchTree.remove(obj);
		}

		@Override
		public void update(T obj) {
			d_searchTree.remove(obj);
			d_searchTree.insert(obj.getBounds(), obj);
		}

		@Override
		public void clear() {
			d_searchTree.clear();
		}

		@Override
		public List<T> find(ITest<AABox> test) {
			List<T> result = new ArrayList<>();
			d_searchTree.find(test, new CollResult<>(result));
			return result;
		}

		@Override
		public GeomSearcher<T> clone(Map<T, T> map) {
			TreeSearcher<T> clone;
			try {
				clone = (TreeSearcher<T>) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			clone.d_searchTree = d_searchTree.clone(map);
			return clone;
		}

		@Override
		public AABox getBounds() {
			return d_searchTree.getBoundingBox();
		}

	}

	/**
	 * Linear index: keeps each element's box from add time and tests every box on find; the union
	 * of boxes is cached until the next change.
	 */
	private static class ListSearcher<T extends AModelObj> implements GeomSearcher<T> {

		private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<>();
		private AABox d_cachedBounds;

		@Override
		public void add(T obj) {
			d_boxCache.put(obj, obj.getBounds());
			d_cachedBounds = null;
		}

		@Override
		public void remove(T obj) {
			d_boxCache.remove(obj);
			d_cachedBounds = null;
		}

		@Override
		public void update(T obj) {
			d_boxCache.remove(obj);
			d_boxCache.put(obj, obj.getBounds());
			d_cachedBounds = null;
		}

		@Override
		public void clear() {
			d_boxCache = new LinkedIdentityHashMap<>();
			d_cachedBounds = null;
		}

		@Override
		public List<T> find(ITest<AABox> test) {
			List<T> result = new ArrayList<>();
			for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
				Containment containment = test.test(entry.getValue());
				// An entry is reported whenever the test result's positive flag is set.
				if (containment.positive) result.add(entry.getKey());
			}
			return result;
		}

		@Override
		public GeomSearcher<T> clone(Map<T, T> map) {
			ListSearcher<T> clone;
			try {
				clone = (ListSearcher<T>) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			// Only the keys are translated; the AABox values are the same objects in both
			// searchers.
			clone.d_boxCache = new LinkedIdentityHashMap<>(d_boxCache.size());
			for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
				clone.d_boxCache.put(map.get(entry.getKey()), entry.getValue());
			}
			// The cached union is copied so the two searchers never share the object that
			// getBounds returns.
			if (d_cachedBounds != null) clone.d_cachedBounds = (AABox) d_cachedBounds.clone();
			return clone;
		}

		@Override
		public AABox getBounds() {
			if (d_cachedBounds == null) {
				d_cachedBounds = new AABox();
				for (AABox box : d_boxCache.values()) {
					d_cachedBounds.add(box);
				}
			}
			return d_cachedBounds;
		}

	}

	/**
	 * Starts as a box map and switches to an RTree when the map reaches CROSSOVER (30) entries; a
	 * removal that leaves the tree with 29 switches back. Every method keeps exactly one of
	 * d_boxCache and d_searchTree non-null, and each branches on which one it is.
	 */
	private static class CrossoverSearcher<T extends AModelObj> implements GeomSearcher<T> {

		private static final int CROSSOVER = 30;

		private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<>();
		private RTree<T> d_searchTree;
		private AABox d_cachedBounds;

		@Override
		public void add(T obj) {
			if (d_boxCache != null) {
				d_boxCache.put(obj, obj.getBounds());
				if (d_boxCache.size() == CROSSOVER) {
					d_searchTree = new RTree<>();
					for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
						d_searchTree.insert(entry.getValue(), entry.getKey());
					}
					d_boxCache = null;
				}
			} else d_searchTree.insert(obj.getBounds(), obj);
			d_cachedBounds = null;
		}

		@Override
		public void remove(T obj) {
			if (d_searchTree != null) {
				d_searchTree.remove(obj);
				if (d_searchTree.count() == CROSSOVER - 1) {
					// The tree's stored boxes become the map, and obj is removed from it as well
					// in case that map still carries its entry.
					d_boxCache = d_searchTree.getCachedBounds();
					d_boxCache.remove(obj);
					d_searchTree = null;
				}
			} else d_boxCache.remove(obj);
			d_cachedBounds = null;
		}

		@Override
		public void update(T obj) {
			if (d_searchTree != null) {
				d_searchTree.remove(obj);
				d_searchTree.insert(obj.getBounds(), obj);
			} else {
				d_boxCache.remove(obj);
				d_boxCache.put(obj, obj.getBounds());
			}
			d_cachedBounds = null;
		}

		@Override
		public void clear() {
			d_boxCache = new LinkedIdentityHashMap<>();
			d_searchTree = null;
			d_cachedBounds = null;
		}

		@Override
		public List<T> find(ITest<AABox> test) {
			List<T> result = new ArrayList<>();
			if (d_searchTree != null) d_searchTree.find(test, new CollResult<>(result));
			else {
				for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
					if (test.test(entry.getValue()).positive) result.add(entry.getKey());
				}
			}
			return result;
		}

		@Override
		public GeomSearcher<T> clone(Map<T, T> map) {
			CrossoverSearcher<T> clone;
			try {
				clone = (CrossoverSearcher<T>) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			if (d_boxCache != null) {
				clone.d_boxCache = new LinkedIdentityHashMap<>(d_boxCache.size());
				for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
					clone.d_boxCache.put(map.get(entry.getKey()), entry.getValue());
				}
			} else clone.d_searchTree = d_searchTree.clone(map);
			if (d_cachedBounds != null) clone.d_cachedBounds = (AABox) d_cachedBounds.clone();
			return clone;
		}

		@Override
		public AABox getBounds() {
			// The tree form reports the tree's own box; only the map form builds and caches the
			// union.
			if (d_searchTree != null) return d_searchTree.getBoundingBox();
			if (d_cachedBounds == null) {
				d_cachedBounds = new AABox();
				for (AABox box : d_boxCache.values()) {
					d_cachedBounds.add(box);
				}
			}
			return d_cachedBounds;
		}

	}

	/**
	 * Empties the indexes together with the group so the two stay consistent.
	 */
	public void clear() {
		d_faceSearch.clear();
		d_edgeSearch.clear();
		d_vertSearch.clear();
		d_mainGroup.clear();
	}

	public boolean isEmpty() {
		return d_mainGroup.isEmpty();
	}

	public Collection<Face> getFaces() {
		return d_mainGroup.faces;
	}

	public Collection<Edge> getEdges() {
		return d_mainGroup.edges;
	}

	public Collection<Vertex> getVerts() {
		return d_mainGroup.verts;
	}

	/**
	 * Takes the union of the three index bounds, so it reflects the boxes last given to the
	 * searchers rather than walking the elements.
	 */
	public AABox getBoundingBox() {
		AABox bb = new AABox();
		bb.add(d_vertSearch.getBounds());
		bb.add(d_edgeSearch.getBounds());
		bb.add(d_faceSearch.getBounds());
		return bb;
	}

	/**
	 * Non-positive, infinite or Double.MAX_VALUE limits leave the model unchanged. The edges are
	 * copied into an array first because each split adds a new edge to the group during the loop.
	 */
	public void divideEdges(double maxEdgeLength) {
		if (maxEdgeLength == Double.MAX_VALUE || Double.isInfinite(maxEdgeLength) || maxEdgeLength <= 0.0) return;
		Edge[] edges = d_mainGroup.edges.toArray(new Edge[d_mainGroup.edges.size()]);
		for (Edge edge : edges) {
			divideEdge(edge, maxEdgeLength);
		}
	}

	/**
	 * Splits an edge into pieces of equal parameter span so the count covers its length, with
	 * DIST_TOL slack on the fraction: length 10 with limit 3 gives 10/3 = 3.33, rounded up to 4
	 * pieces cut at t = 0.25, 0.5 and 0.75; length 9 with limit 3 gives exactly 3 pieces.
	 */
	private void divideEdge(Edge edge, double maxLength) {
		double totalLength = edge.curve.length();
		if (totalLength > maxLength) {
			double numDiv = totalLength / maxLength;
			double floor = Math.floor(numDiv);
			double rem = numDiv - floor;
			if (theUtil.gt0(rem, DIST_TOL)) numDiv = floor + 1.0;
			else numDiv = floor;
			IParametric3D originalCurve = edge.curve;
			int[] groups = edge.groups;
			double[] ts = new double[(int) numDiv - 1];
			Vertex[] verts = new Vertex[ts.length];
			for (int m = 1; m < numDiv; m++) {
				double t = (double) m / numDiv;
				ts[m - 1] = t;
				// Each new vertex takes the edge's groups and sits on the original curve; all are
				// created before any split so their positions use the unsplit parameterization.
				verts[m - 1] = addVertexToRegion(originalCurve.get(t), groups);
			}
			// The t values passed here are absolute on the original curve; addVerticesToEdge
			// rescales them for each remaining piece.
			addVerticesToEdge(edge, ts, verts);
		}
	}

	/**
	 * Every face appends to one shared point-to-index map and index list, so exactly equal points
	 * are shared across faces and the map's insertion order becomes the point order of the result;
	 * resultTris holds indices into that order.
	 */
	public Triangulation triangulate(Face.RefinementOptions refOptions) {
		Map<Point3d, Integer> pointIxMap = new LinkedHashMap<>();
		List<Integer> resultTris = new ArrayList<>();
		for (Face face : d_mainGroup.faces) {
			face.triangulate(refOptions, pointIxMap, resultTris);
		}
		return new Triangulation(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]), theUtil.toIntArray(resultTris));
	}

	public void addEdges(int groupid, Collection<? extends IParametric3D> curves) {
		addEdges(curves, new int[] { groupid });
	}

	public void addEdges(Collection<? extends IParametric3D> curves, int... groupids) {
		addEdges(curves, Collections.nCopies(curves.size(), groupids));
	}

	/**
	 * One scratch model is reused for all curves, and addEdge clears it before each use. Each
	 * curve takes the next id array in iteration order, so both collections must have the same
	 * size.
	 */
	public void addEdges(Collection<? extends IParametric3D> curves, Collection<int[]> ids) {
		assert curves.size() == ids.size();
		Model tempModel = new Model();
		Iterator<int[]> idit = ids.iterator();
		assert ids.size() == curves.size();
		for (IParametric3D curve : curves) {
			addEdge(curve, tempModel, idit.next());
		}
	}

	public void addEdge(int groupid, IParametric3D curve) {
		addEdge(curve, new int[] { groupid });
	}

	public void addEdge(IParametric3D curve, int... groupids) {
		Model tempModel = new Model();
		addEdge(curve, tempModel, groupids);
	}

	/**
	 * Curves no longer than DIST_TOL are rejected with false. The endpoints become vertices of a
	 * fresh edge in the scratch model, and merge then joins or splits it against existing
	 * geometry, so one curve may end up as several edges.
	 */
	private boolean addEdge(IParametric3D curve, Model tempModel, int... groupIds) {
		if (curve.length() <= DIST_TOL) return false;
		Point3d p1 = curve.get(0.0);
		Point3d p2 = curve.get(1.0);
		tempModel.clear();
		Vertex v1 = tempModel.addVertexToRegion(p1, groupIds);
		Vertex v2 = tempModel.addVertexToRegion(p2, groupIds);
		tempModel.addEdgeToRegion(curve, v1, v2, groupIds);
		merge(tempModel);
		return true;
	}

	public void addFace(Face face) {
		addFace(face, elem -> elem.groups);
	}

	public void addFace(Face face, int... replacementId) {
		addFace(face, elem -> replacementId);
	}

	/**
	 * Copies a face, which may belong to another model, into a scratch model with group ids chosen
	 * per element by getElemIds, and merges it. Vertices are created first, then edges from the
	 * vertex map, then loops from the edge map, keeping each use's orientation and each vertex's
	 * attribute for the source face.
	 */
	public void addFace(Face face, Function<AModelObj, int[]> getElemIds) {
		Model tempModel = new Model(d_attribInterp);
		Map<Vertex, Vertex> vertMap = new IdentityHashMap<>();
		Map<Edge, Edge> edgeMap = new IdentityHashMap<>();
		List<Pair<Vertex, Object>> newVertAttrs = new ArrayList<>();
		for (FaceLoop loop : face.edgeLoops) {
			for (Vertex vert : loop.getVerts()) {
				// Keyed by identity, so a vertex shared by several loops or edges is created only
				// once.
				vertMap.computeIfAbsent(vert, v -> {
					int[] groups = getElemIds.apply(v);
					Vertex vert2 = tempModel.addVertexToRegion(v.loc, groups);
					Object attr = v.getFaceAttrib(face);
					if (attr != null) newVertAttrs.add(new Pair<>(vert2, attr));
					return vert2;
				});
			}
		}
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				// An internal edge appears twice in its loop, once per side, but is created only
				// once.
				if (edgeMap.containsKey(eu.edge)) continue;
				int[] groups = getElemIds.apply(eu.edge);
				Edge edge = tempModel.addEdgeToRegion(eu.edge.curve, vertMap.get(eu.edge.v1), vertMap.get(eu.edge.v2), groups);
				edgeMap.put(eu.edge, edge);
			}
		}
		List<FaceLoop> newLoops = new ArrayList<>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops) {
			FaceLoop newLoop = new FaceLoop(face.edgeLoops.size());
			if (loop.vert != null) {
				assert vertMap.get(loop.vert) != null;
				newLoop.vert = vertMap.get(loop.vert);
			}
			for (EdgeUse eu : loop.edges) {
				Edge edge = edgeMap.get(eu.edge);
				assert edge != null;
				newLoop.edges.add(new EdgeUse(edge, eu.orient));
			}
			if (newLoop.vert == null && newLoop.edges.isEmpty()) continue;
			newLoops.add(newLoop);
		}
		int[] groups = getElemIds.apply(face);
		Face newFace = tempModel.addFaceToRegion(face.plane, newLoops, groups);
		// Attributes are applied only now because they are stored per face and the new face did
		// not exist earlier.
		for (Pair<Vertex, Object> vattrib : newVertAttrs) {
			vattrib.v1.setFaceAttrib(newFace, vattrib.v2);
		}
		merge(tempModel);
	}

	/**
	 * Copies whole collections of elements with their groups. When this model is empty the copies
	 * are built straight into it and no merge happens; otherwise they go through a scratch model
	 * and merge. revVertMap maps each copy back to its original only when an interpolator exists,
	 * to carry per-face attributes over.
	 */
	public void add(Collection<Face> faces, Collection<Edge> edges, Collection<Vertex> verts) {
		boolean currIsEmpty = isEmpty();
		Model tempModel = currIsEmpty ? this : new Model(d_attribInterp);
		final Map<Vertex, Vertex> revVertMap;
		BiConsumer<Vertex, Vertex> addRevVert;
		if (d_attribInterp != null) {
			revVertMap = new IdentityHashMap<>();
			addRevVert = (oldVert, newVert) -> {
				revVertMap.put(newVert, oldVert);
			};
		} else {
			revVertMap = Collections.emptyMap();
			addRevVert = (oldVert, newVert) -> {
				// nothing
			};
		}
		Map<Vertex, Vertex> vertMap = new IdentityHashMap<>();
		// Creates a copy at the same location with the same groups and records the reverse mapping
		// when attributes are tracked.
		Function<Vertex, Vertex> addVert = vert -> {
			Vertex newVert = tempModel.addVertexToRegion(vert.loc, vert.groups);
			addRevVert.accept(vert, newVert);
			return newVert;
		};
		Map<Edge, Edge> edgeMap = new IdentityHashMap<>();
		// Endpoints are resolved through vertMap, so an edge whose vertices were absent from verts
		// still gets them.
		Function<Edge, Edge> addEdge = edge -> {
			Vertex v1 = vertMap.computeIfAbsent(edge.v1, addVert);
			Vertex v2 = vertMap.computeIfAbsent(edge.v2, addVert);
			return tempModel.addEdgeToRegion(edge.curve, v1, v2, edge.groups);
		};
		for (Vertex vert : verts) {
			vertMap.computeIfAbsent(vert, addVert);
		}
		for (Edge edge : edges) {
			edgeMap.computeIfAbsent(edge, addEdge);
		}
		for (Face face : faces) {
			List<FaceLoop> newLoops = new ArrayList<>(face.edgeLoops.size());
			for (FaceLoop loop : face.edgeLoops) {
				FaceLoop newLoop = new FaceLoop(face.edgeLoops.size());
				if (loop.vert != null) {
					newLoop.vert = vertMap.computeIfAbsent(loop.vert, addVert);
				}
				for (EdgeUse eu : loop.edges) {
					Edge edge = edgeMap.computeIfAbsent(eu.edge, addEdge);
					newLoop.edges.add(new EdgeUse(edge, eu.orient));
				}
				if (newLoop.vert == null && newLoop.edges.isEmpty()) continue;
				newLoops.add(newLoop);
			}
			int[] groups = face.groups;
			Face newFace = tempModel.addFaceToRegion(face.plane, newLoops, groups);
			if (d_attribInterp != null) {
				for (FaceLoop newLoop : newFace.edgeLoops) {
					for (Vertex v : newLoop) {
						Vertex oldVert = revVertMap.get(v);
						assert oldVert != null;
						Object attrib = oldVert.getFaceAttrib(face);
						if (attrib != null) v.setFaceAttrib(newFace, attrib);
					}
				}
			}
		}
		// The elements were built directly into this model, so there is nothing to merge.
		if (currIsEmpty) return;
		merge(tempModel);
	}

	/**
	 * Unlinks the face and, if asked, removes loop vertices and edges that end up with no
	 * connections; vertices of such deleted edges are removed too when deleteDanglingVerts is set.
	 * clearConnections runs before those checks so isConnected no longer counts this face.
	 */
	public void deleteFace(Face face, boolean deleteDanglingEdges, boolean deleteDanglingVerts) {
		if (d_attribInterp != null) {
			for (FaceLoop loop : face.edgeLoops) {
				for (Vertex vert : loop) {
					vert.removeFaceAttrib(face);
				}
			}
		}
		updateFaceSearch(face, SEARCHACTION_REMOVE);
		face.clearConnections();
		d_mainGroup.faces.remove(face);
		if (deleteDanglingEdges || deleteDanglingVerts) {
			for (FaceLoop loop : face.edgeLoops) {
				if (loop.vert != null && deleteDanglingVerts && !loop.vert.isConnected()) {
					deleteVertex(loop.vert);
				} else {
					for (EdgeUse eu : loop.edges) {
						if (deleteDanglingEdges && !eu.edge.isConnected()) deleteEdge(eu.edge, deleteDanglingVerts);
					}
				}
			}
		}
	}

	/**
	 * Requires that no face uses the edge, which is asserted. With deleteDanglingVerts, each
	 * endpoint is deleted only when nothing else is attached to it.
	 */
	public void deleteEdge(Edge edge, boolean deleteDanglingVerts) {
		assert edge.faces.isEmpty();
		updateEdgeSearch(edge, SEARCHACTION_REMOVE);
		edge.clearConnections();
		d_mainGroup.edges.remove(edge);
		if (deleteDanglingVerts) {
			if (!edge.v1.isConnected()) deleteVertex(edge.v1);
			if (!edge.v2.isConnected()) deleteVertex(edge.v2);
		}
	}

	/**
	 * Requires the vertex to have no edges and no vertex-loop face; its per-face attributes are
	 * cleared before it leaves the index and the group.
	 */
	public void deleteVertex(Vertex vert) {
		assert vert.edges.isEmpty() && vert.face == null;
		vert.clearFaceAttribs();
		updateVertexSearch(vert, SEARCHACTION_REMOVE);
		d_mainGroup.verts.remove(vert);
	}

	/**
	 * Builds one loop where the face and every edge get the same single-id array.
	 */
	public boolean addPolygonFace(int groupid, Plane3d plane, Point3d... points) {
		int[] ids = { groupid };
		return addPolygonFace(plane, new Point3d[][] { points }, ids, Collections.nCopies(points.length, ids), Collections.emptyList());
	}

	/**
	 * A single loop that lost no duplicate points takes a fast path: a non-degenerate triangle or
	 * a convex polygon is built directly from line edges and merged. Other input (several loops,
	 * duplicates removed, concave outline) becomes curves for the general addFace, which
	 * classifies regions. Fewer than three distinct points, or three points within DIST_TOL of a
	 * line, returns false.
	 */
	public <T> boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceid, Collection<int[]> edgeids, Collection<? extends T> vertexAttribs) {
		if (loops.length == 1) {
			Point3d[] opoints = loops[0];
			Point3d[] points = Util3D.deleteDupPoints(DIST_TOL, true, opoints);
			if (points.length < 3) return false;
			// The same array coming back means no point was dropped, so vertexAttribs still pair
			// one-to-one with the points in order.
			if (opoints == points) {
				BiConsumer<Face, Supplier<Stream<Vertex>>> addAttrs = (face, verts) -> {
					if (d_attribInterp != null && !vertexAttribs.isEmpty()) {
						Iterator<? extends T> vattrib = vertexAttribs.iterator();
						verts.get().forEach(v -> {
							v.setFaceAttrib(face, vattrib.next());
						});
					}
				};
				if (points.length == 3) {
					Vector3d dir = Util3D.vector(points[0], points[1]);
					// Squared distance of the third point from the line through the first two; at
					// or below DIST_TOL_SQ the triangle has no area.
					double distSq = Inter3D.distSqToNearestPtOnLine(points[0], dir, points[2]);
					if (distSq <= DIST_TOL_SQ) return false;
					Model tempMod = new Model(d_attribInterp);
					Vertex v1 = tempMod.addVertexToRegion(points[0], faceid);
					Vertex v2 = tempMod.addVertexToRegion(points[1], faceid);
					Vertex v3 = tempMod.addVertexToRegion(points[2], faceid);
					Iterator<int[]> eidit = edgeids.iterator();
					Edge e1 = tempMod.addEdgeToRegion(new LineSeg3D(points[0], points[1]), v1, v2, eidit.next());
					Edge e2 = tempMod.addEdgeToRegion(new LineSeg3D(points[1], points[2]), v2, v3, eidit.next());
					Edge e3 = tempMod.addEdgeToRegion(new LineSeg3D(points[2], points[0]), v3, v1, eidit.next());
					EdgeUse eu1 = new EdgeUse(e1, true);
					EdgeUse eu2 = new EdgeUse(e2, true);
					EdgeUse eu3 = new EdgeUse(e3, true);
					// false skips recalculating internal edges; each edge of this loop is used
					// once.
					Face face = tempMod.addFaceToRegion(plane, toLoops(eu1, eu2, eu3), false, faceid);
					addAttrs.accept(face, () -> Stream.of(v1, v2, v3));
					merge(tempMod);
					return true;
				} else if (Util3D.isConvex(DIST_TOL, points)) {
					Model tempMod = new Model(d_attribInterp);
					Vertex[] verts = new Vertex[points.length];
					for (int m = 0; m < points.length; m++) {
						verts[m] = tempMod.addVertexToRegion(points[m], faceid);
					}
					List<EdgeUse> eus = new ArrayList<>(points.length);
					Iterator<int[]> eidit = edgeids.iterator();
					for (int m = 0; m < points.length; m++) {
						// n wraps so the last edge closes the loop: with 4 points the edges run
						// 0-1, 1-2, 2-3 and 3-0.
						int n = (m + 1) % points.length;
						Point3d p1 = points[m];
						Point3d p2 = points[n];
						Vertex v1 = verts[m];
						Vertex v2 = verts[n];
						Edge edge = tempMod.addEdgeToRegion(new LineSeg3D(p1, p2), v1, v2, eidit.next());
						eus.add(new EdgeUse(edge, true));
					}
					Face face = tempMod.addFaceToRegion(plane, toLoops(eus), false, faceid);
					addAttrs.accept(face, () -> Stream.of(verts));
					merge(tempMod);
					return true;
				}
			}
		}
		// General path: each point loop becomes consecutive curves and all of them go to the
		// region-classifying addFace.
		List<IParametric3D> curves = new ArrayList<>();
		for (Point3d[] loop : loops) {
			curves.addAll(NmtUtil.toCurves(loop));
		}
		return addFace(plane, curves, faceid, edgeids, vertexAttribs);
	}

	public boolean addFace(int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary) {
		return addFace(plane, boundary, groupid);
	}

	public boolean addFace(Plane3d plane, Collection<? extends IParametric3D> boundary, int... groupids) {
		return addFace(plane, boundary, groupids, Collections.nCopies(boundary.size(), groupids), Collections.emptyList());
	}

	/**
	 * Builds faces from arbitrary boundary curves by arrangement. A rectangle padded around the
	 * curves in plane coordinates becomes an outer face with a spare group id; the curves are
	 * added to that scratch model, where merging splits the rectangle face along them; and faces
	 * are classified by how many edge crossings separate them from the outer face. Faces at odd
	 * depth are copied into this model with faceid, and the spare id is stripped from their other
	 * elements.
	 */
	public <T> boolean addFace(Plane3d plane, Collection<? extends IParametric3D> boundary, int[] faceid, Collection<int[]> edgeids,
															Collection<? extends T> vertAttribs) {
		assert edgeids.size() == 0 || edgeids.size() == boundary.size();
		Matrix4d wpXform = Util.getWorldToLocalXform(plane);
		AABox bb = new AABox();
		for (IParametric3D parm : boundary) {
			bb.add(Util3D.xform(wpXform, parm.get(0.0)));
			bb.add(Util3D.xform(wpXform, parm.get(1.0)));
		}
		// Endpoints that span no width or no height in the plane's local coordinates give false.
		if (bb.getMinX() >= bb.getMaxX() || bb.getMinY() >= bb.getMaxY()) return false;
		double width = bb.getMaxX() - bb.getMinX();
		double height = bb.getMaxY() - bb.getMinY();
		// Padding is half the extent in each direction, but at least 10*DIST_TOL: a 4 by 2 box
		// grows to 8 by 4.
		double yMoveDist = Math.max(height * 0.5, 10 * DIST_TOL);
		double xMoveDist = Math.max(width * 0.5, 10 * DIST_TOL);
		bb.set(new Point3d(bb.getMinX() - xMoveDist, bb.getMinY() - yMoveDist, 0.0), new Point3d(bb.getMaxX() + xMoveDist, bb.getMaxY() + yMoveDist, 0.0));
		Matrix4d pwXform = Util.getLocalToWorldXform(plane);
		Point3d[] aaLocalBoundaryPoints = new Point3d[] { Util3D.xformEq(pwXform, new Point3d(bb.getMinX(), bb.getMinY(), 0.0)),
																											Util3D.xformEq(pwXform, new Point3d(bb.getMaxX(), bb.getMinY(), 0.0)),
																											Util3D.xformEq(pwXform, new Point3d(bb.getMaxX(), bb.getMaxY(), 0.0)),
																											Util3D.xformEq(pwXform, new Point3d(bb.getMinX(), bb.getMaxY(), 0.0)) };
		// outerid counts up past ids found in faceid and then in each edge id array, so the helper
		// rectangle's elements can be recognized afterwards.
		int outerid = 0;
		while (NmtUtil.findGroup(faceid, outerid))
			outerid++;
		for (int[] eids : edgeids) {
			while (NmtUtil.findGroup(eids, outerid))
				outerid++;
		}
		Model tempModel = new Model(d_attribInterp);
		Vertex[] aaLocalBoundaryVerts = new Vertex[4];
		for (int m = 0; m < 4; m++) {
			aaLocalBoundaryVerts[m] = tempModel.addVertexToRegion(aaLocalBoundaryPoints[m], outerid);
		}
		List<EdgeUse> aaLocalBoundaryEdges = new ArrayList<>(4);
		for (int m = 0; m < 4; m++) {
			Vertex v1 = aaLocalBoundaryVerts[m];
			Vertex v2 = aaLocalBoundaryVerts[(m + 1) % 4];
			LineSeg3D curve = new LineSeg3D(v1.loc, v2.loc);
			Edge edge = tempModel.addEdgeToRegion(curve, v1, v2, outerid);
			aaLocalBoundaryEdges.add(new EdgeUse(edge, true));
		}
		tempModel.addFaceToRegion(plane, toLoops(aaLocalBoundaryEdges), outerid);
		// Adding the boundary merges each curve into the scratch model, splitting the rectangle
		// face wherever the curves close off regions.
		tempModel.addEdges(boundary, edgeids);
		Face outerFace = null;
		// The outermost face is found through an edge that carries only outerid and still borders
		// a face; such a rectangle edge is asserted to border exactly one face.
		for (Edge edge : tempModel.getEdges()) {
			if (edge.groups.length != 1) continue;
			if (edge.groups[0] != outerid) continue;
			if (edge.faces.isEmpty()) continue;
			assert edge.faces.size() == 1;
			outerFace = edge.faces.get(0);
			break;
		}
		if (outerFace == null) return false;
		// classifyFaces gives each face its depth from the outer face across shared edges. Odd
		// depths are kept: for a ring boundary the outer region is 0, the ring 1 and its hole 2,
		// so only the ring is added.
		Map<Face, Integer> faceClasses = classifyFaces(tempModel, outerFace);
		List<Map.Entry<Face, Integer>> resultFaces = faceClasses.entrySet().stream().filter(entry -> entry.getValue() % 2 != 0).collect(Collectors.toList());
		// Attributes are given per boundary curve start point. Each result-face vertex takes the
		// attribute of the nearest start point within DIST_TOL; vertices created by splitting get
		// a value interpolated from the face instead.
		if (d_attribInterp != null && !vertAttribs.isEmpty()) {
			RTree<Pair<Point3d, T>> attribSearch = new RTree<>();
			Iterator<? extends T> attribIt = vertAttribs.iterator();
			// Attributes pair with curves in iteration order, one per curve.
			for (IParametric3D edge : boundary) {
				Point3d p1 = edge.get(0.0);
				attribSearch.insert(new AABox(p1, p1), new Pair<>(p1, attribIt.next()));
			}
			for (Face face : theUtil.map(resultFaces, e -> e.getKey())) {
				List<Vertex> missingVerts = new ArrayList<>();
				for (FaceLoop loop : face.edgeLoops) {
					for (Vertex v : loop.getVerts()) {
						List<Pair<Point3d, T>> attribs = new ArrayList<>();
						attribSearch.find(new BoundingSphere(v.loc, DIST_TOL), (attrib, ctmt) -> {
							attribs.add(attrib);
						});
						if (attribs.isEmpty()) {
							missingVerts.add(v);
						} else {
							Pair<Point3d, T> closest = attribs.stream().min((a1, a2) -> Double.compare(a1.v1.distanceSquared(v.loc), a2.v1.distanceSquared(v.loc))).get();
							v.setFaceAttrib(face, closest.v2);
						}
					}
				}
				if (!missingVerts.isEmpty()) {
					Face.IFaceAttribInterp ii = face.getInterpInfo();
					for (Vertex v : missingVerts) {
						Object newAttrs = ii.getNewAttributes(d_attribInterp, v.loc);
						v.setFaceAttrib(face, newAttrs);
					}
				}
			}
		}
		// Copied to an effectively final local for use inside the lambda.
		int fouterid = outerid;
		resultFaces.stream().map(entry -> entry.getKey()).forEach(face -> {
			// The face itself takes faceid, while each of its edges and vertices keeps its groups
			// without outerid; addFace then merges the copy into this model.
			addFace(face, elem -> {
				if (elem == face) return faceid;
				return NmtUtil.removeGroupId(elem.groups, fouterid);
			});
		});
		return !resultFaces.isEmpty();
	}

	/**
	 * Breadth-first layering with two stacks: working holds the faces at the current depth,
	 * neighbors collects faces for the next depth, and the stacks swap when working empties. A
	 * face pushed more than once keeps the depth of its first visit.
	 */
	private static Map<Face, Integer> classifyFaces(Model model, Face outerFace) {
		Map<Face, Integer> faceClassMap = new LinkedIdentityHashMap<>();
		Stack<Face> neighbors = new Stack<>();
		Stack<Face> working = new Stack<>();
		working.push(outerFace);
		int level = 0;
		while (!working.isEmpty()) {
			Face face = working.pop();
			if (!faceClassMap.containsKey(face)) {
				faceClassMap.put(face, level);
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						for (Face adjFace : eu.edge.faces) {
							if (adjFace != face && !faceClassMap.containsKey(adjFace)) neighbors.push(adjFace);
						}
					}
				}
			}
			if (working.isEmpty()) {
				level++;
				Stack<Face> temp = working;
				working = neighbors;
				neighbors = temp;
			}
		}
		return faceClassMap;
	}

	/**
	 * Tries the midpoint between each curve's start and each curve's middle, its own included, and
	 * returns the first one classified INSIDE the loop, or null.
	 */
	private static Point3d findPointInLoop(Plane3d plane, List<IParametric3D> loop) {
		for (IParametric3D curve1 : loop) {
			Point3d p1 = curve1.get(0.0);
			for (IParametric3D curve2 : loop) {
				Point3d p2 = curve2.get(0.5);
				Point3d mid = Util3D.getMidPoint(p1, p2);
				FaceClassify relationship = testPointInLoop(loop, plane, mid);
				if (relationship == FaceClassify.INSIDE) {
					return mid;
				}
			}
		}
		return null;
	}

	/**
	 * Same search as findPointInFace over a shuffled edge list, so different Random states can
	 * give different interior points.
	 */
	public Point3d findRandomPointInFace(Face face, Random rand) {
		List<EdgeUse> edges = face.getEdges(true);
		Collections.shuffle(edges, rand);
		return findPointInFace(face, edges);
	}

	/**
	 * Candidates are midpoints between one edge's start and another edge's middle. A candidate is
	 * skipped if it coincides with either source point or lies off the plane by more than
	 * DIST_TOL, and the first one testPointOnFace calls INSIDE is returned. A face with a single
	 * edge never forms a pair, so it gets null.
	 */
	private Point3d findPointInFace(Face face, List<EdgeUse> edges) {
		for (int m = 0; m < edges.size(); m++) {
			Point3d p1 = edges.get(m).edge.curve.get(0.0);
			for (int n = 0; n < edges.size(); n++) {
				if (m == n) continue;
				Point3d p2 = edges.get(n).edge.curve.get(0.5);
				Point3d mid = Util3D.getMidPoint(p1, p2);
				if (compare(mid, p1) || compare(mid, p2)) continue;
				Point3d p = face.plane.projectOntoPlane(mid);
				if (compare(p, mid)) {
					FaceClassify relationship = testPointOnFace(face, p);
					if (relationship == FaceClassify.INSIDE) {
						return p;
					}
				}
			}
		}
		return null;
	}

	public Point3d findPointInFace(Face face) {
		List<EdgeUse> edges = face.getEdges();
		return findPointInFace(face, edges);
	}

	/**
	 * Adds the ids to the element and registers it in the main group; the indexes are left to the
	 * caller.
	 */
	private void addToGroups(AModelObj obj, int... groupIds) {
		obj.addGroups(groupIds);
		d_mainGroup.add(obj);
	}

	/**
	 * Builds a new ArrayList-backed Group holding the model's own elements that carry the id;
	 * later model changes do not update it.
	 */
	public Group getGroup(int id) {
		return getGroup(id, true, true, true);
	}

	public Group getGroup(int id, boolean faces, boolean edges, boolean verts) {
		Group group = new Group(id, ArrayList.class);
		if (faces) {
			for (Face face : d_mainGroup.faces) {
				if (face.partOfGroup(id)) group.faces.add(face);
			}
		}
		if (edges) {
			for (Edge edge : d_mainGroup.edges) {
				if (edge.partOfGroup(id)) group.edges.add(edge);
			}
		}
		if (verts) {
			for (Vertex vert : d_mainGroup.verts) {
				if (vert.partOfGroup(id)) group.verts.add(vert);
			}
		}
		return group;
	}

	public Collection<Face> getFaces(int id) {
		return getComponents(d_mainGroup.faces, id);
	}

	public Collection<Face> getFaces(Predicate<Face> filter) {
		return getComponents(d_mainGroup.faces, filter);
	}

	public Collection<Edge> getEdges(int id) {
		return getComponents(d_mainGroup.edges, id);
	}

	public Collection<Edge> getEdges(Predicate<Edge> filter) {
		return getComponents(d_mainGroup.edges, filter);
	}

	public Collection<Vertex> getVerts(int id) {
		return getComponents(d_mainGroup.verts, id);
	}

	public Collection<Vertex> getVerts(Predicate<Vertex> filter) {
		return getComponents(d_mainGroup.verts, filter);
	}

	private static <T extends AModelObj> Collection<T> getComponents(Collection<T> objs, int id) {
		return getComponents(objs, o -> o.partOfGroup(id));
	}

	private static <T> Collection<T> getComponents(Collection<T> objs, Predicate<T> filter) {
		return theUtil.filter(objs, filter);
	}

	/**
	 * t values are absolute parameters on the original edge, in increasing order. After each split
	 * the remaining piece is parameterized over [0,1], so each t is rescaled: 0.25, 0.5, 0.75
	 * become 0.25, 0.333 and 0.5. Returns the new tail pieces; the input edge keeps the first
	 * piece.
	 */
	private Edge[] addVerticesToEdge(Edge edge, double[] t, Vertex[] verts) {
		assert t.length == verts.length;
		Edge[] newEdges = new Edge[verts.length];
		double prevt = 0.0;
		Edge prevEdge = edge;
		for (int m = 0; m < t.length; m++) {
			double currt = t[m];
			Vertex currVert = verts[m];
			double modt = (currt - prevt) / (1.0 - prevt);
			newEdges[m] = addVertexToEdge(prevEdge, modt, currVert);
			prevEdge = newEdges[m];
			prevt = currt;
		}
		return newEdges;
	}

	/**
	 * Splits the edge at t. The existing edge object is shortened to [0,t] and now ends at vert,
	 * and a new edge covers [t,1] from vert to the old end, so references to the original edge
	 * keep pointing at its first half. Every face using the edge gets the new edge inserted beside
	 * each use of the old one.
	 */
	private Edge addVertexToEdge(Edge edge, double t, Vertex vert) {
		Vertex oldVert = edge.v2;
		IParametric3D subCurve1 = edge.curve.trim(0.0, t);
		IParametric3D subCurve2 = edge.curve.trim(t, 1.0);
		edge.curve = subCurve1;
		edge.v2 = vert;
		// The old end vertex now belongs to the new edge rather than this one.
		oldVert.edges.remove(edge);
		vert.addEdge(edge);
		updateEdgeSearch(edge, SEARCHACTION_UPDATE);
		Edge newEdge = addEdgeToRegion(subCurve2, vert, oldVert, edge.groups);
		// The new half takes the same face list directly; the faces' loops are patched below to
		// match.
		newEdge.faces.addAll(edge.faces);
		vert.addEdge(newEdge);
		for (Face face : edge.faces) {
			boolean attribAdded = d_attribInterp == null;
			boolean internal = face.isInternalEdge(edge);
			for (FaceLoop loop : face.edgeLoops) {
				ListIterator<EdgeUse> euit = loop.edges.listIterator();
				while (euit.hasNext()) {
					EdgeUse use = euit.next();
					if (use.edge == edge) {
						EdgeUse newUse = new EdgeUse(newEdge, use.orient);
						// A reversed use walks from the old end towards v1, so the new half, which
						// now holds the old end, must come first: set puts it in place and add
						// re-inserts the original after it. A forward use just gets the new half
						// after it. Either way the iterator moves past the inserted use, so it is
						// not examined again.
						if (!use.orient) {
							euit.set(newUse);
							euit.add(use);
						} else euit.add(newUse);
						// Only the first use in each face may set an attribute, and only if the
						// vertex has none for that face yet; without an interpolator attribAdded
						// starts true and this is skipped.
						if (!attribAdded) {
							if (vert.getFaceAttrib(face) == null) {
								Object newAttrs = face.getInterpInfo().getNewAttributes(d_attribInterp, vert.loc);
								vert.setFaceAttrib(face, newAttrs);
								attribAdded = true;
							}
						}
					}
				}
			}
			// If the old edge was internal to the face, its new half is marked internal too.
			if (internal) face.addInternalEdge(newEdge);
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "0a Invalid face orient");
		}
		validateVertLoops();
		return newEdge;
	}

	public boolean removeVertexFromEdges(Vertex sharedVert) {
		return removeVerticesFromEdges(java.util.Collections.singleton(sharedVert));
	}

	/**
	 * Removes vertices that join exactly two distinct edges with the same face set and replaces
	 * each run of such edges by one straight LineSeg3D between the kept ends, carrying the union
	 * of the run's group ids. Face-free runs are joined directly; face loops are rewritten span by
	 * span. Returns false only for empty input, true otherwise even when nothing qualified.
	 */
	public boolean removeVerticesFromEdges(Collection<Vertex> sharedVerts) {
		if (sharedVerts.isEmpty()) return false;
		Set<Face> faces = new LinkedIdentityHashSet<>();
		Set<Vertex> delVerts = new IdentityHashSet<>();
		Set<Edge> delEdges = new LinkedIdentityHashSet<>();
		Set<Vertex> noFaceVerts = new LinkedIdentityHashSet<>();
		for (Vertex sharedVert : sharedVerts) {
			// Only degree-two vertices qualify; a vertex whose two entries are the same edge, or
			// whose edges border different faces, is kept.
			if (sharedVert.edges.size() != 2) continue;
			Edge edge1 = sharedVert.edges.get(0);
			Edge edge2 = sharedVert.edges.get(1);
			if (edge1 == edge2 || !theUtil.setsEqual(edge1.faces, edge2.faces)) continue;
			if (edge1.faces.isEmpty()) noFaceVerts.add(sharedVert);
			delVerts.add(sharedVert);
			faces.addAll(edge1.faces);
			delEdges.add(edge1);
			delEdges.add(edge2);
		}
		// For a degree-two vertex and one of its edges, returns the other edge.
		BiFunction<Edge, Vertex, Edge> otherEdge = (edge, vert) -> {
			return edge == vert.edges.get(0) ? vert.edges.get(1) : vert.edges.get(0);
		};
		Map<UnorderedPair<Vertex, Vertex>, Edge> newEdges = new HashMap<>();
		// Returns seedEdge when it already runs from fv to tv. Otherwise walks from fv along the
		// chain starting at seedEdge, collecting group ids, until tv, and creates one edge; the
		// result is memoized per unordered vertex pair, so faces on both sides of a run get the
		// same edge.
		TriFunction<Edge, Vertex, Vertex, Edge> getEdge = (seedEdge, fv, tv) -> {
			if (seedEdge.otherVert(fv) == tv) {
				return seedEdge;
			} else {
				return newEdges.computeIfAbsent(new UnorderedPair<>(fv, tv), pair -> {
					Set<Integer> groupIds = new LinkedHashSet<>();
					Edge currEdge = seedEdge;
					Vertex currVert = currEdge.otherVert(pair.v1);
					while (currVert != pair.v2) {
						for (int group : currEdge.groups) {
							groupIds.add(group);
						}
						currEdge = otherEdge.apply(currEdge, currVert);
						currVert = currEdge.otherVert(currVert);
					}
					for (int group : currEdge.groups) {
						groupIds.add(group);
					}
					int[] gids = theUtil.toIntArray(groupIds);
					IParametric3D mergedCurve = new LineSeg3D(pair.v1.loc, pair.v2.loc);
					return addEdgeToRegion(mergedCurve, pair.v1, pair.v2, gids);
				});
			}
		};
		// For face-free chains: walk back from a seed until a kept vertex, then forward, marking
		// each removable vertex closed, until the next kept one, and join the two ends. A closed
		// ring made only of removable vertices comes back to its start and is left alone.
		if (!noFaceVerts.isEmpty()) {
			Set<Vertex> closedVerts = new IdentityHashSet<>();
			for (Vertex seedVert : noFaceVerts) {
				if (!closedVerts.add(seedVert)) continue;
				Vertex fromVert = seedVert;
				Edge fromEdge = fromVert.edges.get(0);
				while (noFaceVerts.contains(fromVert)) {
					fromEdge = otherEdge.apply(fromEdge, fromVert);
					fromVert = fromEdge.otherVert(fromVert);
					if (fromVert == seedVert) break;
				}
				Vertex toVert = fromEdge.otherVert(fromVert);
				Edge toEdge = fromEdge;
				while (toVert != fromVert && noFaceVerts.contains(toVert)) {
					closedVerts.add(toVert);
					toEdge = otherEdge.apply(toEdge, toVert);
					toVert = toEdge.otherVert(toVert);
				}
				if (fromVert == toVert) continue;
				getEdge.apply(fromEdge, fromVert, toVert);
			}
		}
		// Each edge loop that touches a removed vertex is swept once starting at the first use
		// whose start vertex is kept. Whenever a use ends at a kept vertex, one use spanning from
		// prevIx to it is emitted. For a→b, b→c, c→d, d→a with b removed, the result is a→c, c→d,
		// d→a, and the last two reuse the original uses.
		for (Face face : faces) {
			boolean faceModified = false;
			for (int lix = 0; lix < face.edgeLoops.size(); lix++) {
				FaceLoop loop = face.edgeLoops.get(lix);
				if (loop.vert != null) continue;
				boolean hasDelVert = false;
				int firstNonDelVert = -1;
				// Stops scanning as soon as a kept start vertex and a removed one have both been
				// seen.
				for (int m = 0; m < loop.edges.size() && (firstNonDelVert == -1 || !hasDelVert); m++) {
					EdgeUse eu = loop.edges.get(m);
					Vertex v = eu.v1();
					if (!delVerts.contains(v)) {
						if (firstNonDelVert == -1) firstNonDelVert = m;
					} else hasDelVert = true;
				}
				if (!hasDelVert) continue;
				assert firstNonDelVert != -1;
				// With no kept vertex the whole loop would vanish, so it is left unchanged.
				if (firstNonDelVert == -1) continue;
				ArrayList<EdgeUse> newLoop = new ArrayList<>();
				BiConsumer<Integer, Integer> addEdge = (from, to) -> {
					EdgeUse eu1 = loop.edges.get(from);
					if (from.equals(to)) {
						newLoop.add(eu1);
						return;
					}
					EdgeUse eu2 = loop.edges.get(to);
					Vertex fv = eu1.v1();
					Vertex tv = eu2.v2();
					// fv equal to tv would make a zero-length span around only removed vertices,
					// so nothing is emitted.
					if (fv == tv) return;
					Edge newEdge = getEdge.apply(eu1.edge, fv, tv);
					// The use is forward when the edge starts at fv; an edge memoized for another
					// face may run the other way.
					boolean orient = fv == newEdge.v1;
					EdgeUse neweu = new EdgeUse(newEdge, orient);
					newLoop.add(neweu);
				};
				int prevIx = firstNonDelVert;
				for (int m = 0; m < loop.edges.size(); m++) {
					int currIx = (m + firstNonDelVert) % loop.edges.size();
					EdgeUse eu = loop.edges.get(currIx);
					Vertex curr = eu.v2();
					if (!delVerts.contains(curr)) {
						addEdge.accept(prevIx, currIx);
						prevIx = (currIx + 1) % loop.edges.size();
					}
				}
				FaceLoop replLoop = new FaceLoop(newLoop);
				face.edgeLoops.set(lix, replLoop);
				replLoop.addFace(face);
				faceModified = true;
			}
			if (!faceModified) continue;
			// The loops were replaced, so face links and internal-edge marks are rebuilt from
			// them.
			face.buildConnections();
			face.recalcInternalEdges();
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "0x29384f Invalid face");
		}
		// Any edge or vertex still used by some face loop in the model is spared, for example a
		// run that one face kept but another face shortened.
		for (Face face : getFaces()) {
			for (FaceLoop loop : face.edgeLoops) {
				if (loop.vert != null) {
					delVerts.remove(loop.vert);
				} else {
					for (EdgeUse eu : loop.edges) {
						delEdges.remove(eu.edge);
						delVerts.remove(eu.v1());
						delVerts.remove(eu.v2());
					}
				}
			}
		}
		for (Edge edge : delEdges) {
			// Face links are cleared first because deleteEdge asserts that the edge has no faces.
			edge.faces.clear();
			deleteEdge(edge, false);
		}
		for (Vertex vert : delVerts) {
			deleteVertex(vert);
		}
		validateVertLoops();
		return true;
	}

	/**
	 * Adds vert to the face as an isolated vertex loop and links it back through vert.face; with
	 * an interpolator, a vertex lacking an attribute for this face gets one interpolated from the
	 * face.
	 */
	private void addVertexToFace(Face face, Vertex vert) {
		assert vert != null;
		FaceLoop loop = new FaceLoop();
		loop.vert = vert;
		vert.face = face;
		face.edgeLoops.add(loop);
		if (d_attribInterp != null) {
			if (vert.getFaceAttrib(face) == null) {
				Object newAttrs = face.getInterpInfo().getNewAttributes(d_attribInterp, vert.loc);
				vert.setFaceAttrib(face, newAttrs);
			}
		}
		if (!face.isValid(this)) LOGGER.log(Level.WARNING, "0x3ff3a invalid face");
		validateVertLoops();
	}

	/**
	 * Reverses addVertexToFace for an edgeless vertex: removes its loop from the face, unlinks it
	 * and deletes it from the model.
	 */
	public void removeVertexFromFace(Vertex vert) {
		assert vert.edges.isEmpty() && vert.face != null;
		for (int m = 0; m < vert.face.edgeLoops.size(); m++) {
			if (vert.face.edgeLoops.get(m).vert == vert) {
				vert.face.edgeLoops.remove(m);
				break;
			}
		}
		if (!vert.face.isValid(this)) LOGGER.log(Level.WARNING, "0x3ff3a invalid face");
		vert.face = null;
		deleteVertex(vert);
		validateVertLoops();
	}

	/**
	 * Creates, groups and indexes a new vertex at loc without looking for an existing vertex
	 * there; merge is what matches coincident vertices.
	 */
	private Vertex addVertexToRegion(Point3d loc, int... groupid) {
		Vertex vert = new Vertex(loc);
		addToGroups(vert, groupid);
		updateVertexSearch(vert, SEARCHACTION_ADD);
		return vert;
	}

	private boolean validateVertLoops() {
		return true;
	}

	/**
	 * Inserts the edge into the face at the loop positions found by findInsertPos. Both ends
	 * isolated: their two vertex loops become one loop using the edge both ways. One end isolated:
	 * a there-and-back pair is spliced into the other end's loop. Ends on different loops: the
	 * loops are joined. Both on one loop: the face is split, and only this case returns the new
	 * face; the others return null.
	 */
	private Face addEdgeToFace(Face face, Edge edge, FaceEdgeInsert v1Insert, FaceEdgeInsert v2Insert) {
		edge.addFace(face);
		FaceLoop v1Loop = v1Insert.loop;
		int v1ix = v1Insert.edgeIx;
		FaceLoop v2Loop = v2Insert.loop;
		int v2ix = v2Insert.edgeIx;
		Face newFace = null;
		if (v1Loop.vert != null && v2Loop.vert != null) {
			v1Loop.removeFace(face);
			v2Loop.removeFace(face);
			face.edgeLoops.remove(v1Loop);
			face.edgeLoops.remove(v2Loop);
			FaceLoop newLoop = new FaceLoop();
			newLoop.edges.add(new EdgeUse(edge, true));
			newLoop.edges.add(new EdgeUse(edge, false));
			face.edgeLoops.add(newLoop);
			face.addInternalEdge(edge);
			validateVertLoops();
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "0 Invalid face orient");
		} else if (v1Loop.vert != null) {
			v1Loop.removeFace(face);
			face.edgeLoops.remove(v1Loop);
			// The spur is entered at v2's position, so it is walked from v2 out to the isolated v1
			// and back.
			ListIterator<EdgeUse> it = v2Loop.edges.listIterator(v2ix);
			it.add(new EdgeUse(edge, false));
			it.add(new EdgeUse(edge, true));
			face.addInternalEdge(edge);
			validateVertLoops();
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "4 Invalid face orient");
		} else if (v2Loop.vert != null) {
			v2Loop.removeFace(face);
			face.edgeLoops.remove(v2Loop);
			// Here the spur starts at v1: forward out to the isolated v2, then back.
			ListIterator<EdgeUse> it = v1Loop.edges.listIterator(v1ix);
			it.add(new EdgeUse(edge, true));
			it.add(new EdgeUse(edge, false));
			face.addInternalEdge(edge);
			validateVertLoops();
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "5 Invalid face orient");
		} else if (v1Loop != v2Loop) {
			// Joins two loops: after the edge into v2, all of v2's loop is copied starting at its
			// insert position, then the reversed edge returns to v1. An index equal to the list
			// size starts at the first use.
			ListIterator<EdgeUse> itv1 = v1Loop.edges.listIterator(v1ix);
			ListIterator<EdgeUse> itv2 = v2ix == v2Loop.edges.size() ? v2Loop.edges.listIterator() : v2Loop.edges.listIterator(v2ix);
			itv1.add(new EdgeUse(edge, true));
			for (int m = 0; m < v2Loop.edges.size(); m++) {
				EdgeUse nextUse = itv2.next();
				itv1.add(nextUse);
				if (!itv2.hasNext()) itv2 = v2Loop.edges.listIterator();
			}
			itv1.add(new EdgeUse(edge, false));
			// If the absorbed loop was the outer loop, the joined loop takes slot 0, where the
			// outer loop is kept.
			if (v2Loop == face.outerLoop()) {
				face.edgeLoops.remove(v1Loop);
				face.edgeLoops.set(0, v1Loop);
			} else face.edgeLoops.remove(v2Loop);
			face.addInternalEdge(edge);
			validateVertLoops();
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "1 Invalid face orient");
		} else {
			// Same loop: the edge closes it into two. newLoop1 is the edge forward plus the uses
			// from v2 around to v1, newLoop2 the edge reversed plus the uses from v1 around to v2.
			// newLoop1 stays with this face and newLoop2 forms the new face; for a hole loop they
			// are swapped when needed so the clockwise piece stays as the hole.
			face.clearConnections();
			FaceLoop origloop = v1Loop;
			boolean outer = origloop == face.outerLoop();
			// An index equal to the size means after the last use, which is the same place as
			// before the first.
			if (v2ix == origloop.edges.size()) v2ix = 0;
			if (v1ix == origloop.edges.size()) v1ix = 0;
			ListIterator<EdgeUse> itv2 = origloop.edges.listIterator(v2ix);
			List<EdgeUse> newLoop1 = new ArrayList<>();
			newLoop1.add(new EdgeUse(edge, true));
			while (itv2.nextIndex() != v1ix) {
				newLoop1.add(itv2.next());
				if (!itv2.hasNext()) itv2 = origloop.edges.listIterator();
			}
			ListIterator<EdgeUse> itv1 = origloop.edges.listIterator(v1ix);
			List<EdgeUse> newLoop2 = new ArrayList<>();
			newLoop2.add(new EdgeUse(edge, false));
			while (itv1.nextIndex() != v2ix) {
				newLoop2.add(itv1.next());
				if (!itv1.hasNext()) itv1 = origloop.edges.listIterator();
			}
			if (!outer) {
				if (NmtUtil.getFaceOrient(newLoop1, face.plane) != Face.ORIENT_CW) {
					List<EdgeUse> temp = newLoop2;
					newLoop2 = newLoop1;
					newLoop1 = temp;
				}
			}
			FaceLoop origReplLoop = new FaceLoop(newLoop1.size());
			origReplLoop.edges.addAll(newLoop1);
			face.edgeLoops.remove(origloop);
			// The outer loop stays at index 0.
			if (outer) face.edgeLoops.add(0, origReplLoop);
			else face.edgeLoops.add(origReplLoop);
			FaceLoop newFaceLoop = new FaceLoop(newLoop2.size());
			newFaceLoop.edges.addAll(newLoop2);
			// The new face takes this face's plane and groups, and shares its cached interpolation
			// info when there is one.
			newFace = addFaceToRegion(face.plane, Collections.singletonList(newFaceLoop), true, face.groups);
			if (face.isInterpInfoCached()) newFace.setInterpInfo(face.getInterpInfo());
			FaceLoop[] loops = face.edgeLoops.toArray(new FaceLoop[face.edgeLoops.size()]);
			List<FaceLoop> moveLoops = new ArrayList<>(loops.length);
			// Each other loop moves to the new face when its representative vertex tests inside
			// the new face.
			for (FaceLoop loop : loops) {
				if (loop == origReplLoop) continue;
				Vertex loopVert = findVertex(loop);
				if (loopVert == null) continue;
				if (testPointOnFace(newFace, loopVert.loc).inside) moveLoops.add(loop);
			}
			if (!moveLoops.isEmpty()) {
				for (FaceLoop moveLoop : moveLoops) {
					face.edgeLoops.remove(moveLoop);
					newFace.edgeLoops.add(moveLoop);
					moveLoop.addFace(newFace);
				}
			}
			face.buildConnections();
			// An internal edge that now touches both faces is internal to neither; one that
			// touches only the new face moves to it.
			for (Edge iedge : new ArrayList<>(face.getInternalEdges())) {
				boolean f1 = iedge.faces.contains(face);
				boolean f2 = iedge.faces.contains(newFace);
				if (f1 && f2) face.removeInternalEdge(iedge);
				else if (f2) {
					face.removeInternalEdge(iedge);
					newFace.addInternalEdge(iedge);
				}
			}
			// Only a split of the outer loop changes this face's extent, so only then are its
			// bounds and index entry refreshed.
			if (outer) {
				face.invalidateBounds();
				updateFaceSearch(face, SEARCHACTION_UPDATE);
			}
			// New-face attributes come from the old face's; a vertex no longer adjacent to the old
			// face has its old entry removed instead of kept.
			if (d_attribInterp != null) {
				for (FaceLoop loop : newFace.edgeLoops) {
					for (Vertex v : loop) {
						Object prevAttrib;
						if (!v.isAdjacent(face)) prevAttrib = v.removeFaceAttrib(face);
						else prevAttrib = v.getFaceAttrib(face);
						if (prevAttrib != null) v.setFaceAttrib(newFace, prevAttrib);
					}
				}
			}
			validateVertLoops();
			if (!face.isValid(this)) LOGGER.log(Level.WARNING, "2 Invalid face orient");
			if (!newFace.isValid(this)) LOGGER.log(Level.WARNING, "3 Invalid face orient");
		}
		return newFace;
	}

	/**
	 * Returns the isolated vertex, or the start of the first use; an empty loop is logged and
	 * gives null.
	 */
	private static Vertex findVertex(FaceLoop loop) {
		if (loop.vert != null) return loop.vert;
		assert !loop.edges.isEmpty();
		if (loop.edges.isEmpty()) {
			LOGGER.log(Level.WARNING, "[Model.findVertex] Found empty loop.");
			return null;
		}
		return loop.edges.get(0).v1();
	}

	/**
	 * Merges the two faces on either side of an edge. The edge is cut out of both boundary loops,
	 * the remaining uses are joined into one loop on face1, face2's other loops and groups move to
	 * face1, and face2 and the edge are deleted. Returns false unless exactly two faces share the
	 * edge, neither marks it internal, and both contain it.
	 */
	public boolean removeEdgeFromFaces(Edge sharedEdge) {
		if (sharedEdge.faces.size() != 2) return false;
		Face face1 = sharedEdge.faces.get(0);
		Face face2 = sharedEdge.faces.get(1);
		if (face1.isInternalEdge(sharedEdge) || face2.isInternalEdge(sharedEdge)) {
			LOGGER.log(Level.WARNING, "Found an edge shared between two faces that is marked as internal."
					+ " Edge endpoints: " + sharedEdge.v1 + " and " + sharedEdge.v2);
			return false;
		}
		FaceEdgeInsert del1 = findFaceEdgeDeletion(face1, sharedEdge);
		if (del1 == null) return false;
		FaceEdgeInsert del2 = findFaceEdgeDeletion(face2, sharedEdge);
		if (del2 == null) return false;
		assert !face1.isInternalEdge(sharedEdge) && !face2.isInternalEdge(sharedEdge);
		face1.clearConnections();
		face2.clearConnections();
		// Arranges for face2 to be the face whose outer loop holds the edge, so its remaining
		// loops are all holes that can be moved wholesale; face1 may hold the edge in a hole.
		if (face2.outerLoop() != del2.loop) {
			assert face1.outerLoop() == del1.loop;
			FaceEdgeInsert temp = del2;
			del2 = del1;
			del1 = temp;
			Face tempf = face1;
			face1 = face2;
			face2 = tempf;
		}
		boolean outer1 = face1.outerLoop() == del1.loop;
		boolean outer2 = face2.outerLoop() == del2.loop;
		assert outer2;
		ListIterator<EdgeUse> euit1 = del1.loop.edges.listIterator(del1.edgeIx);
		EdgeUse eu1 = euit1.next();
		if (!euit1.hasNext()) euit1 = del1.loop.edges.listIterator();
		ListIterator<EdgeUse> euit2 = del2.loop.edges.listIterator(del2.edgeIx);
		EdgeUse eu2 = euit2.next();
		List<EdgeUse> newLoop = new ArrayList<>(del1.loop.edges.size() + del2.loop.edges.size() - 2);
		// Opposite orientations mean face2's loop can be walked forward from after the edge back
		// round to it. Equal orientations mean it runs the same way as face1's, so it is walked
		// backwards with each use reversed to keep one consistent direction.
		if (eu1.orient != eu2.orient) {
			if (!euit2.hasNext()) euit2 = del2.loop.edges.listIterator();
			while (euit2.nextIndex() != del2.edgeIx) {
				newLoop.add(euit2.next());
				if (!euit2.hasNext()) euit2 = del2.loop.edges.listIterator();
			}
		} else {
			euit2.previous();
			if (!euit2.hasPrevious()) euit2 = del2.loop.edges.listIterator(del2.loop.edges.size());
			while (euit2.previousIndex() != del2.edgeIx) {
				newLoop.add(euit2.previous().reverse());
				if (!euit2.hasPrevious()) euit2 = del2.loop.edges.listIterator(del2.loop.edges.size());
			}
		}
		// Then face1's own uses, from after the edge round to just before it.
		while (euit1.nextIndex() != del1.edgeIx) {
			newLoop.add(euit1.next());
			if (!euit1.hasNext()) euit1 = del1.loop.edges.listIterator();
		}
		FaceLoop newFaceLoop = new FaceLoop();
		newFaceLoop.edges.addAll(newLoop);
		if (outer1) {
			face1.edgeLoops.set(0, newFaceLoop);
		} else {
			face1.edgeLoops.remove(del1.loop);
			face1.edgeLoops.add(newFaceLoop);
		}
		// Loops after index 0 of face2 are its holes.
		for (int m = 1; m < face2.edgeLoops.size(); m++) {
			face1.edgeLoops.add(face2.edgeLoops.get(m));
		}
		face1.addGroups(face2.groups);
		// A vertex with no attribute for the merged face takes the one it had for face2.
		if (d_attribInterp != null) {
			for (FaceLoop loop : face1.edgeLoops) {
				for (Vertex v : loop) {
					if (v.getFaceAttrib(face1) == null) {
						Object attrib = v.getFaceAttrib(face2);
						if (attrib != null) v.setFaceAttrib(face1, attrib);
					}
				}
			}
		}
		deleteFace(face2, false, false);
		// Cleared so that deleteEdge's no-face assertion holds.
		sharedEdge.faces.clear();
		deleteEdge(sharedEdge, false);
		face1.recalcInternalEdges();
		face1.buildConnections();
		face1.invalidateBounds();
		updateFaceSearch(face1, SEARCHACTION_UPDATE);
		if (d_attribInterp != null) {
			face1.markInterpInfoDirty();
		}
		if (!face1.isValid(this)) LOGGER.log(Level.WARNING, "0x1193f invalid face");
		validateVertLoops();
		return true;
	}

	/**
	 * Removes an internal edge, one used twice in the same loop of its only face, splitting that
	 * loop into the pieces the two uses separated. Returns false if the edge is not found twice in
	 * the first loop that uses it.
	 */
	public boolean removeEdgeFromFace(Edge edge) {
		assert edge.faces.size() == 1;
		Face face = edge.faces.get(0);
		FaceLoop loop = null;
		int ix1 = -1;
		int ix2 = -1;
		l1: for (FaceLoop floop : face.edgeLoops) {
			for (int m = 0; m < floop.edges.size(); m++) {
				if (floop.edges.get(m).edge == edge) {
					loop = floop;
					if (ix1 == -1) {
						ix1 = m;
					} else {
						ix2 = m;
						break l1;
					}
				}
			}
			// only the first loop that uses the edge is searched
			if (loop != null) break;
		}
		if (loop == null || ix1 == -1 || ix2 == -1) return false;
		assert face.isInternalEdge(edge);
		face.clearConnections();
		EdgeUse eu1 = loop.edges.get(ix1);
		// v2Shared means the use at ix2 directly follows ix1, so the loop turns back at eu1's end,
		// a dead end that becomes a vertex loop; v1Shared is the same at eu1's start. Both hold
		// when the loop is only the edge there and back, leaving two vertex loops.
		boolean v1Shared = (ix2 + 1) % loop.edges.size() == ix1;
		boolean v2Shared = (ix1 + 1) % loop.edges.size() == ix2;
		FaceLoop loop1 = new FaceLoop();
		FaceLoop loop2 = new FaceLoop();
		if (v1Shared && v2Shared) {
			loop1.vert = eu1.v1();
			loop2.vert = eu1.v2();
			assert loop != face.outerLoop();
			face.edgeLoops.remove(loop);
			face.edgeLoops.add(loop1);
			face.edgeLoops.add(loop2);
		} else if (!v1Shared && !v2Shared) {
			// Neither end is a dead end: the uses strictly between the two edge uses form one loop
			// and the rest form the other.
			for (int m = (ix1 + 1) % loop.edges.size(); m != ix2; m = (m + 1) % loop.edges.size()) {
				loop1.edges.add(loop.edges.get(m));
			}
			for (int m = (ix2 + 1) % loop.edges.size(); m != ix1; m = (m + 1) % loop.edges.size()) {
				loop2.edges.add(loop.edges.get(m));
			}
			if (loop == face.outerLoop()) {
				boolean loop1Outer = false;
				// When splitting the outer loop, the piece that passes isOpen and is
				// counter-clockwise in the face plane becomes the new outer loop and the other
				// becomes a hole.
				loop1Outer = loop1.isOpen() && NmtUtil.getFaceOrient(loop1.edges, face.plane) == Face.ORIENT_CCW;
				if (loop1Outer) {
					face.edgeLoops.set(0, loop1);
					face.edgeLoops.add(loop2);
				} else {
					face.edgeLoops.set(0, loop2);
					face.edgeLoops.add(loop1);
				}
			} else {
				face.edgeLoops.remove(loop);
				face.edgeLoops.add(loop1);
				face.edgeLoops.add(loop2);
			}
		} else {
			// Exactly one end is a dead end: it becomes a vertex loop, and the uses between the
			// two edge uses on the far side form the remaining loop.
			int i1, i2;
			if (v1Shared) {
				loop1.vert = eu1.v1();
				i1 = ix1;
				i2 = ix2;
			} else {
				loop1.vert = eu1.v2();
				i1 = ix2;
				i2 = ix1;
			}
			for (int m = (i1 + 1) % loop.edges.size(); m != i2; m = (m + 1) % loop.edges.size()) {
				loop2.edges.add(loop.edges.get(m));
			}
			if (loop == face.outerLoop()) {
				face.edgeLoops.set(0, loop2);
			} else {
				face.edgeLoops.remove(loop);
				face.edgeLoops.add(loop2);
			}
			face.edgeLoops.add(loop1);
		}
		// Cleared so buildConnections re-adds the face only if the edge still appears in a loop;
		// if it does not, the edge is deleted.
		edge.faces.clear();
		face.buildConnections();
		if (edge.faces.isEmpty()) {
			deleteEdge(edge, false);
			face.removeInternalEdge(edge);
		}
		if (!face.isValid(this)) LOGGER.log(Level.WARNING, "0x923984 invalid face");
		validateVertLoops();
		return true;
	}

	/**
	 * Returns the first loop and index at which the edge is used, or null.
	 */
	private static FaceEdgeInsert findFaceEdgeDeletion(Face face, Edge edge) {
		for (FaceLoop loop : face.edgeLoops) {
			for (int m = 0; m < loop.edges.size(); m++) {
				EdgeUse eu = loop.edges.get(m);
				if (eu.edge == edge) return new FaceEdgeInsert(loop, m);
			}
		}
		return null;
	}

	/**
	 * A position in a face loop: edgeIx is the index a new use is inserted before, and for a
	 * vertex loop it is 0 and the loop itself is replaced.
	 */
	private static class FaceEdgeInsert {
		public FaceLoop loop;
		public int edgeIx;

		public FaceEdgeInsert() {}

		public FaceEdgeInsert(FaceLoop loop, int edgeIx) {
			this.loop = loop;
			this.edgeIx = edgeIx;
		}
	}

	/**
	 * Both ends need a position, otherwise null.
	 */
	private static FaceEdgeInsert[] findInsertPos(Face face, Vertex v1, Vertex v2, IParametric3D curve) {
		FaceEdgeInsert insert1 = findInsertPos(face, v1, curve, true);
		if (insert1 == null) return null;
		FaceEdgeInsert insert2 = findInsertPos(face, v2, curve, false);
		if (insert2 == null) return null;
		return new FaceEdgeInsert[] { insert1, insert2 };
	}

	/**
	 * If vert is an isolated vertex loop of the face, that loop is the position. Otherwise, among
	 * uses ending at vert, picks the one whose reversed end tangent makes the smallest angle from
	 * the new direction, measured from 0 to 2π about the face normal, and inserts right after it.
	 * Returns null if the next use's start tangent comes even sooner, so the new direction is not
	 * inside the wedge of the face at that vertex.
	 */
	private static FaceEdgeInsert findInsertPos(Face face, Vertex vert, IParametric3D curve, boolean curveOrient) {
		FaceEdgeInsert insert = new FaceEdgeInsert();
		for (FaceLoop loop : face.edgeLoops) {
			if (loop.vert == vert) {
				insert.loop = loop;
				insert.edgeIx = 0;
				return insert;
			}
		}
		Vector3d normal = face.plane.getNormal();
		double minAngle = Double.MAX_VALUE;
		Vector3d newDir;
		// At v2 the curve is traversed backwards, so its end tangent is negated to point away from
		// the vertex.
		if (curveOrient) {
			newDir = curve.getTangent(0.0);
		} else {
			newDir = curve.getTangent(1.0);
			newDir.negate();
		}
		for (FaceLoop loop : face.edgeLoops) {
			if (loop.vert != null) continue;
			ListIterator<EdgeUse> it = loop.edges.listIterator();
			while (it.hasNext()) {
				EdgeUse eu = it.next();
				if (eu.v2() == vert) {
					Vector3d edgeDir = eu.curve().getTangent(1.0);
					edgeDir.negate();
					double angle = Util3D.angle0To2PI(newDir, edgeDir, normal);
					if (angle < minAngle) {
						minAngle = angle;
						insert.loop = loop;
						insert.edgeIx = it.nextIndex();
					}
				}
			}
		}
		if (insert.loop == null) return null;
		// An insert index at the end refers to the loop's first use.
		EdgeUse eu2 = insert.edgeIx == insert.loop.edges.size() ? insert.loop.edges.get(0) : insert.loop.edges.get(insert.edgeIx);
		double angle = Util3D.angle0To2PI(newDir, eu2.getTangent(0.0), normal);
		if (angle < minAngle) return null;
		return insert;
	}

	/**
	 * Creates the edge, groups it, links it to its vertices and indexes it.
	 */
	private Edge addEdgeToRegion(IParametric3D curve, Vertex v1, Vertex v2, int... groupid) {
		Edge edge = new Edge(v1, v2, curve);
		addToGroups(edge, groupid);
		edge.buildConnections();
		updateEdgeSearch(edge, SEARCHACTION_ADD);
		return edge;
	}

	private static List<FaceLoop> toLoops(EdgeUse... edges) {
		return toLoops(Arrays.asList(edges));
	}

	private static List<FaceLoop> toLoops(List<EdgeUse> edges) {
		return toLoops(edges, Collections.emptyList());
	}

	/**
	 * Splits a sequence of uses into loops wherever a use does not start at the previous use's
	 * end: a→b, b→a, c→d, d→c gives two loops. Each single vertex becomes a vertex loop. The edge
	 * list must not be empty.
	 */
	private static List<FaceLoop> toLoops(List<EdgeUse> edges, List<Vertex> singleVerts) {
		List<FaceLoop> loops = new ArrayList<>();
		assert !edges.isEmpty();
		FaceLoop currLoop = new FaceLoop();
		EdgeUse prevEdge = edges.get(0);
		currLoop.edges.add(prevEdge);
		for (int m = 1; m < edges.size(); m++) {
			EdgeUse currEdge = edges.get(m);
			if (currEdge.v1() != prevEdge.v2()) {
				loops.add(currLoop);
				currLoop = new FaceLoop();
			}
			currLoop.edges.add(currEdge);
			prevEdge = currEdge;
		}
		loops.add(currLoop);
		for (Vertex vert : singleVerts) {
			FaceLoop loop = new FaceLoop();
			assert vert != null;
			loop.vert = vert;
			loops.add(loop);
		}
		return loops;
	}

	private Face addFaceToRegion(Plane3d plane, List<FaceLoop> loops, int... groupid) {
		return addFaceToRegion(plane, loops, true, groupid);
	}

	/**
	 * Builds the face from the loops, logs it if it fails isValid, then groups, links and indexes
	 * it.
	 */
	private Face addFaceToRegion(Plane3d plane, List<FaceLoop> loops, boolean recalcInternalEdges, int... groupid) {
		assert !loops.isEmpty();
		Face face = new Face(plane, loops, recalcInternalEdges);
		if (!face.isValid(this)) LOGGER.log(Level.WARNING, "0x234f invalid face");
		addToGroups(face, groupid);
		face.buildConnections();
		updateFaceSearch(face, SEARCHACTION_ADD);
		return face;
	}

	public void updateVertexSearch(Vertex vert, int updateAction) {
		updateSearch(d_vertSearch, vert, updateAction);
	}

	public void updateEdgeSearch(Edge edge, int updateAction) {
		updateSearch(d_edgeSearch, edge, updateAction);
	}

	public void updateFaceSearch(Face face, int updateAction) {
		updateSearch(d_faceSearch, face, updateAction);
	}

	/**
	 * Applies the action code to the given index; unknown codes are ignored.
	 */
	private <T extends AModelObj> void updateSearch(GeomSearcher<T> searcher, T obj, int updateAction) {
		switch (updateAction) {
		case SEARCHACTION_ADD:
			searcher.add(obj);
			break;
		case SEARCHACTION_UPDATE:
			searcher.update(obj);
			break;
		case SEARCHACTION_REMOVE:
			searcher.remove(obj);
			break;
		}
	}

	public List<Vertex> findVerts(AABox searchBox) {
		return find(d_vertSearch, searchBox);
	}

	public List<Vertex> findVerts(ITest<AABox> test) {
		return find(d_vertSearch, test);
	}

	public List<Edge> findEdges(AABox searchBox) {
		return find(d_edgeSearch, searchBox);
	}

	public List<Edge> findEdge(ITest<AABox> test) {
		return find(d_edgeSearch, test);
	}

	public List<Face> findFaces(AABox searchBox) {
		return find(d_faceSearch, searchBox);
	}

	public List<Face> findFaces(ITest<AABox> test) {
		return find(d_faceSearch, test);
	}

	/**
	 * Box searches are padded by DIST_TOL.
	 */
	private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, AABox searchBox) {
		return searcher.find(new AABoxTest(searchBox, DIST_TOL));
	}

	private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, ITest<AABox> test) {
		return searcher.find(test);
	}

	public Face findFace(Point3d loc) {
		Pair<Face, FaceClassify> result = findFace(loc, NmtUtil.acceptPointsOnFace());
		return result == null ? null : result.v1;
	}

	/**
	 * Among faces whose boxes contain loc and whose plane passes within DIST_TOL of it, returns
	 * the nearest one whose classification passes the filter, together with that classification;
	 * at equal distance the first found is kept. Null if none qualifies.
	 */
	public Pair<Face, FaceClassify> findFace(Point3d loc, Predicate<FaceClassify> relationshipFilter) {
		Face closestFace = null;
		FaceClassify closestFC = null;
		double closestDist = Double.MAX_VALUE;
		for (Face face : findFaces(new AABox(loc, loc))) {
			Point3d p = face.plane.projectOntoPlane(loc);
			if (!compare(p, loc)) continue;
			double dist = p.distanceSquared(loc);
			if (dist >= closestDist) continue;
			FaceClassify relationship = testPointOnFace(face, p);
			if (!relationshipFilter.test(relationship)) continue;
			closestFace = face;
			closestDist = dist;
			closestFC = relationship;
		}
		return closestFace == null ? null : new Pair<>(closestFace, closestFC);
	}

	/**
	 * Reports every qualifying face with its classification instead of only the nearest.
	 */
	public void findFaces(Point3d loc, Predicate<FaceClassify> relationshipFilter, BiConsumer<Face, FaceClassify> result) {
		for (Face face : findFaces(new AABox(loc, loc))) {
			Point3d p = face.plane.projectOntoPlane(loc);
			if (!compare(p, loc)) continue;
			FaceClassify relationship = testPointOnFace(face, p);
			if (!relationshipFilter.test(relationship)) continue;
			result.accept(face, relationship);
		}
	}

	/**
	 * Combines model into this one, which holds the result afterwards. An empty model is ignored.
	 * When model has more elements, it absorbs this one and the two then swap groups and indexes,
	 * leaving model with this model's former element collections.
	 */
	public void merge(Model model) {
		if (model.isEmpty()) return;
		int elcount1 = d_mainGroup.verts.size() + d_mainGroup.edges.size() + d_mainGroup.faces.size();
		int elcount2 = model.d_mainGroup.verts.size() + model.d_mainGroup.edges.size() + model.d_mainGroup.faces.size();
		if (elcount2 > elcount1) {
			model.forceMerge(this);
			Object temp = d_edgeSearch;
			d_edgeSearch = model.d_edgeSearch;
			model.d_edgeSearch = (GeomSearcher<Edge>) temp;
			temp = d_faceSearch;
			d_faceSearch = model.d_faceSearch;
			model.d_faceSearch = (GeomSearcher<Face>) temp;
			temp = d_vertSearch;
			d_vertSearch = model.d_vertSearch;
			model.d_vertSearch = (GeomSearcher<Vertex>) temp;
			temp = d_mainGroup;
			d_mainGroup = model.d_mainGroup;
			model.d_mainGroup = (Group) temp;
		} else forceMerge(model);
	}

	/**
	 * Runs the passes in a fixed order, each using mate maps filled by earlier ones: m2 maps start
	 * with every element of model mapped to null, and a pass that finds or creates the counterpart
	 * in this model sets it; m1 maps go from this model's elements to model's. Vertices are
	 * matched to vertices, split onto edges, placed in faces, then copied; edges are matched or
	 * split, inserted into faces, then copied; faces are matched or cut, then copied.
	 */
	public void forceMerge(Model model) {
		if (model.isEmpty()) return;
		Map<Vertex, Vertex> m1Verts = new LinkedIdentityHashMap<>();
		Map<Vertex, Vertex> m2Verts = new LinkedIdentityHashMap<>();
		Map<Edge, Edge> m1Edges = new LinkedIdentityHashMap<>();
		Map<Edge, Edge> m2Edges = new LinkedIdentityHashMap<>();
		Map<Face, Face> m2Faces = new LinkedIdentityHashMap<>();
		for (Vertex vert : model.d_mainGroup.verts) {
			setMate(m2Verts, vert, null);
		}
		for (Edge edge : model.d_mainGroup.edges) {
			setMate(m2Edges, edge, null);
		}
		for (Face face : model.d_mainGroup.faces) {
			setMate(m2Faces, face, null);
		}
		Stack<Edge> edgeStack = new Stack<>();
		Stack<Face> faceStack = new Stack<>();
		vv(this, model, m1Verts, m2Verts);
		ve(this, model, m1Verts, m2Verts, m1Edges, m2Edges);
		vf(this, model, m1Verts, m2Verts, m2Faces);
		vr(this, model, m1Verts, m2Verts);
		ee(this, model, edgeStack, m1Verts, m2Verts, m1Edges, m2Edges);
		ef(this, model, edgeStack, faceStack, m1Verts, m2Verts, m1Edges, m2Edges, m2Faces);
		er(this, model, m2Verts, m2Edges);
		ff(this, model, faceStack, m1Verts, m2Verts, m1Edges, m2Edges, m2Faces);
		fr(this, model, m2Verts, m2Edges, m2Faces);
		validateVertLoops();
	}

	private static <T> void setMate(Map<T, T> map, T v1, T v2) {
		map.put(v1, v2);
	}

	/**
	 * Records a pairing in both directions.
	 */
	private static <T> void setMates(Map<T, T> map1, Map<T, T> map2, T v1, T v2) {
		map1.put(v1, v2);
		map2.put(v2, v1);
	}

	private static <T> T getMate(Map<T, T> map, T v) {
		return map.get(v);
	}

	private void debugFindVert(Point3d p, int debugid) {}

	/**
	 * Pairs each model2 vertex with the nearest model1 vertex within DIST_TOL and merges their
	 * group ids both ways.
	 */
	private static void vv(Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts) {
		for (Vertex vert2 : m2Verts.keySet()) {
			Vertex vert1 = model1.findVertex(vert2.loc);
			if (vert1 != null) {
				setMates(m1Verts, m2Verts, vert1, vert2);
				vert1.addGroups(vert2.groups);
				vert2.addGroups(vert1.groups);
			}
		}
	}

	/**
	 * First, each unpaired model1 vertex near a model2 edge splits that edge at the closest point
	 * within DIST_TOL, creating its mate there; then each still unmated model2 vertex does the
	 * same to model1's edges. The new edge halves are registered as unmatched so the edge passes
	 * consider them.
	 */
	private static void ve(Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges) {
		model1.validateVertLoops();
		Set<Vertex> nearV1s = new LinkedIdentityHashSet<>();
		for (Edge edge2 : m2Edges.keySet()) {
			for (Vertex vert1 : model1.findVerts(edge2.getBounds())) {
				// Collected into a set so a vertex inside several edge boxes is handled once.
				if (m1Verts.get(vert1) == null) nearV1s.add(vert1);
			}
		}
		for (Vertex vert1 : nearV1s) {
			double closestT = 0.0;
			Point3d closestPoint = null;
			Edge closestEdge = null;
			// Starts at DIST_TOL so only edges within tolerance can be chosen.
			double closestDist = DIST_TOL;
			for (Edge edge2 : model2.findEdges(vert1.getBounds())) {
				double nearestT = edge2.curve.getClosestT(vert1.loc);
				Point3d pOnCurve = edge2.curve.get(nearestT);
				double dist = pOnCurve.distance(vert1.loc);
				if (dist <= closestDist) {
					closestDist = dist;
					closestEdge = edge2;
					closestPoint = pOnCurve;
					closestT = nearestT;
				}
			}
			if (closestEdge != null) {
				model2.debugFindVert(closestPoint, 600116);
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert1.groups, closestEdge.groups);
				vert1.groups = mergedGroupIds;
				Vertex newVert = model2.addVertexToRegion(closestPoint, mergedGroupIds);
				Edge newEdge = model2.addVertexToEdge(closestEdge, closestT, newVert);
				setMates(m1Verts, m2Verts, vert1, newVert);
				setMate(m2Edges, newEdge, null);
			}
			model1.validateVertLoops();
		}
		for (Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet()) {
			if (entry.getValue() != null) continue;
			Vertex vert2 = entry.getKey();
			double closestT = 0.0;
			Point3d closestPoint = null;
			Edge closestEdge = null;
			double closestDist = DIST_TOL;
			for (Edge edge1 : model1.findEdges(vert2.getBounds())) {
				double nearestT = edge1.curve.getClosestT(vert2.loc);
				Point3d pOnCurve = edge1.curve.get(nearestT);
				double dist = pOnCurve.distance(vert2.loc);
				if (dist <= closestDist) {
					closestDist = dist;
					closestEdge = edge1;
					closestPoint = pOnCurve;
					closestT = nearestT;
				}
			}
			if (closestEdge != null) {
				model1.debugFindVert(closestPoint, 593789949);
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert2.groups, closestEdge.groups);
				vert2.groups = mergedGroupIds;
				Vertex newVert = model1.addVertexToRegion(closestPoint, mergedGroupIds);
				Edge newEdge = model1.addVertexToEdge(closestEdge, closestT, newVert);
				setMates(m1Verts, m2Verts, newVert, vert2);
				setMate(m1Edges, newEdge, null);
			}
			model1.validateVertLoops();
		}
	}

	/**
	 * Same pattern for faces: an unmated vertex within DIST_TOL of the other model's face plane
	 * whose projection is strictly INSIDE that face becomes a new isolated vertex loop there,
	 * mated to it. Points classified on the face boundary are not placed by this pass.
	 */
	private static void vf(Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts, Map<Face, Face> m2Faces) {
		Map<Vertex, List<Face>> nearV1Faces = new LinkedIdentityHashMap<>();
		for (Face face2 : m2Faces.keySet()) {
			for (Vertex vert1 : model1.findVerts(face2.getBounds())) {
				if (m1Verts.get(vert1) != null) continue;
				List<Face> faces = nearV1Faces.get(vert1);
				if (faces == null) {
					faces = new ArrayList<>(2);
					nearV1Faces.put(vert1, faces);
				}
				faces.add(face2);
			}
		}
		model1.validateVertLoops();
		for (Map.Entry<Vertex, List<Face>> entry : nearV1Faces.entrySet()) {
			Vertex vert1 = entry.getKey();
			List<Face> nearFaces2 = entry.getValue();
			double closestDistSq = Double.MAX_VALUE;
			Point3d closestPointInFace = null;
			Face closestFace = null;
			for (Face face2 : nearFaces2) {
				Point3d pInFace = face2.plane.projectOntoPlane(vert1.loc);
				if (!compare(pInFace, vert1.loc)) continue;
				double distSq = pInFace.distanceSquared(vert1.loc);
				if (distSq >= closestDistSq) continue;
				FaceClassify relationship = model2.testPointOnFace(face2, pInFace);
				if (relationship != FaceClassify.INSIDE) continue;
				closestDistSq = distSq;
				closestPointInFace = pInFace;
				closestFace = face2;
			}
			if (closestFace != null) {
				model2.debugFindVert(closestPointInFace, 153352767);
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert1.groups, closestFace.groups);
				vert1.groups = mergedGroupIds;
				Vertex newVert = model2.addVertexToRegion(closestPointInFace, mergedGroupIds);
				model2.addVertexToFace(closestFace, newVert);
				setMates(m1Verts, m2Verts, vert1, newVert);
			}
			model1.validateVertLoops();
		}
		for (Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet()) {
			if (entry.getValue() != null) continue;
			Vertex vert2 = entry.getKey();
			double closestDistSq = Double.MAX_VALUE;
			Point3d closestPointInFace = null;
			Face closestFace = null;
			for (Face face1 : model1.findFaces(vert2.getBounds())) {
				Point3d pInFace = face1.plane.projectOntoPlane(vert2.loc);
				if (!compare(pInFace, vert2.loc)) continue;
				double distSq = pInFace.distanceSquared(vert2.loc);
				if (distSq >= closestDistSq) continue;
				FaceClassify relationship = model1.testPointOnFace(face1, pInFace);
				if (relationship != FaceClassify.INSIDE) continue;
				closestDistSq = distSq;
				closestPointInFace = pInFace;
				closestFace = face1;
			}
			if (closestFace != null) {
				model1.debugFindVert(closestPointInFace, 35882234);
				int[] mergedGroupIds = NmtUtil.mergeGroupIds(vert2.groups, closestFace.groups);
				Vertex newVert = model1.addVertexToRegion(closestPointInFace, mergedGroupIds);
				vert2.groups = mergedGroupIds;
				model1.addVertexToFace(closestFace, newVert);
				setMates(m1Verts, m2Verts, newVert, vert2);
			}
			model1.validateVertLoops();
		}
	}

	/**
	 * Every model2 vertex still without a mate is copied into model1 with its groups, so later
	 * passes can expect every model2 vertex to have a mate.
	 */
	private static void vr(Model model1, Model model2, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts) {
		for (Map.Entry<Vertex, Vertex> entry : m2Verts.entrySet()) {
			if (entry.getValue() != null) continue;
			Vertex vert2 = entry.getKey();
			model1.debugFindVert(vert2.loc, 215290);
			Vertex newVert = model1.addVertexToRegion(vert2.loc, vert2.groups);
			setMates(m1Verts, m2Verts, newVert, vert2);
		}
		model1.validateVertLoops();
	}

	/**
	 * Pairs edges whose endpoint mates match in either order, merging groups. Otherwise looks for
	 * a nearby model1 edge that shares no endpoint and crosses it away from all four ends, splits
	 * both edges there, and pushes both model2 halves back to be matched again.
	 */
	private static void ee(Model model1, Model model2, Stack<Edge> edgeStack, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges,
													Map<Edge, Edge> m2Edges) {
		for (Map.Entry<Edge, Edge> entry : m2Edges.entrySet()) {
			if (entry.getValue() != null) continue;
			edgeStack.push(entry.getKey());
		}
		while (!edgeStack.isEmpty()) {
			Edge edge2 = edgeStack.pop();
			List<Edge> nearEdges = model1.findEdges(edge2.getBounds());
			boolean equivFound = false;
			for (Edge edge1 : nearEdges) {
				if (!compare(edge1, edge2, m1Verts)) continue;
				edge1.addGroups(edge2.groups);
				edge2.addGroups(edge1.groups);
				setMates(m1Edges, m2Edges, edge1, edge2);
				equivFound = true;
				break;
			}
			if (!equivFound) {
				for (Edge edge1 : nearEdges) {
					Vertex v1Mate = getMate(m2Verts, edge2.v1);
					Vertex v2Mate = getMate(m2Verts, edge2.v2);
					// These rely on vr having mated every model2 vertex.
					assert v1Mate != null;
					assert v2Mate != null;
					if (v1Mate == edge1.v1 || v1Mate == edge1.v2 || v2Mate == edge1.v1 || v2Mate == edge1.v2) continue;
					double[] isect = isect(edge1.curve, edge2.curve);
					if (isect == null || isect.length <= 0) continue;
					Point3d isect1 = edge1.curve.get(isect[0]);
					Point3d isect2 = edge2.curve.get(isect[1]);
					if (compare(isect1, edge1.curve.get(0.0)) || compare(isect1, edge1.curve.get(1.0))
							|| compare(isect2, edge2.curve.get(0.0)) || compare(isect2, edge2.curve.get(1.0))) continue;
					model1.validateVertLoops();
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups, edge2.groups);
					model1.debugFindVert(isect1, 65167);
					Vertex v1 = model1.addVertexToRegion(isect1, mergedGroupIds);
					Edge ne1 = model1.addVertexToEdge(edge1, isect[0], v1);
					model2.debugFindVert(isect2, 63485);
					Vertex v2 = model2.addVertexToRegion(isect2, mergedGroupIds);
					Edge ne2 = model2.addVertexToEdge(edge2, isect[1], v2);
					setMates(m1Verts, m2Verts, v1, v2);
					setMate(m1Edges, ne1, null);
					setMate(m2Edges, ne2, null);
					model1.validateVertLoops();
					// Both halves are revisited, as each may now match a model1 edge or cross
					// another.
					edgeStack.push(edge2);
					edgeStack.push(ne2);
					break;
				}
			}
		}
	}

	/**
	 * True when either end mate is an isolated vertex loop of f, so the edge already meets the
	 * face at that vertex.
	 */
	private static boolean isConnected(Vertex vh, Vertex vt, Face f) {
		return (vh != null && vh.face == f) || (vt != null && vt.face == f);
	}

	/**
	 * First, model1 edges not yet paired are tested against model2 faces: an edge lying in the
	 * face plane with both end mates present is inserted into the face, and a face created by a
	 * split is pushed for another round; an edge crossing the face interior gets a vertex at the
	 * crossing in both models. The second half does the same for model2 edges against model1
	 * faces, pushing new halves back.
	 */
	private static void ef(Model model1, Model model2, Stack<Edge> edgeStack, Stack<Face> faceStack, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts,
													Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces) {
		for (Face face2 : m2Faces.keySet()) {
			faceStack.push(face2);
		}
		while (!faceStack.isEmpty()) {
			Face face2 = faceStack.pop();
			for (Edge edge1 : model1.findEdges(face2.getBounds())) {
				if (m1Edges.get(edge1) != null) continue;
				Vertex vh = getMate(m1Verts, edge1.v1);
				Vertex vt = getMate(m1Verts, edge1.v2);
				if (curveOnSurface(edge1.curve, face2)) {
					if (vh == null || vt == null) continue;
					FaceEdgeInsert[] inserts = findInsertPos(face2, vh, vt, edge1.curve);
					if (inserts == null) continue;
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups, face2.groups);
					edge1.groups = mergedGroupIds;
					Edge newEdge = model2.addEdgeToRegion(edge1.curve, vh, vt, mergedGroupIds);
					Face newFace = model2.addEdgeToFace(face2, newEdge, inserts[0], inserts[1]);
					setMates(m1Edges, m2Edges, edge1, newEdge);
					if (newFace != null) {
						setMate(m2Faces, newFace, null);
						faceStack.push(newFace);
					}
					continue;
				}
				if (isConnected(vh, vt, face2)) continue;
				Pair<Double, FaceClassify>[] isects = model2.isect(edge1.curve, face2, Filters.accept(FaceClassify.INSIDE), 0.0);
				if (isects.length <= 0) continue;
				Point3d cp1 = edge1.curve.get(0.0);
				Point3d cp2 = edge1.curve.get(1.0);
				// A single interior crossing per face is expected here.
				assert isects.length == 1;
				for (Pair<Double, FaceClassify> isect : isects) {
					Point3d isectLoc = edge1.curve.get(isect.v1);
					if (compare(isectLoc, cp1) || compare(isectLoc, cp2)) continue;
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge1.groups, face2.groups);
					model1.debugFindVert(isectLoc, 2751);
					Vertex nv1 = model1.addVertexToRegion(isectLoc, mergedGroupIds);
					Edge ne1 = model1.addVertexToEdge(edge1, isect.v1, nv1);
					model2.debugFindVert(isectLoc, 403279);
					Vertex nv2 = model2.addVertexToRegion(isectLoc, mergedGroupIds);
					model2.addVertexToFace(face2, nv2);
					setMates(m1Verts, m2Verts, nv1, nv2);
					setMate(m1Edges, ne1, null);
				}
			}
		}
		// Second half: model2 edges still unpaired are tested against model1 faces.
		for (Map.Entry<Edge, Edge> entry : m2Edges.entrySet()) {
			if (entry.getValue() != null) continue;
			edgeStack.push(entry.getKey());
		}
		while (!edgeStack.isEmpty()) {
			Edge edge2 = edgeStack.pop();
			for (Face face1 : model1.findFaces(edge2.getBounds())) {
				Vertex vh = getMate(m2Verts, edge2.v1);
				Vertex vt = getMate(m2Verts, edge2.v2);
				if (curveOnSurface(edge2.curve, face1)) {
					if (vh == null || vt == null) {
						LOGGER.log(Level.WARNING, "2 Missing a vertex mate for " + edge2);
						continue;
					}
					FaceEdgeInsert[] inserts = findInsertPos(face1, vh, vt, edge2.curve);
					if (inserts == null) continue;
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(edge2.groups, face1.groups);
					edge2.groups = mergedGroupIds;
					Edge newEdge = model1.addEdgeToRegion(edge2.curve, vh, vt, mergedGroupIds);
					model1.addEdgeToFace(face1, newEdge, inserts[0], inserts[1]);
					setMates(m1Edges, m2Edges, newEdge, edge2);
					// Once inserted into one face, the edge is not checked against other faces in
					// this round.
					break;
				}
				if (isConnected(vh, vt, face1)) continue;
				Pair<Double, FaceClassify>[] isects = model1.isect(edge2.curve, face1, Filters.accept(FaceClassify.INSIDE), 0.0);
				if (isects.length <= 0) continue;
				Point3d cp1 = edge2.curve.get(0.0);
				Point3d cp2 = edge2.curve.get(1.0);
				assert isects.length == 1;
				for (Pair<Double, FaceClassify> isect : isects) {
					Point3d isectLoc = edge2.curve.get(isect.v1);
					if (compare(isectLoc, cp1) || compare(isectLoc, cp2)) continue;
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(face1.groups, edge2.groups);
					model2.debugFindVert(isectLoc, 74655);
					Vertex nv2 = model2.addVertexToRegion(isectLoc, mergedGroupIds);
					Edge ne2 = model2.addVertexToEdge(edge2, isect.v1, nv2);
					model1.debugFindVert(isectLoc, 156815);
					Vertex nv1 = model1.addVertexToRegion(isectLoc, mergedGroupIds);
					model1.addVertexToFace(face1, nv1);
					setMates(m1Verts, m2Verts, nv1, nv2);
					setMate(m2Edges, ne2, null);
					edgeStack.push(ne2);
				}
			}
		}
	}

	/**
	 * Copies each unpaired model2 edge into model1 between its endpoints' mates and records the
	 * copy; an edge whose end has no mate is logged and skipped.
	 */
	private static void er(Model model1, Model model2, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges) {
		for (Map.Entry<Edge, Edge> entry : m2Edges.entrySet()) {
			if (entry.getValue() != null) continue;
			Edge edge2 = entry.getKey();
			Vertex vh = getMate(m2Verts, edge2.v1);
			Vertex vt = getMate(m2Verts, edge2.v2);
			if (vh == null || vt == null) {
				LOGGER.log(Level.WARNING, "3 Missing a vertex mate for " + edge2);
				continue;
			}
			Edge newEdge = model1.addEdgeToRegion(edge2.curve, vh, vt, edge2.groups);
			setMate(m2Edges, edge2, newEdge);
		}
	}

	/**
	 * Pairs faces whose loops match through the mates, merging groups and filling missing
	 * attributes. An unpaired face is cut against nearby model1 faces: vertices shared by both
	 * faces are sorted along the planes' intersection line, and each consecutive pair not yet
	 * joined in either model gets a new edge inserted into both faces. If that split a face, face2
	 * is pushed again to be retested.
	 */
	private static void ff(Model model1, Model model2, Stack<Face> faceStack, Map<Vertex, Vertex> m1Verts, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m1Edges, Map<Edge, Edge> m2Edges,
													Map<Face, Face> m2Faces) {
		for (Map.Entry<Face, Face> entry : m2Faces.entrySet()) {
			if (entry.getValue() != null) continue;
			faceStack.push(entry.getKey());
		}
		while (!faceStack.isEmpty()) {
			Face face2 = faceStack.pop();
			boolean equivFound = false;
			List<Face> nearFaces = model1.findFaces(face2.getBounds());
			if (nearFaces.isEmpty()) continue;
			for (Face face1 : nearFaces) {
				if (!compare(face1, face2, m1Verts, m1Edges)) continue;
				face1.addGroups(face2.groups);
				face2.addGroups(face1.groups);
				setMate(m2Faces, face2, face1);
				if (model1.d_attribInterp != null && model2.d_attribInterp != null) {
					for (FaceLoop loop2 : face2.edgeLoops) {
						for (Vertex vert2 : loop2) {
							Object attr2 = vert2.getFaceAttrib(face2);
							if (attr2 == null) continue;
							Vertex vert1 = getMate(m2Verts, vert2);
							if (vert1.getFaceAttrib(face1) != null) continue;
							vert1.setFaceAttrib(face1, attr2);
						}
					}
				}
				equivFound = true;
				break;
			}
			if (!equivFound) {
				IdentityHashSet<Vertex> f2Verts = new IdentityHashSet<>();
				for (FaceLoop loop2 : face2.edgeLoops) {
					for (Vertex v2 : Vertices.get(loop2)) {
						f2Verts.add(v2);
					}
				}
				for (Face face1 : nearFaces) {
					LineSeg3D isectCurve = isect(face1.plane, face2.plane);
					if (isectCurve == null) continue;
					NavigableMap<Double, Pair<Vertex, Vertex>> segmentList = new TreeMap<>();
					for (int m = 0; m < face1.edgeLoops.size(); m++) {
						FaceLoop loop1 = face1.edgeLoops.get(m);
						for (Vertex v1 : Vertices.get(loop1)) {
							Vertex v2 = m1Verts.get(v1);
							if (v2 != null && f2Verts.contains(v2)) {
								double t = Util3D.tOnLineSeg(isectCurve.p1, isectCurve.p2, v1.loc);
								segmentList.put(t, new Pair<>(v1, v2));
							}
						}
					}
					if (segmentList.size() <= 1) continue;
					int[] mergedGroupIds = NmtUtil.mergeGroupIds(face1.groups, face2.groups);
					Iterator<Map.Entry<Double, Pair<Vertex, Vertex>>> segit = segmentList.entrySet().iterator();
					Map.Entry<Double, Pair<Vertex, Vertex>> prevEntry = segit.next();
					boolean endTest = false;
					while (segit.hasNext()) {
						Map.Entry<Double, Pair<Vertex, Vertex>> currEntry = segit.next();
						Point3d p1 = isectCurve.get(prevEntry.getKey());
						Point3d p2 = isectCurve.get(currEntry.getKey());
						Vertex vh1 = currEntry.getValue().v1;
						Vertex vt1 = prevEntry.getValue().v1;
						Vertex vh2 = currEntry.getValue().v2;
						Vertex vt2 = prevEntry.getValue().v2;
						prevEntry = currEntry;
						// Spans shorter than DIST_TOL are skipped, but the walk moves on from the
						// current entry.
						if (p1.distance(p2) <= DIST_TOL) continue;
						IParametric3D curve1 = new LineSeg3D(vh1.loc, vt1.loc);
						IParametric3D curve2 = new LineSeg3D(vh2.loc, vt2.loc);
						// A chord is added only when neither model already joins that pair of
						// vertices.
						if (!model1.findEdge(curve1, vh1, vt1)) {
							if (!model2.findEdge(curve2, vh2, vt2)) {
								FaceEdgeInsert[] inserts1 = findInsertPos(face1, vh1, vt1, curve1);
								if (inserts1 == null) continue;
								FaceEdgeInsert[] inserts2 = findInsertPos(face2, vh2, vt2, curve2);
								if (inserts2 == null) continue;
								Edge ne1 = model1.addEdgeToRegion(curve1, vh1, vt1, mergedGroupIds);
								Edge ne2 = model2.addEdgeToRegion(curve2, vh2, vt2, mergedGroupIds);
								setMates(m1Edges, m2Edges, ne1, ne2);
								Face nf1 = model1.addEdgeToFace(face1, ne1, inserts1[0], inserts1[1]);
								Face nf2 = model2.addEdgeToFace(face2, ne2, inserts2[0], inserts2[1]);
								if (nf2 != null) {
									setMate(m2Faces, nf2, null);
									faceStack.push(nf2);
								}
								if (nf1 != null || nf2 != null) {
									endTest = true;
									// face2 changed, so its remaining segments and faces are
									// redone by retrying it from the stack.
									faceStack.push(face2);
									break;
								}
							}
						}
					}
					if (endTest) break;
				}
			}
		}
	}

	/**
	 * Rebuilds each unpaired model2 face in model1 from the mates of its vertices and edges.
	 * Missing mates, and vertices already in another face's vertex loop, are logged and left out;
	 * a face left with no loops is skipped.
	 */
	private static void fr(Model model1, Model model2, Map<Vertex, Vertex> m2Verts, Map<Edge, Edge> m2Edges, Map<Face, Face> m2Faces) {
		for (Map.Entry<Face, Face> entry : m2Faces.entrySet()) {
			if (entry.getValue() != null) continue;
			Face face2 = entry.getKey();
			List<FaceLoop> newLoops = new ArrayList<>(face2.edgeLoops.size());
			for (FaceLoop loop : face2.edgeLoops) {
				FaceLoop newLoop = new FaceLoop(loop.edges.size());
				if (loop.vert != null) {
					Vertex v2mate = getMate(m2Verts, loop.vert);
					if (v2mate == null) {
						LOGGER.log(Level.WARNING, "5 Missing a vertex mate for " + loop.vert);
						continue;
					}
					if (v2mate.face != null) {
						LOGGER.log(Level.WARNING, "5a Vertex loop already assigned to another face");
						continue;
					}
					newLoop.vert = v2mate;
				}
				for (EdgeUse eu : loop.edges) {
					Edge e2mate = getMate(m2Edges, eu.edge);
					Vertex v1mate = getMate(m2Verts, eu.v1());
					if (e2mate == null || v1mate == null) LOGGER.log(Level.WARNING, "6 Missing a vertex or edge mate for " + eu.edge + " " + eu.v1());
					else {
						assert e2mate != null && v1mate != null;
						// A use is forward when the mate edge starts at the mate of the use's
						// start vertex.
						boolean pos = e2mate.v1 == v1mate;
						newLoop.edges.add(new EdgeUse(e2mate, pos));
					}
				}
				if (newLoop.vert == null && newLoop.edges.isEmpty()) continue;
				newLoops.add(newLoop);
			}
			if (newLoops.isEmpty()) {
				LOGGER.log(Level.WARNING, "7 Face has no loops");
				continue;
			}
			Face newFace = model1.addFaceToRegion(face2.plane, newLoops, face2.groups);
			setMate(m2Faces, face2, newFace);
			if (model1.d_attribInterp != null && model2.d_attribInterp != null) {
				for (FaceLoop loop2 : face2.edgeLoops) {
					for (Vertex vert2 : loop2) {
						Object attrib = vert2.getFaceAttrib(face2);
						if (attrib == null) continue;
						Vertex vert1 = getMate(m2Verts, vert2);
						assert vert1 != null;
						assert vert1.isAdjacent(newFace);
						if (vert1.isAdjacent(newFace)) vert1.setFaceAttrib(newFace, attrib);
					}
				}
			}
			model1.validateVertLoops();
		}
	}

	/**
	 * Nearest vertex within DIST_TOL of p, or null.
	 */
	private Vertex findVertex(Point3d p) {
		double closestDistSq = DIST_TOL_SQ;
		Vertex closestVert = null;
		AABox bb = new AABox(p);
		for (Vertex vert : findVerts(bb)) {
			double distSq = p.distanceSquared(vert.loc);
			if (distSq <= closestDistSq) {
				closestDistSq = distSq;
				closestVert = vert;
			}
		}
		return closestVert;
	}

	/**
	 * Reports whether v1 and v2 are already joined by any edge; the curve itself is not compared.
	 * Scans the edges of whichever vertex has fewer.
	 */
	private boolean findEdge(IParametric3D curve, Vertex v1, Vertex v2) {
		if (v1.edges.size() > v2.edges.size()) {
			Vertex temp = v1;
			v1 = v2;
			v2 = temp;
		}
		for (int m = 0; m < v1.edges.size(); m++) {
			Edge e1 = v1.edges.get(m);
			Vertex other = e1.v1 == v1 ? e1.v2 : e1.v1;
			if (other == v2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts crossings of the ray from p along dir with each curve's straight chord between its
	 * end points; an odd count is INSIDE. A point within DIST_TOL of any curve is ON_EDGE. A
	 * crossing within tolerance of a chord end makes the count unreliable, so null is returned for
	 * the caller to retry in another direction.
	 */
	private static FaceClassify testPointInLoop(List<IParametric3D> loop, Point3d p, Vector3d dir) {
		int numIsects = 0;
		boolean isectAtVert = false;
		double[] st = new double[2];
		for (IParametric3D curve : loop) {
			double neart = curve.getClosestT(p);
			Point3d nearpt = curve.get(neart);
			if (compare(nearpt, p)) return FaceClassify.ON_EDGE;
			Point3d p1 = curve.get(0.0);
			Point3d p2 = curve.get(1.0);
			// Tolerance in the chord's parameter, DIST_TOL divided by its length: 1E-7 for a chord
			// of length 10.
			double lineTol = DIST_TOL / p1.distance(p2);
			if (Inter3D.copLineLineSeg(p, dir, p1, p2, st, DIST_TOL, lineTol)) {
				// Only crossings ahead of p count.
				if (st[0] > 0.0) {
					if (theUtil.eq0(st[1], lineTol) || theUtil.eq(st[1], 1, lineTol)) isectAtVert = true;
					else numIsects++;
				}
			}
		}
		if (isectAtVert) return null;
		return (numIsects % 2 != 0) ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
	}

	/**
	 * Uniform value in [-1, 1).
	 */
	private static double randomVecComp(Random rand) {
		return rand.nextDouble() * 2 - 1;
	}

	private static Vector3d newRandomVec2D(Random rand) {
		return new Vector3d(randomVecComp(rand), randomVecComp(rand), 0);
	}

	private static Vector3d newRandomVec3D(Random rand) {
		return new Vector3d(randomVecComp(rand), randomVecComp(rand), randomVecComp(rand));
	}

	/**
	 * Tries up to three random in-plane directions from a fixed seed, so results repeat between
	 * calls, then directions towards each curve's midpoint; if every direction hits a chord end,
	 * OUTSIDE is returned with a warning.
	 */
	private static FaceClassify testPointInLoop(List<IParametric3D> loop, Plane3d plane, Point3d projp) {
		Random random = new Random(1);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);
		final int maxTries = 3;
		for (int m = 0; m < maxTries; m++) {
			Vector3d testVec = newRandomVec2D(random);
			lwXform.transform(testVec);
			FaceClassify result = testPointInLoop(loop, projp, testVec);
			if (result != null) return result;
		}
		for (IParametric3D curve : loop) {
			Point3d p2 = curve.get(0.5);
			Vector3d testVec = Util3D.vector(projp, p2);
			if (testVec.length() <= DIST_TOL) continue;
			FaceClassify result = testPointInLoop(loop, projp, testVec);
			if (result != null) return result;
		}
		LOGGER.log(Level.WARNING, String.format("No result found for pointInLoop %s%n", projp.toString()));
		return FaceClassify.OUTSIDE;
	}

	/**
	 * Clips the ray to loopBounds and fetches only edges near that segment from the edge index,
	 * keeping those of this face that are not internal to it, then counts crossings. A ray that
	 * misses the box gives OUTSIDE.
	 */
	private FaceClassify testPointInEdgeLoop(Face face, Point3d p, Vector3d testVec, AABox loopBounds) {
		double[] rayIsects = Inter3D.rayAABoxIsect(p, testVec, loopBounds.getMin(), loopBounds.getMax(), DIST_TOL);
		if (rayIsects != null) {
			Point3d p2 = Util3D.linePoint(p, testVec, rayIsects[1]);
			List<Edge> potEdges = find(d_edgeSearch, new LineSegRTreeTest(p, p2));
			List<IParametric3D> testCurves = new ArrayList<>(potEdges.size());
			for (int m = 0; m < potEdges.size(); m++) {
				Edge potEdge = potEdges.get(m);
				if (potEdge.faces.contains(face)) {
					if (!face.isInternalEdge(potEdge)) {
						testCurves.add(potEdge.curve);
					}
				}
			}
			return testPointInLoop(testCurves, p, testVec);
		}
		return FaceClassify.OUTSIDE;
	}

	/**
	 * Same retry scheme as the curve-list version, using the indexed test.
	 */
	private FaceClassify testPointInEdgeLoop(Face face, Plane3d plane, Point3d projp, AABox loopBounds) {
		Random random = new Random(1);
		Matrix4d lwXform = Util.getLocalToWorldXform(plane);
		final int maxTries = 3;
		for (int m = 0; m < maxTries; m++) {
			Vector3d testVec = newRandomVec2D(random);
			lwXform.transform(testVec);
			FaceClassify result = testPointInEdgeLoop(face, projp, testVec, loopBounds);
			if (result != null) return result;
		}
		for (int m = 0; m < face.edgeLoops.size(); m++) {
			FaceLoop loop = face.edgeLoops.get(m);
			for (int n = 0; n < loop.edges.size(); n++) {
				EdgeUse eu = loop.edges.get(n);
				Point3d p2 = eu.edge.curve.get(0.5);
				Vector3d testVec = Util3D.vector(projp, p2);
				if (testVec.length() <= DIST_TOL)
					continue;
				FaceClassify result = testPointInEdgeLoop(face, projp, testVec, loopBounds);
				if (result != null) return result;
			}
		}
		LOGGER.log(Level.WARNING, String.format("No result found for pointInLoop %s%n", projp.toString()));
		return FaceClassify.OUTSIDE;
	}

	/**
	 * on is true for INSIDE and ON_EDGE; outside is its negation.
	 */
	public static enum FaceClassify {
		OUTSIDE(false, false),
		INSIDE(true, false),
		ON_EDGE(false, true);

		public final boolean on;
		public final boolean outside;
		public final boolean inside;
		public final boolean onEdge;

		private FaceClassify(boolean inside, boolean onEdge) {
			this.on = inside || onEdge;
			this.outside = !on;
			this.inside = inside;
			this.onEdge = onEdge;
		}
	}

	/**
	 * Expects p on the face plane. Faces with more than 30 edge uses use the indexed ray test;
	 * smaller faces test every loop curve, and there an internal edge appears once per use, so its
	 * crossings count twice and leave the parity unchanged.
	 */
	public FaceClassify testPointOnFace(Face face, Point3d p) {
		if (!face.getBounds().contains(p, DIST_TOL)) return FaceClassify.OUTSIDE;
		int ecount = 0;
		for (FaceLoop loop : face.edgeLoops)
			ecount += loop.edges.size();
		FaceClassify result;
		if (ecount > 30) result = testPointInEdgeLoop(face, face.plane, p, face.getBounds());
		else {
			List<IParametric3D> curves = new ArrayList<>(ecount);
			for (int m = 0; m < face.edgeLoops.size(); m++) {
				FaceLoop loop = face.edgeLoops.get(m);
				for (int n = 0; n < loop.edges.size(); n++)
					curves.add(loop.edges.get(n).edge.curve);
			}
			result = testPointInLoop(curves, face.plane, p);
		}
		return result;
	}

	/**
	 * Counts face crossings along testCurve; a crossing at the segment's start means the point
	 * lies on a face and counts as inside.
	 */
	private boolean pointInSolid(Collection<Face> faces, LineSeg3D testCurve) {
		int numIsects = 0;
		for (Face face : faces) {
			Pair<Double, FaceClassify>[] isects = isect(testCurve, face, Filters.acceptAll(FaceClassify.class), DIST_TOL);
			if (isects.length > 0) {
				if (compare(testCurve.get(isects[0].v1), testCurve.get(0.0))) return true;
				numIsects += isects.length;
			}
		}
		return numIsects % 2 != 0;
	}

	/**
	 * The test segment runs from rayp to twice the exit parameter of the model box, at least 1, so
	 * it ends outside the model: an exit at t = 3 gives an end at t = 6.
	 */
	private boolean contains(Point3d rayp, Vector3d raydir) {
		AABox bounds = getBoundingBox();
		if (!bounds.contains(rayp, DIST_TOL)) return false;
		double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir, bounds.getMin(), bounds.getMax(), DIST_TOL);
		if (rayIsects != null) {
			Point3d p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);
			List<Face> potFaces;
			if (compare(rayp, p2)) potFaces = find(d_faceSearch, new AABox(rayp));
			else potFaces = find(d_faceSearch, new LineSegRTreeTest(rayp, p2));
			double p2t = Math.max(1.0, rayIsects[1] * 2);
			return pointInSolid(potFaces, new LineSeg3D(rayp, Util3D.linePoint(rayp, raydir, p2t)));
		}
		return false;
	}

	/**
	 * The fixed seed gives the same ray direction on every call.
	 */
	public boolean contains(Point3d p) {
		Random random = new Random(1);
		Vector3d testVec = newRandomVec3D(random);
		return contains(p, testVec);
	}

	private static boolean pointOnLoop(Point3d testPoint, List<IParametric3D> loop) {
		for (IParametric3D curve : loop) {
			double neart = curve.getClosestT(testPoint);
			Point3d nearpt = curve.get(neart);
			if (compare(nearpt, testPoint)) return true;
		}
		return false;
	}

	/**
	 * With fewer than 10 edge uses every loop curve is tested; otherwise only this face's edges
	 * near the point are fetched from the edge index.
	 */
	public boolean pointOnBoundary(Point3d testPt, Face face) {
		int edgeCount = 0;
		for (FaceLoop loop : face.edgeLoops) {
			edgeCount += loop.edges.size();
		}
		if (edgeCount < 10) {
			for (FaceLoop loop : face.edgeLoops) {
				if (pointOnLoop(testPt, loop.getCurves())) return true;
			}
		} else {
			for (Edge edge : findEdges(new AABox(testPt))) {
				if (!edge.faces.contains(face)) continue;
				double neart = edge.curve.getClosestT(testPt);
				if (compare(edge.curve.get(neart), testPt)) return true;
			}
		}
		return false;
	}

	/**
	 * Intersects the chords between the curves' end points, not the curves themselves; the result
	 * holds a parameter on each chord.
	 */
	public static double[] isect(IParametric3D c1, IParametric3D c2) {
		Point3d pa1 = c1.get(0.0);
		Point3d pb1 = c1.get(1.0);
		Point3d pa2 = c2.get(0.0);
		Point3d pb2 = c2.get(1.0);
		return Inter3D.getLineSegLineSegIntersection(pa1, pb1, pa2, pb2, 0.0, DIST_TOL_SQ);
	}

	/**
	 * Edges match when edge1's endpoint mates are edge2's endpoints in either order; curves are
	 * not compared.
	 */
	private static boolean compare(Edge edge1, Edge edge2, Map<Vertex, Vertex> m1Verts) {
		Vertex e1v1mate = m1Verts.get(edge1.v1);
		Vertex e1v2mate = m1Verts.get(edge1.v2);
		return (e1v1mate == edge2.v1 && e1v2mate == edge2.v2) || (e1v1mate == edge2.v2 && e1v2mate == edge2.v1);
	}

	/**
	 * Crossings of the curve with the face plane within isectTol, kept when the point is on the
	 * face and passes the filter.
	 */
	public Pair<Double, FaceClassify>[] isect(IParametric3D curve, Face face, Predicate<FaceClassify> classifyFilter, double isectTol) {
		double[] isects = curve.getIsects(face.plane, isectTol);
		return classifyIsects(isects, curve::get, face, classifyFilter, isectTol);
	}

	public Pair<Double, FaceClassify>[] isect(Ray3d ray, Face face, Predicate<FaceClassify> classifyFilter, double isectTol) {
		double t = Inter3D.rayPlaneIntersectionT(ray.origin, ray.dir, ray.length, face.plane, isectTol);
		if (Double.isNaN(t)) return new Pair[0];
		else return classifyIsects(new double[] { t }, ray::get, face, classifyFilter, isectTol);
	}

	/**
	 * Null or empty input gives an empty array.
	 */
	public Pair<Double, FaceClassify>[] classifyIsects(double[] isects, DoubleFunction<Point3d> getPoint, Face face, Predicate<FaceClassify> classifyFilter, double isectTol) {
		if (isects != null && isects.length > 0) {
			List<Pair<Double, FaceClassify>> isectsList = new ArrayList<>(isects.length);
			for (double isect : isects) {
				Point3d isectLoc = getPoint.apply(isect);
				FaceClassify fc = testPointOnFace(face, isectLoc);
				if (fc.on && classifyFilter.test(fc)) isectsList.add(new Pair<>(isect, fc));
			}
			return theUtil.toArray(isectsList, Pair.class);
		} else return new Pair[0];
	}

	/**
	 * Same loop count and each loop of face1 matches some loop of face2; a face2 loop may be
	 * matched more than once.
	 */
	private static boolean compare(Face face1, Face face2, Map<Vertex, Vertex> v1Mates, Map<Edge, Edge> e1Mates) {
		if (face1.edgeLoops.size() != face2.edgeLoops.size()) return false;
		for (FaceLoop loop1 : face1.edgeLoops) {
			boolean loopFound = false;
			for (FaceLoop loop2 : face2.edgeLoops) {
				if (compare(loop1, loop2, v1Mates, e1Mates)) {
					loopFound = true;
					break;
				}
			}
			if (!loopFound) return false;
		}
		return true;
	}

	/**
	 * Vertex loops match by vertex mate; edge loops need the same size and every edge's mate
	 * present in the other loop, ignoring order and direction.
	 */
	private static boolean compare(FaceLoop loop1, FaceLoop loop2, Map<Vertex, Vertex> v1Mates, Map<Edge, Edge> e1Mates) {
		if (loop1.vert != null) {
			Vertex v1Mate = v1Mates.get(loop1.vert);
			return v1Mate != null && v1Mate == loop2.vert;
		}
		if (loop1.edges.size() != loop2.edges.size()) return false;
		for (EdgeUse eu1 : loop1.edges) {
			Edge e1Mate = e1Mates.get(eu1.edge);
			if (e1Mate == null) return false;
			boolean euFound = false;
			for (EdgeUse eu2 : loop2.edges) {
				if (eu2.edge == e1Mate) {
					euFound = true;
					break;
				}
			}
			if (!euFound) return false;
		}
		return true;
	}

	public static boolean compare(Point3d p1, Point3d p2) {
		double dist = p1.distance(p2);
		return dist <= DIST_TOL;
	}

	/**
	 * Only the start, middle and end points are checked against the plane.
	 */
	private static boolean curveOnSurface(IParametric3D curve, Face face) {
		double distTol = DIST_TOL;
		return face.plane.distance(curve.get(0.5)) <= distTol &&
				face.plane.distance(curve.get(0.0)) <= distTol &&
				face.plane.distance(curve.get(1.0)) <= distTol;
	}

	/**
	 * A segment from a point on both planes along their common direction; null when no
	 * intersection line is returned.
	 */
	private static LineSeg3D isect(Plane3d plane1, Plane3d plane2) {
		Tuple3d[] isect = Inter3D.planePlaneIsect(plane1, plane2, 0.0);
		if (isect == null) return null;
		return new LineSeg3D((Point3d) isect[0], Util3D.add((Point3d) isect[0], isect[1]));
	}

	/**
	 * The in-place path is used when the transform chain contains no scaling step; otherwise the
	 * model is rebuilt through matrix.
	 */
	public void transform(ITransform xform, Matrix4d matrix) {
		if (getCanUseUnsafeXform(xform)) transformUnsafe(xform);
		else transformSafe(matrix);
	}

	public static boolean getCanUseUnsafeXform(ITransform xform) {
		ITransform scalingXform = TransformUtil.findTransformLastToFirst(xform, TransformUtil.SCALING_FILTER);
		return (scalingXform == null);
	}

	/**
	 * Moves vertices and curves in place, recomputes face planes and refreshes every index entry;
	 * topology is unchanged.
	 */
	private void transformUnsafe(ITransform transform) {
		Matrix4d xform = transform.toMatrix(false);
		ITransform.ITransformer xformer = transform.getTransformer();
		for (Vertex vert : d_mainGroup.verts) {
			vert.loc = Util3D.xform(xform, vert.loc);
			if (d_attribInterp != null) vert.transformAttribs(d_attribInterp, xformer);
			updateVertexSearch(vert, SEARCHACTION_UPDATE);
		}
		for (Edge edge : d_mainGroup.edges) {
			edge.curve = edge.curve.transform(xform);
			updateEdgeSearch(edge, SEARCHACTION_UPDATE);
		}
		for (Face face : d_mainGroup.faces) {
			face.calcPlane();
			face.invalidateBounds();
			updateFaceSearch(face, SEARCHACTION_UPDATE);
		}
	}

	/**
	 * Builds a new model by re-adding transformed vertices, edges and face boundaries, so geometry
	 * is re-merged and faces are reclassified, then adopts its group and indexes. Vertex loops are
	 * not part of the boundaries passed to addFace.
	 */
	private void transformSafe(Matrix4d xform) {
		Model newModel = new Model();
		for (Vertex vert : d_mainGroup.verts) {
			Point3d loc = Util3D.xform(xform, vert.loc);
			newModel.addVertexToRegion(loc, vert.groups);
		}
		for (Edge edge : d_mainGroup.edges) {
			IParametric3D curve = edge.curve.transform(xform);
			newModel.addEdge(curve, edge.groups);
		}
		List<IParametric3D> boundary = new ArrayList<>();
		// closedEdges keeps an edge used twice in a face from adding its curve twice.
		Set<Edge> closedEdges = new IdentityHashSet<>();
		for (Face face : d_mainGroup.faces) {
			boundary.clear();
			closedEdges.clear();
			for (FaceLoop loop : face.edgeLoops) {
				if (loop.vert != null) continue;
				else {
					for (EdgeUse eu : loop.edges) {
						if (closedEdges.add(eu.edge)) boundary.add(eu.edge.curve.transform(xform));
					}
				}
			}
			newModel.addFace(face.plane.transformBy(xform), boundary, face.groups);
		}
		steal(newModel);
	}

	/**
	 * Takes over the other model's group and indexes; that model then shares them.
	 */
	private void steal(Model model) {
		d_edgeSearch = model.d_edgeSearch;
		d_faceSearch = model.d_faceSearch;
		d_mainGroup = model.d_mainGroup;
		d_vertSearch = model.d_vertSearch;
	}

	/**
	 * Makes elements with equal group id arrays share one array instance across all three kinds.
	 */
	public void optimize() {
		Map<IntArrHash, int[]> ids = new HashMap<>();
		optimize(d_mainGroup.verts, ids);
		optimize(d_mainGroup.edges, ids);
		optimize(d_mainGroup.faces, ids);
	}

	private static void optimize(Collection<? extends AModelObj> objs, Map<IntArrHash, int[]> map) {
		for (AModelObj obj : objs) {
			IntArrHash hash = new IntArrHash(obj.groups);
			int[] existing = map.get(hash);
			if (existing == null) map.put(hash, obj.groups);
			else obj.groups = existing;
		}
	}

	/**
	 * Map key over an int array: the hash is the sum of the values, so equal arrays hash alike,
	 * and equality defers to NmtUtil.equal.
	 */
	private static class IntArrHash {
		public final int[] vals;

		public IntArrHash(int[] vals) {
			this.vals = vals;
		}

		@Override
		public int hashCode() {
			int hash = 0;
			for (int val : vals) {
				hash += val;
			}
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof IntArrHash && NmtUtil.equal(((IntArrHash) obj).vals, vals));
		}
	}

	/**
	 * Yields the single vertex of a vertex loop, or the start vertex of each use of an edge loop
	 * in order.
	 */
	public static class LoopVertexIterator implements Iterator<Vertex> {

		private final FaceLoop d_loop;
		private int d_index;

		public LoopVertexIterator(FaceLoop loop) {
			d_loop = loop;
			d_index = 0;
		}

		@Override
		public boolean hasNext() {
			return d_loop.vert != null ? d_index == 0 : d_index < d_loop.edges.size();
		}

		@Override
		public Vertex next() {
			Vertex vert = d_loop.vert != null ? d_loop.vert : d_loop.edges.get(d_index).v1();
			d_index++;
			return vert;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Wraps LoopVertexIterator as an Iterable so a loop's vertices can be used in a for-each
	 * statement.
	 */
	public static class Vertices {
		public static Iterable<Vertex> get(FaceLoop loop) {
			return new Iterable<Vertex>() {
				@Override
				public Iterator<Vertex> iterator() {
					return new LoopVertexIterator(loop);
				}
			};
		}
	}

}

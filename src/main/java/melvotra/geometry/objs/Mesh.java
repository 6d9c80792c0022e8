package melvotra.geometry.objs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CachedValue;
import melvotra.util.Pair;
import melvotra.util.SoftCachedValue;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

public class Mesh implements IGeom, IManipulatable {
  static final long serialVersionUID = 1L;

  private static final int MAX_RTREE_GROUP_SIZE = 100;

  // primitives

  /** points (1 vert each) */
  public static final byte PT_POINTS = 0;

  /** line segments (2 verts each) */
  public static final byte PT_LINESEGS = 1;

  /** triangles (3 verts each) */
  public static final byte PT_TRIANGLES = 2;

  /** quads (4 verts each) */
  public static final byte PT_QUADS = 3;

  // flags

  /** render smooth normals */
  public static final int FLAG_SMOOTHNORMALS = 1 << 1;

  /** closed solid (not a shell) */
  public static final int FLAG_SOLID = 1 << 2;

  // immutably fixed during construction

  /** primitive type */
  public final byte primtype;

  /** mesh vertices */
  public final Point3d[] vertices;

  /** index of vertices; each consecutive grouping of vertices forms a primitive */
  public final int[] indices;

  /** mesh flags */
  public final int flags;

  // transient derived data

  /** manifold flag */
  private transient CachedValue<Boolean> d_manifold = new CachedValue<>();

  /** AABB tree used to speed up searches */
  private transient SoftCachedValue<RTree<int[]>> d_searchTree = new SoftCachedValue<>();

  /**
   * Construct mesh.
   * @param vertices mesh vertices
   * @param indices index of vertices; each consecutive grouping of vertices forms a primitive
   * @param primType primitive type (triangles, quads, linesegs, etc.)
   */
  public Mesh(Point3d[] vertices, int[] indices, byte primType) {
    this(vertices, indices, primType, 0);
  }

  /**
   * Construct mesh.
   * @param vertices mesh vertices
   * @param indices index of vertices; each consecutive grouping of vertices forms a primitive
   * @param primType primitive type (triangles, quads, linesegs, etc.)
   * @param flags flags
   */
  public Mesh(Point3d[] vertices, int[] indices, byte primType, int flags) {
    // Each primitive must be complete; for quads, indices.length must be a multiple of 4.
    assert indices.length % getNumVertsPerElement(primType) == 0;
    // The arrays are kept as given, not copied. Meshes derived from this one share them, so they
    // must not be changed after construction.
    this.vertices = vertices;
    this.indices = indices;
    this.flags = flags;
    this.primtype = primType;
  }

  /**
   * Read Object (deserialization).
   * NOTE: lazy derived properties are not loaded, just marked as dirty.
   * @param is object input stream
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private void readObject(java.io.ObjectInputStream is) throws ClassNotFoundException, IOException {
    is.defaultReadObject();
    // clean derived properties
    d_searchTree = new SoftCachedValue<>();
    d_manifold = new CachedValue<>();
  }
  
  /**
   * Returns a search over primitive numbers that yields candidates only. The small-mesh path marks
   * every primitive INTERSECTS whatever the test. The tree path reports one containment per batch
   * for each primitive in it. Exact tests therefore stay with the caller.
   */
  private BiConsumer<ITest<AABox>, IResult<? super Integer>> getSearcher() {
    // 7: all primitive types
    if (getNumPrims(7) < 300) {
      // small meshes: linear search that marks every primitive as intersecting
      return (test, result) -> {
        int nVertsPerPrim = getNumVertsPerPrim();
        int nPrims = indices.length / nVertsPerPrim;
        for (int primNum = 0; primNum < nPrims; ++primNum) {
          result.mark(primNum, Containment.INTERSECTS);
        }
      };
    } else {
      // create search tree

      RTree<int[]> searchTree = d_searchTree.get(() -> {
        RTree<int[]> result = new RTree<>();
        int nVertsPerPrim = getNumVertsPerPrim();
        int offset = 0;
        int added = 0;
        AABox bounds = new AABox();
        // primitives are grouped into batches of at most MAX_RTREE_GROUP_SIZE, each batch
        // being a single tree entry holding its primitive range
        for (int base = 0; base < indices.length; base += nVertsPerPrim) {
          for (int k = 0; k < nVertsPerPrim; ++k) {
            Point3d p = vertices[indices[base + k]];
            bounds.addPoint(p.x, p.y, p.z);
          }
          // add the batch once it is full
          if (++added == MAX_RTREE_GROUP_SIZE) {
            // bounds is reset and reused for the next batch, so the stored box must be a copy.
            // Each entry holds a half-open range of primitive numbers; 250 primitives give
            // [0,100), [100,200) and [200,250).
            result.insert(new AABox(bounds), new int[] { offset, offset + added });
            offset += added;
            added = 0;
            bounds.reset();
          }
        }
        // add any leftover polygons
        if (added > 0) {
          // bounds is not reused after this, so it can be inserted directly.
          result.insert(bounds, new int[] { offset, offset + added });
        }
        return result;
      });
      return (test, result) -> {
        searchTree.find(test, (prims, ctmt) -> {
          for (int primNum = prims[0]; primNum < prims[1]; ++primNum) {
            result.mark(primNum, ctmt);
          }
        });
      };
    }
  }

  @Override
  public IGeom optimize(IPointOptimizer pool) {
    int numPrims = getNumPrims(7);
    if (numPrims == 1) {
      // optimize single polygon or linesegment
      return getPrimitive(0).optimize(pool);
    }
    else if (pool instanceof NullOptimizer) {
      // no opti, get out early
      return this;
    }
    else {
      // regenerate replace vertices
      boolean changed = false;
      Point3d[] npoints = new Point3d[vertices.length];
      for (int i = 0;i<vertices.length;++i) {
        npoints[i] = pool.getExisting(vertices[i]);
        // Reference comparison: a vertex counts as changed only when the pool returned a different
        // object.
        changed |= npoints[i] != vertices[i];
      }
      // Indices are shared with the new mesh.
      return changed ? new Mesh(npoints, indices, primtype, flags) : this;
    }
  }

  public Mesh toSolid() {
    // When the flag already matches, the same instance is returned; otherwise the arrays are
    // shared.
    if (testFlag(FLAG_SOLID)) {
      return this;
    }
    else {
      return new Mesh(vertices, indices, primtype, flags | FLAG_SOLID);
    }
  }

  public Mesh toShell() {
    if (!testFlag(FLAG_SOLID)) {
      return this;
    }
    else {
      return new Mesh(vertices, indices, primtype, flags & ~FLAG_SOLID);
    }
  }

  public Mesh generateOutlines() {
    if (!isFaceMesh()) {
      return this;
    } else {
      Set<UnorderedPair<Integer, Integer>> closedEdges = new HashSet<>();
      List<Integer> edgeIxes = new ArrayList<>();
      int vPerPrim = getNumVertsPerPrim();
      int base = 0;
      while (base < indices.length) {
        int end = base + vPerPrim;
        // Starting prev at the last corner makes the first edge the closing one, so each face
        // yields all its edges.
        int prev = indices[base + vPerPrim - 1];
        for (; base < end; ++base) {
          int curr = indices[base];
          // Edges are keyed by vertex index without direction, so an edge shared by two faces is
          // emitted once. Two triangles sharing an edge give 5 segments, which is 10 indices.
          // Corners at equal positions but different indices are not merged.
          if (closedEdges.add(new UnorderedPair<>(prev, curr))) {
            edgeIxes.add(prev);
            edgeIxes.add(curr);
          }
          prev = curr;
        }
      }
      // The outline mesh is built without flags.
      return new Mesh(vertices, theUtil.toIntArray(edgeIxes), PT_LINESEGS);
    }
  }

  public boolean testFlag(int flag) {
    // True only when every bit of flag is set, so a flag of 0 always passes.
    return (flags & flag) == flag;
  }

  public int getNumVertsPerPrim() {
    return getNumVertsPerElement(primtype);
  }
  
  @Override
  public AABox getBoundingBox(AABox aabb) {
    aabb.add(vertices);
    return aabb;
  }

  @Override
  public boolean getBakeTransform() {
    // bake only single-primitive meshes
    return getNumPrims(7) == 1;
  }
  
  @Override
  public IDOF getDOF() {
    return IDOF.FREE;
  }

  @Override
  public IDOF getRetainingDOF() {
    // retained transformation already factored into verts, so no additional can be retained
    return IDOF.FREE;
  }

  @Override
  public Mesh transform(TransformInfo ti, int options) {
    // An identity transform returns the same instance.
    if (ti.isIdentity()) {
      return this;
    } else {
      // New vertex array; indices are shared.
      return new Mesh(GeomUtil.xformVerts(vertices, ti.getMatrix()), indices, primtype, flags);
    }
  }

  @Override
  public boolean isAxisAlignedBlock(TransformInfo parentXform) {
    return false;
  }

  @Override
  public boolean isShell() {
    return !testFlag(FLAG_SOLID);
  }

  @Override
  public synchronized boolean isManifold() {
    // Non-face meshes return false without touching the cache.
    if (!isFaceMesh()) {
      return false;
    }
    // Synchronized so concurrent callers compute and store the result once.
    return d_manifold.get(this::calcIsManifold);
  }

  /**
   * A manifold surface is one that satisfies the following:
   * <ol>
   * <li>All faces are non-degenerate</li>
   * <li>each edge is owned by exactly 2 faces</li>
   * </ol>
   * @return {@code true} if manifold
   */
  private boolean calcIsManifold() {
    // Edges are keyed by vertex coordinates rather than index, so coincident copies of a vertex
    // join up here, unlike in testClosed.
    Map<UnorderedPair<Point3d, Point3d>, Integer> edgeFaceConnections = new HashMap<>();
    int nvpp = getNumVertsPerPrim();
    for (int i = 0; i < indices.length;) {
      // test for degenerate face
      // NOTE: this is an expensive operation because it creates a list of the face's vertices
      final int offset = i;
      List<Point3d> fpoints = theUtil.toList(ix -> vertices[indices[offset + ix]], nvpp);
      // Exact zero test: only faces with an area of precisely zero count as degenerate.
      if (Util3D.simplePolygonArea(fpoints) == 0.0f) {
        return false;
      }
      // count the faces owning each edge
      Point3d prevp = vertices[indices[i + nvpp - 1]];
      for (int k = 0; k < nvpp; ++k) {
        Point3d currp = vertices[indices[i++]];
        UnorderedPair<Point3d, Point3d> edge = new UnorderedPair<>(prevp, currp);
        edgeFaceConnections.merge(edge, 1, Integer::sum);
        prevp = currp;
      }
    }
    // test that each edge is owned by two faces.
    return edgeFaceConnections.isEmpty() ||
        edgeFaceConnections.values().stream().allMatch(count -> count == 2);
  }

  public boolean isFaceMesh() {
    switch (primtype) {
      case PT_TRIANGLES:
      case PT_QUADS:
        return true;

      default:
        return false;
    }
  }

  public static int getNumVertsPerElement(byte type) {
    switch (type) {
      case Mesh.PT_POINTS: return 1;
      case Mesh.PT_LINESEGS: return 2;
      case Mesh.PT_TRIANGLES: return 3;
      case Mesh.PT_QUADS: return 4;
      default: return 0;
    }
  }

  @Override
  public boolean canExplode() {
    return true;
  }

  @Override
  public int getNumPrims(int types) {
    // type bits: 1 polygons, 2 line segments, 4 points
    if ((types & 1) != 0 && (primtype == PT_TRIANGLES || primtype == PT_QUADS)) {
      // Only the bit matching this mesh's own type counts. Types 2 on a triangle mesh gives 0, and
      // 7 always gives the full count.
      return indices.length / getNumVertsPerElement(primtype);
    }
    else if ((types & 2) != 0 && primtype == PT_LINESEGS) {
      return indices.length / 2;
    }
    else if ((types & 4) != 0 && primtype == PT_POINTS) {
      return indices.length;
    }
    else {
      return 0;
    }
  }

  public byte getPrimType() {
    // Returns the getNumPrims mask bit for this type (4 points, 2 segments, 1 faces), not a PT_
    // constant.
    switch (primtype) {
      case PT_POINTS:
        return 4;

      case PT_LINESEGS:
        return 2;

      case PT_TRIANGLES:
      case PT_QUADS:
        return 1;

      default:
        // An unknown type falls back to the points bit.
        assert false;
        return 4;
    }
  }

  @Override
  public Iterator<Byte> iteratePrimTypes(int offset) {
    byte primType = getPrimType();
    // Yields the mask bit once for each primitive after the first offset.
    return theUtil.iterate(primType, getNumPrims(primType) - offset);
  }
  
  /**
   * These converters take a position in indices, not a primitive number; getPrimitive takes the
   * primitive number.
   */
  private Point toPoint(int ix) {
    return new Point(vertices[indices[ix]]);
  }

  private LineSeg toLineSeg(int ix) {
    final Point3d p1 = vertices[indices[ix++]];
    final Point3d p2 = vertices[indices[ix]];
    return new LineSeg(p1, p2);
  }

  private Triangle toTri(int ix) {
    final Point3d p1 = vertices[indices[ix++]];
    final Point3d p2 = vertices[indices[ix++]];
    final Point3d p3 = vertices[indices[ix]];
    return new Triangle(p1, p2, p3);
  }

  private Quad toQuad(int ix) {
    final Point3d p1 = vertices[indices[ix++]];
    final Point3d p2 = vertices[indices[ix++]];
    final Point3d p3 = vertices[indices[ix++]];
    final Point3d p4 = vertices[indices[ix]];
    return new Quad(p1, p2, p3, p4);
  }

  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims) {
    // Unknown types add nothing and return the collection unchanged.
    switch (primtype) {
      case PT_POINTS:
        for(int ix = 0;ix<indices.length;++ix) {
          prims.add(toPoint(ix));
        }
        break;

      case PT_LINESEGS:
        for (int ix = 0; ix < indices.length; ix += 2) {
          prims.add(toLineSeg(ix));
        }
        break;

      case PT_TRIANGLES:
        for (int ix = 0; ix < indices.length; ix += 3) {
          prims.add(toTri(ix));
        }
        break;

      case PT_QUADS:
        for (int ix = 0; ix < indices.length; ix += 4) {
          prims.add(toQuad(ix));
        }
        break;
    }
    return prims;
  }

  /**
   * @return {@code false} if an index doesn't point to a valid vertex
   */
  public boolean isValid() {
    for (int i : indices) {
      if (i >= vertices.length || i < 0) {
        return false;
      }
    }
    return true;
  }

  public enum ClosedTest {
    /** mesh is a closed shell */
    CLOSED,
    /** mesh is not a triangle or quad mesh */
    WRONG_TYPE,
    /** mesh only has one face, so can't then be closed */
    ONE_FACE,
    /** an edge was found with less than two faces adjacent to it */
    EDGE_OPEN
  }

  public boolean isClosed() {
    return testClosed().v1 == ClosedTest.CLOSED;
  }

  public Pair<ClosedTest, Object> testClosed() {
    if (primtype != PT_TRIANGLES && primtype != PT_QUADS) {
      return new Pair<>(ClosedTest.WRONG_TYPE, null);
    }
    int elCount = (primtype == Mesh.PT_TRIANGLES ? 3 : 4);
    // A single face is reported as ONE_FACE before any edges are counted. An empty index array has
    // no edges and ends up CLOSED.
    if (indices.length == elCount) {
      return new Pair<>(ClosedTest.ONE_FACE, null);
    }
    // Insertion order makes the reported open edge the first one met in index order.
    Map<EdgeHash, Integer> edgeCounts = new LinkedHashMap<>();
    for (int base = 0; base < indices.length; base += elCount) {
      for (int k = 0; k < elCount; ++k) {
        int e1 = indices[base + k];
        int e2 = indices[base + (k + 1) % elCount];
        EdgeHash edge = new EdgeHash(e1, e2);
        Integer count = edgeCounts.get(edge);
        if (count == null) {
          count = 1;
        } else {
          count = count + 1;
        }
        edgeCounts.put(edge, count);
      }
    }
    // an edge used by fewer than two faces means the mesh isn't closed
    for (Map.Entry<EdgeHash, Integer> entry : edgeCounts.entrySet()) {
      int adjCount = entry.getValue();
      // Edges shared by more than two faces still pass; only a count of one fails. Counting is by
      // vertex index, so faces meeting at duplicated vertices leave open edges.
      if (adjCount <= 1) {
        Point3d e1 = vertices[entry.getKey().e1];
        Point3d e2 = vertices[entry.getKey().e2];
        return new Pair<>(ClosedTest.EDGE_OPEN, new Point3d[]{ e1, e2 });
      }
    }
    return new Pair<>(ClosedTest.CLOSED, null);
  }

  private static class EdgeHash {
    private final int e1;
    private final int e2;

    public EdgeHash(int e1, int e2) {
      this.e1 = e1;
      this.e2 = e2;
    }

    @Override
    public int hashCode() {
      // The sum is symmetric, so (a, b) and (b, a) hash alike, matching the direction-free equals.
      return e1 + e2;
    }

    @Override
    public boolean equals(Object obj) {
      // edges are equal regardless of direction
      if (!(obj instanceof EdgeHash)) {
        return false;
      }
      EdgeHash eh = (EdgeHash) obj;
      return (obj instanceof EdgeHash && eh.e1 == e1 && eh.e2 == e2) || (eh.e1 == e2 && eh.e2 == e1);
    }
  }
  
  public static Mesh merge(Mesh ...meshes) {
    if (meshes.length == 0) {
      // No input gives an empty point mesh.
      return new Mesh(new Point3d[0], new int[0], PT_POINTS);
    }
    else {
      byte type = meshes[0].primtype;
      // Vertices are pooled by coordinate equality in first-seen order. Two triangles sharing two
      // positions give 4 vertices.
      Map<Point3d, Integer> pmap = new LinkedHashMap<>();
      List<Integer> ixes = new ArrayList<>();
      for (Mesh mesh : meshes) {
        // Every mesh must share the first mesh's type. Flags are not carried over to the result.
        assert mesh.primtype == type;
        int[] vixes = new int[mesh.vertices.length];
        for (int v = 0; v < mesh.vertices.length; ++v) {
          Point3d p = mesh.vertices[v];
          Integer ix = pmap.get(p);
          if (ix == null) {
            ix = pmap.size();
            pmap.put(p, ix);
          }
          vixes[v] = ix;
        }
        for (int ix : mesh.indices) {
          ixes.add(vixes[ix]);
        }
      }
      return new Mesh(pmap.keySet().toArray(new Point3d[pmap.size()]), theUtil.toIntArray(ixes), type);
    }
  }

  /**
   * Get list of primitives contained in this mesh.
   * @return list of primitives
   */
  public List<IPrimitive> getPrimitives() {
    return new PrimList(this);
  }

  /**
   * Random-access list view of a mesh's primitives.
   */
  private static class PrimList extends AbstractList<IPrimitive> {
    public final Mesh mesh;
    public final int primCount;

    public PrimList(Mesh mesh) {
      this.mesh = mesh;
      // The count is fixed at creation, and each get builds a new primitive.
      this.primCount = mesh.getNumPrims(7);
    }

    @Override
    public int size() {
      return primCount;
    }

    @Override
    public IPrimitive get(int index) {
      return mesh.getPrimitive(index);
    }
  }

  /** Consumer of vertices lying within a box. */
  private interface IVertConsumer {
    /**
     * Accept vertex.
     * @param primIx vertex's primitive number (zero based)
     * @param vert vertex
     */
    void accept(int primIx, Point3d vert);
  }

  @Override
  public void pickBox(
      Object source,
      IElemSource<Boolean> visFaceEdges,
      IIsectFilter filter,
      ConvexHull region,
      IBoxCollector isects) throws CancelObjectPicking {
    switch (primtype) {
      case PT_POINTS:
        // vertices
        if (filter.acceptGeomType(source, GeomType.VERTEX)) {
          getAllVerts(region, (primIx, vert) -> {
            if (region.contains(vert, 1e-06)) {
              isects.addNonFace(source, primIx, NO_ELEMENTS);
            }
          });
        }
        break;

      case PT_LINESEGS:
        // lineseg edges
        if (filter.acceptGeomType(source, GeomType.EDGE)) {
          getSearcher().accept(region, (primIx, ctmt) -> {
            // INSIDE from a tree batch means the whole batch box lies in the region, so the exact
            // segment test is skipped.
            if (ctmt == Containment.INSIDE) {
              isects.addNonFace(source, primIx, NO_ELEMENTS);
            } else {
              // check actual line seg intersections with region
              int base = primIx * 2;
              Point3d p1 = vertices[indices[base++]];
              Point3d p2 = vertices[indices[base++]];
              if (region.intersectsLineSeg(p1, p2, 1e-06)) {
                isects.addNonFace(source, primIx, NO_ELEMENTS);
              }
            }
          });
        }
        // edge verts
        else if (filter.acceptGeomType(source, GeomType.EDGE_VERTEX)) {
          getAllVerts(region, (primIx, vert) -> {
            if (region.contains(vert, 1e-06)) {
              isects.addNonFace(source, primIx, NO_ELEMENTS);
            }
          });
        }
        break;

      case PT_TRIANGLES:
      case PT_QUADS:
        // polygon faces
        if (filter.acceptGeomType(source, GeomType.FACE)) {
          // face properties
          int nVertsPerPrim = getNumVertsPerElement(primtype);
          // meshFace is reused for every primitive, so it is copied before the lazily evaluated
          // centroid supplier captures it.
          Point3d[] meshFace = new Point3d[nVertsPerPrim];
          Plane3d plane = new Plane3d();
          getSearcher().accept(region, (primIx, ctmt) -> {
            // read face vertices
            int base = primIx * nVertsPerPrim;
            for (int k = 0; k < meshFace.length; ++k) {
              meshFace[k] = vertices[indices[base++]];
            }
            plane.set(true, meshFace);
            // Faces without a valid plane are never picked, even when they are inside.
            if (plane.isValid()
                && (ctmt == Containment.INSIDE
                || region.intersectsConvexPoly(1e-06, plane, meshFace))) {
              Point3d[] face = Arrays.copyOf(meshFace, meshFace.length);
              Vector3d normal = plane.getNormal();
              isects.addFace(
                  source,
                  primIx,
                  () -> new Pair<>(Util3D.simplePolygonCentroid(face), normal),
                  NO_ELEMENTS);
            }
          });
        }
        // polygon edges
        else if (filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
          final int vertsPerPrim = getNumVertsPerElement(primtype);
          getSearcher().accept(region, (primIx, ctmt) -> {
            // check against each individual mesh lineseg in the polygon
            int base = primIx * vertsPerPrim;
            for (int k = 0; k < vertsPerPrim; ++k) {
              // A face is added once per qualifying visible edge, so the same primIx can be
              // reported more than once.
              if (visFaceEdges.getPrimVertElement(primIx, k)) {
                if (ctmt == Containment.INSIDE) {
                  isects.addNonFace(source, primIx, NO_ELEMENTS);
                } else {
                  // do high precision line seg intersection with region
                  Point3d p1 = vertices[indices[base + k]];
                  Point3d p2 = vertices[indices[base + (k + 1) % vertsPerPrim]];
                  if (region.intersectsLineSeg(p1, p2, 1e-06)) {
                    isects.addNonFace(source, primIx, NO_ELEMENTS);
                  }
                }
              }
            }
          });
        }
        // polygon verts
        else if (filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
          forEachVisibleFaceVert(visFaceEdges, region, (primIx, v) -> {
            // Unlike the other vertex tests, this containment test passes no tolerance.
            if (region.contains(v)) {
              isects.addNonFace(source, primIx, NO_ELEMENTS);
            }
          });
        }
        break;

      default:
        // other primitive types not supported
        break;
    }
  }

  @Override
  public void pickPoints(
      IIsectCollector isects,
      IIsectFilter filter,
      Object source,
      IElemSource<Boolean> visFaceEdges,
      Point3d rayBegin,
      Vector3d rayDirN,
      double maxDist,
      ITest<AABox> tester) {
    // An empty mesh has nothing to search.
    if (indices.length == 0) {
      return;
    }
    GeomType vType = null;
    GeomType eType = null;
    GeomType fType = null;
    GeomType cType = null;
    switch (primtype) {
      case PT_POINTS:
        vType = GeomType.VERTEX;
        break;

      case PT_LINESEGS:
        vType = GeomType.EDGE_VERTEX;
        eType = GeomType.EDGE;
        break;

      case PT_TRIANGLES:
      case PT_QUADS:
        vType = GeomType.FACE_VERTEX;
        eType = GeomType.FACE_EDGE;
        fType = GeomType.FACE;
        cType = GeomType.FACE_CENTROID;
        break;

      default:
        break;
    }
    // pick vertices
    if (vType != null && filter.acceptGeomType(source, vType)) {
      pickVerts(isects, source, visFaceEdges, vType, tester);
    }
    // test edges
    if (eType != null && filter.acceptGeomType(source, eType)) {
      pickEdges(isects, source, visFaceEdges, rayBegin, rayDirN, maxDist, tester);
    }
    if (fType != null && filter.acceptGeomType(source, fType)) {
      // intersect mesh polygons in tree
      boolean centroid = cType != null && primtype == PT_QUADS && filter.acceptGeomType(source, cType);
      pickFaces(isects, source, rayBegin, rayDirN, maxDist, tester, centroid);
    }
  }

  private void pickVerts(IIsectCollector isects, Object source, IElemSource<Boolean> visFaceEdges, GeomType vType, ITest<AABox> tester) {
    if (vType != GeomType.FACE_VERTEX) {
      getAllVerts(tester, (primIx, v) -> {
        isects.addNonFace(source, v, vType, primIx, NO_ELEMENTS);
      });
    } else {
      forEachVisibleFaceVert(visFaceEdges, tester, (primIx, v) -> {
        isects.addNonFace(source, v, vType, primIx, NO_ELEMENTS);
      });
    }
  }

  private void getAllVerts(ITest<AABox> tester, IVertConsumer consume) {
    BiConsumer<ITest<AABox>, IResult<? super Integer>> searchTree = getSearcher();
    int vPerPrim = getNumVertsPerPrim();
    if (vPerPrim == 1) {
      // points, just gather all in search region
      searchTree.accept(tester, (primIx, ctmt) -> {
        // Points are reported once per primitive, with no deduplication.
        int ix = indices[primIx];
        consume.accept(primIx, vertices[ix]);
      });
    } else {
      // non-points are likely to share verts, so keep a list of vertices already checked
      BitSet tested = new BitSet(vertices.length);
      searchTree.accept(tester, (primIx, ctmt) -> {
        int base = primIx * vPerPrim;
        for (int k = 0; k < vPerPrim; ++k) {
          int ix = indices[base + k];
          if (!tested.get(ix)) {
            tested.set(ix);
            consume.accept(primIx, vertices[ix]);
          }
        }
      });
    }
  }

  private void forEachVisibleFaceVert(IElemSource<Boolean> visFaceEdges, ITest<AABox> tester, IVertConsumer consume) {
    // When every edge has the same visibility the answer is all vertices or none, and the per-edge
    // lookup is skipped.
    Optional<Boolean> uniformVis = Elements.getUniformVal(visFaceEdges);
    if (uniformVis.isPresent()) {
      if (uniformVis.get()) {
        getAllVerts(tester, consume);
      }
      return;
    } else {
      int vPerPrim = getNumVertsPerPrim();
      BiConsumer<ITest<AABox>, IResult<? super Integer>> searchTree = getSearcher();
      BitSet visible = new BitSet(vertices.length);
      searchTree.accept(tester, (primIx, ctmt) -> {
        int base = primIx * vPerPrim;
        for (int k = 0; k < vPerPrim; ++k) {
          int vixCurr = indices[base + k];
          int vixNext = indices[base + (k + 1) % vPerPrim];
          boolean currVis = visible.get(vixCurr);
          boolean nextVis = visible.get(vixNext);
          // A vertex is reported once, the first time a visible edge touching it is seen. Vertices
          // whose edges are all hidden are never reported. Edge k runs from corner k to corner k +
          // 1, wrapping to 0.
          if (!currVis || !nextVis) {
            boolean edgeVis = visFaceEdges.getPrimVertElement(primIx, k);
            if (edgeVis) {
              if (!currVis) {
                visible.set(vixCurr);
                consume.accept(primIx, vertices[vixCurr]);
              }
              if (!nextVis) {
                visible.set(vixNext);
                consume.accept(primIx, vertices[vixNext]);
              }
            }
          }
        }
      });
    }
  }
  
  private void pickEdges(
      IIsectCollector isects,
      Object source,
      IElemSource<Boolean> visFaceEdges,
      Point3d rayBegin,
      Vector3d rayDirN,
      double maxDist,
      ITest<AABox> tester) {
    BiConsumer<ITest<AABox>, IResult<? super Integer>> searchTree = getSearcher();
    if (primtype == Mesh.PT_LINESEGS) {
      // test each lineseg in search region
      searchTree.accept(tester, (primIx, ctmt) -> {
        int base = primIx * 2;
        Point3d p1 = vertices[indices[base++]];
        Point3d p2 = vertices[indices[base++]];
        double[] isect = Inter3D.rayLineSegProximityT(
            rayBegin,
            rayDirN,
            maxDist,
            p1,
            p2,
            1e-06);
        // The hit point is placed on the segment using isect[1].
        if (isect != null) {
          isects.addNonFace(
              source,
              Util3D.linesegPoint(p1, p2, isect[1]),
              GeomType.EDGE,
              primIx,
              NO_ELEMENTS);
        } else {
          isects.validate();
        }
      });
    } else {
      // test each mesh lineseg in the polygon
      int vPerPrim = getNumVertsPerPrim();
      searchTree.accept(tester, (primIx, ctmt) -> {
        int base = primIx * vPerPrim;
        for (int k = 0; k < vPerPrim; ++k) {
          if (visFaceEdges.getPrimVertElement(primIx, k)) {
            int ix1 = indices[base + k];
            int ix2 = indices[base + (k + 1) % vPerPrim];
            Point3d p1 = vertices[ix1];
            Point3d p2 = vertices[ix2];
            double[] isect = Inter3D.rayLineSegProximityT(
                rayBegin,
                rayDirN,
                maxDist,
                p1,
                p2,
                1e-06);
            if (isect != null) {
              isects.addNonFace(
                  source,
                  Util3D.linesegPoint(p1, p2, isect[1]),
                  GeomType.FACE_EDGE,
                  primIx,
                  NO_ELEMENTS);
            } else {
              isects.validate();
            }
          }
        }
      });
    }
  }

  private void pickFaces(
      IIsectCollector isects,
      Object source,
      Point3d rayBegin,
      Vector3d rayDirN,
      double maxDist,
      ITest<AABox> tester,
      boolean centroid) {
    Plane3d plane = new Plane3d();
    int vPerPrim = getNumVertsPerPrim();
    // intersect search region with each mesh polygon
    BiConsumer<ITest<AABox>, IResult<? super Integer>> searchTree = getSearcher();
    // parr is reused across primitives, so it is copied before the lazy polygon supplier captures
    // it.
    Point3d[] parr = new Point3d[vPerPrim];
    searchTree.accept(tester, (primIx, ctmt) -> {
      int base = primIx * vPerPrim;
      // read mesh polygon
      for (int k = 0; k < vPerPrim; ++k) {
        parr[k] = vertices[indices[base + k]];
      }
      // the vertices of the face are assumed co-planar; faces with an invalid plane are skipped
      plane.set(0.0, true, parr);
      if (!plane.isValid()) {
        return;
      }
      // intersect with face's plane
      Point3d isect = Inter3D.rayPlaneIntersection(rayBegin, rayDirN, maxDist, plane, 1e-06);
      // intersection point is inside the polygon?
      if (isect != null && Inter3D.pointInPoly(1e-06, isect, parr)) {
        // yes, add polygon intersection
        Vector3d normal = plane.getNormal();
        Point3d[] points = Arrays.copyOf(parr, parr.length);
        isects.addFace(
            source,
            isect,
            primIx,
            () -> PolyUtil.newPoly(points),
            () -> normal,
            NO_ELEMENTS);
      } else {
        isects.validate();
      }

      // The centroid is the vertex average. It is reported for every searched face with a valid
      // plane, whether or not the ray hit it. A quad at (0,0,0), (2,0,0), (2,2,0), (0,2,0) gives
      // (1,1,0).
      if (centroid) {
        Point3d center = new Point3d();
        for (int i = 0; i < parr.length; ++i) {
          center.x += parr[i].x;
          center.y += parr[i].y;
          center.z += parr[i].z;
        }
        center.x /= parr.length;
        center.y /= parr.length;
        center.z /= parr.length;
        isects.addNonFace(source, center, GeomType.FACE_CENTROID, primIx, NO_ELEMENTS);
      }
    });
  }

  @Override
  public void find(
      ITest<AABox> test,
      IResult<? super FoundPrimitive> result) {
    Supplier<IntFunction<IPrimitive>> getPrimitiveFunc = () -> {
      switch (this.primtype) {
        case PT_POINTS:
          return this::toPoint;

        case PT_LINESEGS:
          return this::toLineSeg;

        case PT_TRIANGLES:
          return this::toTri;

        case PT_QUADS:
          return this::toQuad;

        default:
          assert false;
          return null;
      }
    };
    // The converter is chosen once, not for every hit.
    IntFunction<IPrimitive> getPrimitive = getPrimitiveFunc.get();
    int nVertsPerPrim = this.getNumVertsPerPrim();
    // @formatter:off
    this.getSearcher().accept(
        test,
        (primIx, ctmt) -> {
          // Scales the primitive number to an index position; primitive 5 of a quad mesh starts at
          // 20.
          int ix = primIx * nVertsPerPrim;
          result.mark(
              new FoundPrimitive(primIx, getPrimitive.apply(ix)),
              ctmt);
        });
    // @formatter:on
  }

  @Override
  public void getAll(IResult<? super IPrimitive> result) {
    for (IGeom prim : explode(new ArrayList<>(getNumPrims(7)))) {
      // Every primitive is marked INSIDE without any test.
      result.mark((IPrimitive) prim, Containment.INSIDE);
    }
  }

  /** fix for mesh geometry */
  public Fixer getFixes() {
    // Non-quad meshes get an empty Fixer, whose fix returns the same mesh.
    if (primtype != PT_QUADS) {
      // changes are only needed for quad meshes
      return new Fixer();
    } else {
      Point3d[] verts = new Point3d[4];
      Fixer fixer = new Fixer(indices.length);
      int primix = 0;
      int base = 0;
      while (base < indices.length) {
        for (int k = 0; k < 4; ++k) {
          verts[k] = vertices[indices[base++]];
        }
        boolean merged = false;
        // Only the first coinciding adjacent pair is recorded, so a quad with two collapsed edges
        // still becomes a single triangle. Corners compare by coordinates, so distinct indices at
        // the same position count as merged.
        for (int k = 0; k < 4; ++k) {
          Point3d p1 = verts[k];
          Point3d p2 = verts[GeomUtil.PLUS1MOD4[k]];
          if (!merged && p1.equals(p2)) {
            fixer.addMerge(primix, k);
            merged = true;
          }
        }
        // A merged quad is already a triangle, so only unmerged non-planar quads are recorded as
        // splits. Planar quads keep the default entry, which is also a split once the array
        // exists.
        if (!merged && !Util3D.areCoplanar(1e-06, verts)) {
          fixer.addSplit(primix);
        }
        ++primix;
      }
      return fixer;
    }
  }

  /** Mesh fix operation. */
  public static class Fixer {
    private final int d_numIxes;
    /**
     * Holds one entry per quad: 0 to 3 names the collapsed edge, and -1 means split. It stays null
     * while nothing needs fixing, and then fix returns its input unchanged.
     */
    private int[] d_mergePrims = null;
    private int d_numMerges = 0;

    private Fixer() {
      this(0);
    }

    private Fixer(int numIxes) {
      d_numIxes = numIxes;
    }

    private void addMerge(int primix, int vertix) {
      if (d_mergePrims == null) {
        d_mergePrims = new int[d_numIxes / 4];
        // Once any quad needs a fix, every quad is rewritten. Entries start at -1, so quads that
        // getFixes never recorded are split too, and the output is an all-triangle index list.
        Arrays.fill(d_mergePrims, -1);
      }
      d_mergePrims[primix] = vertix;
      // Splits are stored as -1 and not counted, so d_numMerges counts merged quads only.
      if (vertix != -1) {
        ++d_numMerges;
      }
    }

    private void addSplit(int primix) {
      addMerge(primix, -1);
    }

    /**
     * Apply fix to a mesh.
     * @param mesh mesh to fix
     * @return fixed triangle mesh, or the same mesh if unchanged
     */
    public Mesh fix(Mesh mesh) {
      int[] newixes = fixMeshIndices(ElementMesh.Mapping.PER_PRIM_VERTEX, mesh.indices, null);
      if (newixes == mesh.indices) {
        return mesh;
      } else {
        return new Mesh(mesh.vertices, newixes, PT_TRIANGLES, mesh.flags);
      }
    }

    /**
     * fix vert-based mesh element
     * @param mesh mesh elements
     * @return new or old
     */
    public <ElemT> ElementMesh<ElemT> fixVertElements(ElementMesh<ElemT> mesh) {
      return fixElements(mesh, null);
    }

    /**
     * fix edge-based mesh element (linesegs)
     * @param mesh mesh elements
     * @param newEdgeOp unary operator called with new point entity index, returns an actual index
     *   with the value for this new 'filler' point (such as an average, or middle)
     * @return new or old
     */
    public <ElemT> ElementMesh<ElemT> fixEdgeElements(
        ElementMesh<ElemT> mesh,
        IntUnaryOperator newEdgeOp) {
      return fixElements(mesh, newEdgeOp);
    }

    private <ElemT> ElementMesh<ElemT> fixElements(
        ElementMesh<ElemT> mesh,
        IntUnaryOperator newEdgeOp) {
      int[] newixes = fixMeshIndices(mesh.mapping, mesh.indices, newEdgeOp);
      if (newixes == mesh.indices) {
        return mesh;
      } else {
        return new ElementMesh<>(mesh.mapping, mesh.elements, newixes, 3);
      }
    }

    /** {@code true} if mesh indices need correcting (degenerate-quad mesh) */
    public boolean needsMeshCorrection() {
      return d_mergePrims != null;
    }

    /**
     * for each quad:
     * <ol>
     *   <li>if two adjacent verts are merged, it becomes one triangle</li>
     *   <li>otherwise it is split into two triangles</li>
     * </ol>
     * @param mapping element mapping
     * @param indices old indices (empty if implied by element order)
     * @param newEdgeOp unary operator called with new point entity index, returns an actual index
     *   with the value for this new 'filler' point (such as an average, or middle)
     * @return new or old mesh data
     */
    private int[] fixMeshIndices(ElementMesh.Mapping mapping, int[] indices, IntUnaryOperator newEdgeOp) {
      // ALL_SAME data has no per-face layout, so it never changes.
      if (d_mergePrims == null || mapping == ElementMesh.Mapping.ALL_SAME) {
        // no merges, leave indices alone
        return indices;
      } else {
        // This is the quad count minus the merges, so it includes quads left at -1. Example: 3
        // quads with one merge give 2 splits and 1 + 2 * 2 = 5 new faces, which means 5 PER_PRIM
        // values or 15 vertex indices.
        int numSplits = (d_numIxes / 4) - d_numMerges;
        // With no splits each quad maps to exactly one triangle, so per-primitive values keep
        // their order and count. Vertex-mapped data still has to be rewritten.
        if (numSplits == 0 && mapping != ElementMesh.Mapping.PER_PRIM_VERTEX) {
          // no splits: per-primitive values are unchanged
          return indices;
        }
        // must have old indices supplied, or they all come from the implied
        // index (each element in sequence)
        assert indices.length == d_numIxes || indices.length == 0;
        // each split creates a sequential pair of new faces
        int numNewFaces = d_numMerges + numSplits * 2;

        int[] newIndices = new int[
            mapping == ElementMesh.Mapping.PER_PRIM ? numNewFaces : numNewFaces * 3];
        int newIxCount = 0;
        int primix = 0;
        int base = 0;
        int eix = 0;
        while (primix < d_numIxes / 4) {
          switch (mapping) {
            case PER_PRIM: {
              // all that is needed is a single value for each output
              int ix;
              // An empty index array means element i is simply index i, so base itself is the
              // value.
              switch (indices.length) {
                case 0: // implied/trivial-- each element index defines the vertex
                  ix = base++;
                  break;
                default: // taken from the supplied indices
                  ix = indices[base++];
                  break;
              }
              switch (d_mergePrims[primix]) {
                case 0:
                case 1:
                case 2:
                case 3:
                  // merged quad: one triangle
                  newIxCount = addTri(newIndices, newIxCount, ix);
                  break;

                default: {
                  // split quad: two triangles
                  newIxCount = addTri(newIndices, newIxCount, ix);
                  newIxCount = addTri(newIndices, newIxCount, ix);
                }
                  break;
              }
              break;
            }

            case PER_PRIM_VERTEX: {
              // each vertex value is placed individually
              int v1, v2, v3, v4;
              switch (indices.length) {
                case 0: // implied/trivial-- each element index defines the vertex
                  v1 = base++;
                  v2 = base++;
                  v3 = base++;
                  v4 = base++;
                  break;

                default: // taken from the supplied indices
                  v1 = indices[base++];
                  v2 = indices[base++];
                  v3 = indices[base++];
                  v4 = indices[base++];
                  break;
              }
              // The merged edge's two corners coincide, so one of them is dropped. Edge 0 drops
              // v2, edge 1 drops v3, and edges 2 and 3 drop v4. The remaining corners keep their
              // order.
              switch (d_mergePrims[primix]) {
                case 0: // first edge merged (a-b)
                  newIxCount = addTri(newIndices, newIxCount, v1, v3, v4);
                  break;
                case 1: // second edge merged (b-c)
                  newIxCount = addTri(newIndices, newIxCount, v1, v2, v4);
                  break;
                case 2: // third edge merged (c-d)
                  newIxCount = addTri(newIndices, newIxCount, v1, v2, v3);
                  break;
                case 3: // fourth edge merged (d-a)
                  newIxCount = addTri(newIndices, newIxCount, v1, v2, v3);
                  break;

                default:
                  if (newEdgeOp != null) {
                    // split into two triangles, each getting a new value supplied by newEdgeOp
                    int newEdge1 = newEdgeOp.applyAsInt(eix + 2);
                    int newEdge2 = newEdgeOp.applyAsInt(eix);
                    newIxCount = addTri(newIndices, newIxCount, v1, v2, newEdge1);
                    newIxCount = addTri(newIndices, newIxCount, newEdge2, v3, v4);
                  } else {
                    // split into two triangles along the v1-v3 diagonal
                    newIxCount = addTri(newIndices, newIxCount, v1, v2, v3);
                    newIxCount = addTri(newIndices, newIxCount, v1, v3, v4);
                  }
                  break;
              }
              break;
            }

            default:
              break;
          }
          ++primix;
          eix += 4;
        }
        // The size computed from merges and splits must match what was written exactly.
        assert newIxCount == newIndices.length;
        return newIndices;
      }
    }
    
    /** {@code true} if property indices need correcting (degenerate-quad mesh) */
    public boolean needsPropFix() {
      if (d_mergePrims == null) {
        return false;
      } else {
        int numSplits = (d_numIxes / 4) - d_numMerges;
        // without splits, properties stay one per face
        return numSplits > 0;
      }
    }

    /**
     * copy each property twice for split quads, once otherwise
     * @param oldProps old properties
     * @param newProps new properties
     */
    public <T> void fixProps(Iterator<T> oldProps, Consumer<T> newProps) {
      int propCount = d_numIxes / 4;
      // Stops at whichever runs out first, the iterator or the quad count. Without recorded fixes
      // every property passes through once.
      for (int ix = 0;oldProps.hasNext() && ix < propCount; ++ix) {
        T next = oldProps.next();
        newProps.accept(next);
        if (d_mergePrims != null && d_mergePrims[ix] == -1) {
          // split quads become two triangles, so the property is emitted again
          newProps.accept(next);
        }
      }
    }
  }

  /** convenience method to get mesh fix in one call */
  public Mesh fix() {
    Fixer fixer = getFixes();
    return fixer.fix(this);
  }

  /** add per-triangle value to indices */
  private static int addTri(int[] ixes, int start, int i) {
    ixes[start++] = i;
    return start;
  }

  /** add triangle to indices */
  private static int addTri(int[] ixes, int start, int i1, int i2, int i3) {
    ixes[start++] = i1;
    ixes[start++] = i2;
    ixes[start++] = i3;
    return start;
  }

  /**
   * Get primitive geometry element.
   * @param ix primitive index
   * @return geometry primitive
   */
  public IPrimitive getPrimitive(int ix) {
    int vertsPer = getNumVertsPerElement(primtype);
    int base = vertsPer * ix;
    switch (primtype) {
      case PT_POINTS:
        return new Point(vertices[indices[base]]);

      case PT_LINESEGS: {
        Point3d p1 = vertices[indices[base++]];
        Point3d p2 = vertices[indices[base++]];
        return new LineSeg(p1, p2);
      }

      case PT_TRIANGLES: {
        Point3d p1 = vertices[indices[base++]];
        Point3d p2 = vertices[indices[base++]];
        Point3d p3 = vertices[indices[base++]];
        return new Triangle(p1, p2, p3);
      }

      case PT_QUADS: {
        Point3d p1 = vertices[indices[base++]];
        Point3d p2 = vertices[indices[base++]];
        Point3d p3 = vertices[indices[base++]];
        Point3d p4 = vertices[indices[base++]];
        return new Quad(p1, p2, p3, p4);
      }

      default:
        // Unknown types give null.
        return null;
    }
  }

  // ---------------------------------------- MANIPULATION ---------------------------------------
  
  @Override
  public void generateManipHandles(Consumer<? super IHandle> handles) {
    for (int i = 0;i<vertices.length;++i) {
      // One handle per vertex, so a vertex shared by several primitives moves all of them.
      handles.accept(new VertHandle(this, i));
    }
  }
  
  private static class VertHandle implements IHandle {
    private Mesh d_geom;
    private final int d_vertIx;
    private Point3d[] t_verts;
    
    public VertHandle(Mesh geom, int vertIx) {
      d_geom = geom;
      d_vertIx = vertIx;
    }
    
    @Override
    public boolean equals(Object obj) {
      // Equality looks only at the vertex index, not at which mesh the handle belongs to.
      return obj == this || (obj instanceof VertHandle && ((VertHandle)obj).d_vertIx == d_vertIx);
    } 

    @Override
    public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(new Point(d_geom.vertices[d_vertIx]));
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {
      return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
      return null;
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {
      // begin must run before modify, which writes into this copy and leaves the original mesh
      // unchanged.
      t_verts = Arrays.copyOf(d_geom.vertices, d_geom.vertices.length);
    }

    @Override
    public Object modify(Point3d newLoc) {
      t_verts[d_vertIx] = newLoc;
      // Each move builds a new mesh that shares indices and flags. d_geom then points at it, so
      // getGeom shows the moved vertex.
      d_geom = new Mesh(t_verts, d_geom.indices, d_geom.primtype, d_geom.flags);
      return d_geom;
    }

    @Override
    public Object end() {
      t_verts = null;
      // Returns the last mesh built, or the original if modify was never called.
      return d_geom;
    }
  }
}

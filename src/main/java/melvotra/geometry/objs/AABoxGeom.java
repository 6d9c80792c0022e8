/*
 * Represents an axis-aligned box by its min and max corners, a face-order permutation (the
 * swizzle) and a winding flag, and answers geometry queries on it. A transform that keeps the box
 * axis aligned yields a new box with a re-derived swizzle; any other transform turns it into a
 * quad mesh. Picking tests the six faces, twelve edges and eight corners directly, or delegates to
 * a mesh that toMesh builds on each call and whose face slots follow the swizzle. The eight corner
 * handles and six face-plane handles edit a SettableBox copy of the six coordinates, which clamps
 * each min or max against its partner and rebuilds a box with the same swizzle and winding.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Axis aligned box geometry with some degree of flexibility in face order.
 */
public class AABoxGeom implements IGeom, IManipulatable {

  private static final long serialVersionUID = 1L;

  /*
   * Face indexes in natural order:
   *   (+x to +y, to +z, RHS orientation)
   */
  public static final int MIN_X = 0;
  /**
   * Face indexes are even for the min face and odd for the max face of the same axis, and index/2
   * gives the axis (0 x, 1 y, 2 z); oppositeix, transform and SettableBox all rely on this.
   */
  public static final int MAX_X = 1;
  public static final int MIN_Y = 2;
  public static final int MAX_Y = 3;
  public static final int MIN_Z = 4;
  public static final int MAX_Z = 5;

  /**
   * Returned directly, not copied, by both face-order getters when the box is naturally ordered,
   * so callers must not write into the returned array.
   */
  private static final int[] NATURAL_ORDER = new int[] {MIN_X, MAX_X, MIN_Y, MAX_Y, MIN_Z, MAX_Z};

  /**
   * Stored by reference: the caller's points become the box's corners, and toMesh places these
   * same objects into the mesh's vertex array.
   */
  public final Point3d min;
  public final Point3d max;
  //swizzle: one nibble per axis, x in the lowest nibble, then y, then z; each nibble
  //  holds the MIN face index on the corresponding axis.
  public final short swizzle;
  /**
   * Selects the s_cw winding in toMesh, and transform flips it whenever the transform has a
   * negative scale. It is left out of equals and hashCode, so two boxes that differ only in cw
   * compare equal.
   */
  public final boolean cw; //'clockwise' orientation (w.r.t RHS)

  public AABoxGeom(final AABox box) {

    this(box.getMin(), box.getMax());
  }

  public AABoxGeom(final Point3d min, final Point3d max) {

    this(min, max, 0, false);
  }

  public AABoxGeom(final Point3d min, final Point3d max, final int swizzle, final boolean cw) {

    this.min = min;
    this.max = max;
    // A swizzle of 0 is read as "use natural order", so callers can pass 0 without knowing the
    // encoded value of NATURAL_SWIZZLE.
    this.swizzle = swizzle == 0? NATURAL_SWIZZLE : (short)swizzle;
    this.cw = cw;
  }

  /**
   * Packs MIN_X=0, MIN_Y=2, MIN_Z=4 into nibbles: 0 | 2<<4 | 4<<8 = 0x420.
   */
  private static final short NATURAL_SWIZZLE = encodeSwzl(MIN_X, MIN_Y, MIN_Z);

  private static short encodeSwzl(final int minx, final int miny, final int minz) {
    // Each input must fit in 4 bits. For example (2, 4, 0) packs to 0x042.
    return (short)(minx | (miny << 4) | (minz << 8));
  }

  private static int[] decodeSwzl(final short s) {
    // Unpacks the three low nibbles in x, y, z order. For example 0x420 gives {0, 2, 4}.
    return new int[] {
      /*ux:*/ s & 0x000f,
      /*uy:*/ (s & 0x00f0) >> 4,
      /*uz:*/ (s & 0x0f00) >> 8,
    };
  }

  public AABoxGeom modify(final Point3d min, final Point3d max, final int swizzle, final boolean cw) {

    return new AABoxGeom(min, max, swizzle, cw);
  }

  @Override public int hashCode() {

    // Built only from the fields that equals compares, so equal boxes hash alike. cw is excluded
    // here as well.
    return 4739 + min.hashCode() + max.hashCode() + swizzle;
  }

  @Override public boolean equals(final Object obj) {

    return obj == this
      || ((obj instanceof AABoxGeom)
        && ((AABoxGeom)obj).min.equals(min) && ((AABoxGeom)obj).max.equals(max)
        && ((AABoxGeom)obj).swizzle == swizzle);
  }

  @Override public boolean isManifold() {

    // A zero extent on any axis makes the box flat, so it does not enclose a volume.
    return min.x != max.x && min.y != max.y && min.z != max.z;
  }

  public boolean isNaturallyOrdered() {

    return swizzle == NATURAL_SWIZZLE;
  }

  /** return ixes of faces:
    *   along -x, +x, -y, +y, -z, +z
    * through opposite face index
    */
  public int[] getIndexToNameFaceOrder() {

    if (isNaturallyOrdered()) {
      return NATURAL_ORDER;
    }

    //nibble at idx: face index along axis idx
    //  eg idx 0 = swzl nibble 0 (xswizzle)

    final int[] minixes = decodeSwzl(swizzle);

    // Each axis gets its min face from its nibble and its max face from oppositeix. For example,
    // with nibbles (2, 4, 0) the result is [2, 3, 4, 5, 0, 1].
    final int xmin = minixes[0];
    final int xmax = oppositeix(xmin);

    final int ymin = minixes[1];
    final int ymax = oppositeix(ymin);

    final int zmin = minixes[2];
    final int zmax = oppositeix(zmin);

    final int[] result = new int[6];
    result[0] = xmin;
    result[1] = xmax;
    result[2] = ymin;
    result[3] = ymax;
    result[4] = zmin;
    result[5] = zmax;

    return result;
  }

  /** return ixes of faces:
    *   0:-x, 1:+x, 2:-y, 3:+y, 4:-z, 5:+z
    * through opposite of index to name face order
    */
  public int[] getNameToIndexFaceOrder() {

    if (isNaturallyOrdered()) {
      return NATURAL_ORDER;
    }

    final int[] minixes = decodeSwzl(swizzle);

    final int xmin = minixes[0];
    final int xmax = oppositeix(xmin);

    final int ymin = minixes[1];
    final int ymax = oppositeix(ymin);

    final int zmin = minixes[2];
    final int zmax = oppositeix(zmin);

    // Writes the inverse permutation of getIndexToNameFaceOrder. With nibbles (2, 4, 0),
    // result[2]=0, result[3]=1, result[4]=2, result[5]=3, result[0]=4 and result[1]=5, which gives
    // [4, 5, 0, 1, 2, 3].
    final int[] result = new int[6];
    result[xmin] = MIN_X;
    result[xmax] = MAX_X;
    result[ymin] = MIN_Y;
    result[ymax] = MAX_Y;
    result[zmin] = MIN_Z;
    result[zmax] = MAX_Z;

    return result;
  }

  @Override public AABoxGeom optimize(IPointOptimizer pool) {

    final Point3d newMin = pool.getExisting(min);
    final Point3d newMax = pool.getExisting(max);

    // The identity check on the references lets an unchanged box return itself, so the pool does
    // not force a new allocation.
    return (newMin == min && newMax == max)? this : modify(newMin, newMax, swizzle, cw);
  }

  @Override public AABox getBoundingBox(AABox aabb) {

    // Merges into the caller's box instead of replacing it, so repeated calls build up a union of
    // bounds.
    aabb.add(new AABox(min, max));
    return aabb;
  }

  @Override public IDOF getDOF() {

    return IDOF.FREE;
  }

  @Override public IDOF getRetainingDOF() {

    return IDOF.ALIGNED;
  }

  @Override public IGeom transform(TransformInfo ti, final int options) {

    if (ti.isIdentity()) {
      return this;
    } else if (GeomUtil.test(options, 1) && ti.isAccepted(IDOF.ALIGNED)) {
      final Matrix4d xform = ti.getMatrix();
      final Point3d newMin = Util3D.xform(xform, min);
      final Point3d newMax = Util3D.xform(xform, max);
      // Transforming both corners can swap coordinates on an axis (for example a mirror in x moves
      // the min corner's x above the max corner's x), so the pair goes through Util3D.rectify.
      Util3D.rectify(newMin, newMax);

      // Each slot holds the axis vector for one box axis, taken from AXIS_VECS at that axis's
      // nibble. The loop replaces each slot with its transformed copy, normalised unless it is
      // zero length.
      final Vector3d[] swizzleVecs = getMinVecs(); //get min vecs of this box
      for (int m = 0; m < swizzleVecs.length; ++m) {
        swizzleVecs[m] = Util3D.xform(xform, swizzleVecs[m]);
        if (swizzleVecs[m].lengthSquared() != 0d) {
          swizzleVecs[m].normalize();
        }
      }

      // MIN_X/2, MIN_Y/2 and MIN_Z/2 are 0, 1 and 2, the slots for the x, y and z axes. Each new
      // nibble is the AXIS_VECS index found by getAxis, which matches how getMinVecs reads nibbles
      // back.
      final int axisx = getAxis(swizzleVecs[MIN_X/2]);
      final int axisy = getAxis(swizzleVecs[MIN_Y/2]);
      final int axisz = getAxis(swizzleVecs[MIN_Z/2]);
      final short newSwizzle = encodeSwzl(axisx, axisy, axisz);

      // A negative scale mirrors the box and reverses its winding, so XOR toggles cw exactly once
      // in that case.
      final boolean newCW = cw ^ ti.hasNegativeScale();

      return modify(newMin, newMax, newSwizzle, newCW);
    }

    //resultant transform is unacceptable; convert to mesh and morph result
    return toMesh(ti);
  }

  private int getAxis(final Vector3d vec) {

    // Snaps the vector to its nearest axis vector and returns that vector's position in AXIS_VECS.
    // If no entry is equal it returns 0, which leaves that axis's nibble as MIN_X.
    final Vector3d closestAxis = GeomUtil.getClosestAxis(vec);
    for (int m = 0; m < GeomUtil.AXIS_VECS.length; ++m) {
      if (closestAxis.equals(GeomUtil.AXIS_VECS[m])) {
        return m;
      }
    }

    return 0; //no matching axis vector
  }

  /** Get vectors pointing along axes of direction of increase of coordinates
    *   with little-endian priority: [0] = x axis, [1] = y, [2] = z
    */
  private Vector3d[] getMinVecs() {

    final int[] ivecs = decodeSwzl(swizzle);

    final Vector3d[] vecs = new Vector3d[3];
    for (int m = 0; m < 3; ++m) {
      // These are the shared entries of AXIS_VECS. transform replaces the array slots with
      // transformed vectors before normalising, so the shared entries are not normalised in place.
      vecs[m] = GeomUtil.AXIS_VECS[ivecs[m]];
    }

    return vecs;
  }

  @Override public boolean isAxisAlignedBlock(final TransformInfo parentXform) {

    // With no parent transform, or an identity one, the box is still axis aligned. Any other
    // transform is treated as breaking alignment.
    return parentXform == null || parentXform.isIdentity(); //xform should be axis aligned, so just test if identity
  }

  @Override public boolean isShell() {

    return false;
  }

  @Override public boolean canExplode() {

    return true;
  }

  @Override public int getNumPrims(final int types) {

    // Only bit 1 of the type mask counts the six quad faces; any other bits add nothing.
    return ((types & 1) != 0)? 6 : 0;
  }

  @Override public Iterator<Byte> iteratePrimTypes(final int offset) {

    // The remaining count is 6 - offset, so an offset of 6 or more leaves nothing to iterate.
    return theUtil.iterate((byte)1, 6 - offset);
  }

  /**
   * Corner indexes into toMesh's vertex array, where index = 4*(x at max) + 2*(y at max) + (z at
   * max). For example, all four -x entries are below 4 and all four +x entries are 4 or more.
   */
  private static final int[][] s_faces = new int[][] {
    {2, 0, 1, 3}, //-x
    {4, 6, 7, 5}, //+x
    {0, 4, 5, 1}, //-y
    {6, 2, 3, 7}, //+y
    {0, 2, 6, 4}, //-z
    {5, 7, 3, 1}, //+z
  };
  private static final int[] s_ccw = new int[] {0,1,2,3};
  /**
   * Reverses the four corners of each quad, which flips every face normal for mirrored boxes.
   */
  private static final int[] s_cw = new int[] {3,2,1,0};

  @SuppressWarnings("boxing")
  @Override public Collection<IGeom> explode(Collection<IGeom> prims) {

    // Adds one solid quad mesh, not six separate faces.
    prims.add(toMesh(null));

    return prims;
  }

  private Mesh toMesh(final TransformInfo parentXform) {

    // Vertex order follows the bit pattern that s_faces relies on: x in bit 2, y in bit 1 and z in
    // bit 0.
    final Point3d[] verts = new Point3d[] {
      /*0:1*/ this.min,
      /*1:2*/ new Point3d(min.x, min.y, max.z),
      /*2:3*/ new Point3d(min.x, max.y, min.z),
      /*3:4*/ new Point3d(min.x, max.y, max.z),

      /*4:5*/ new Point3d(max.x, min.y, min.z),
      /*5:6*/ new Point3d(max.x, min.y, max.z),
      /*6:7*/ new Point3d(max.x, max.y, min.z),
      /*7:8*/ this.max,
    };

    if (parentXform != null) {
      final Matrix4d mat = parentXform.getMatrix();

      //corners are this box's own min/max: don't transform them in place
      for (int m = 1; m < 7; ++m) {
        mat.transform(verts[m]);
      }

      //overwrite corners with transformed copies:
      verts[0] = Util3D.xform(mat, verts[0]);
      verts[7] = Util3D.xform(mat, verts[7]);
    }

    final int[] faceOrder = getIndexToNameFaceOrder();
    // Winding is applied inside setFaces, so the quads in s_faces never change.
    final int[] winding = cw?
      s_cw : s_ccw;

    final int[] ixes = new int[24];
    for (int m = 0; m < 6; ++m) {
      // Slot m receives the quad of face faceOrder[m]. For example, with nibbles (2, 4, 0) slot 0
      // gets s_faces[2], the -y quad. Face indexes given elsewhere (nim in getFaceIsects, d_faceIx
      // in FaceHandle) refer to these slots.
      setFaces(ixes, m, s_faces[faceOrder[m]], winding);
    }

    return new Mesh(verts, ixes, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
  }

  @SuppressWarnings("synthetic-access")
  private static int oppositeix(final int ix) {

    //exploiting MIN/MAX face index semantics: even = min, odd = max
    return (ix % 2 == 0)? ix+1 : ix-1;
  }

  private static void setFaces(final int[] dstIxes, final int foffset, final int[] srcIxes, final int[] winding) {

    // Each quad takes four entries, so face 2 fills ixes[8..11].
    final int offset = foffset*4;
    dstIxes[offset + 0] = srcIxes[winding[0]];
    dstIxes[offset + 1] = srcIxes[winding[1]];
    dstIxes[offset + 2] = srcIxes[winding[2]];
    dstIxes[offset + 3] = srcIxes[winding[3]];
  }

  @Override public void pickBox(
    final Object source, final IElemSource<Boolean> visFaceEdges,
    final IIsectFilter filter, final ConvexHull region,
    final IBoxCollector isects)
    throws CancelObjectPicking
  {

    // The branches are exclusive and tried in order: if faces are accepted, edges and vertices are
    // never tested separately.
    if (filter.acceptGeomType(source, GeomType.FACE)) {
      // A cheap bounds test on the whole box comes first, so the mesh is built only when the
      // region can touch it.
      if (region.test(new AABox(min, max)).positive) { //region touches this box: pick on the mesh
        final Mesh mesh = toMesh(null);
        mesh.pickBox(source, visFaceEdges, filter, region, isects);
      }
    } else if (filter.acceptGeomType(source, GeomType.FACE_EDGE)) {
      final Point3d[] boxVerts = getVerts();
      // Adds one entry for each edge the region crosses, so a single box can report the same
      // source several times.
      for (int m = 0; m < s_edgeTests.length; ++m) {
        final int[] i = s_edgeTests[m];
        final Point3d p1 = boxVerts[i[0]];
        final Point3d p2 = boxVerts[i[1]];
        if (region.intersectsLineSeg(p1, p2, 1e-6)) {
          isects.addNonFace(source, -1, NO_ELEMENTS);
        }
      }
    } else if (filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
      for (Point3d p : getVerts()) {
        // Uses the same 1e-6 tolerance as the edge test, and likewise adds one entry per corner
        // inside the region.
        if (region.contains(p, 1e-6)) {
          isects.addNonFace(source, -1, NO_ELEMENTS);
        }
      }
    }
  }

  @Override public void pickPoints(
    final IIsectCollector isects, final IIsectFilter filter,
    final Object source, final IElemSource<Boolean> creases,
    final Point3d rayBegin, final Vector3d rayDirN,
    final double maxDist, final ITest<AABox> tester)
  {

    final boolean faces = filter.acceptGeomType(source, GeomType.FACE);
    final boolean fedges = filter.acceptGeomType(source, GeomType.FACE_EDGE);
    final boolean fverts = filter.acceptGeomType(source, GeomType.FACE_VERTEX);
    final boolean fcentr = filter.acceptGeomType(source, GeomType.FACE_CENTROID);

    if (faces || fedges || fverts) {

      // Corners are built only when edges or vertices are wanted, since face hits do not need
      // them.
      final Point3d[] verts = (fedges || fverts)?
        getVerts() : null;

      // Face centroids are reported only inside getFaceIsects, so they appear only when faces are
      // also accepted.
      if (faces)
        getFaceIsects(isects, source, rayBegin, rayDirN, maxDist, fcentr);

      if (fedges)
        getEdgeIsects(isects, source, verts, rayBegin, rayDirN, maxDist);

      if (fverts)
        getVertIsects(isects, source, verts);
    }
  }

  private void getVertIsects(IIsectCollector isects, Object source, Point3d[] verts) {

    for (Point3d p : verts) {
      // Reports all eight corners whatever the ray is.
      isects.addNonFace(source, p, GeomType.FACE_VERTEX, -1, NO_ELEMENTS);
    }
  }

  private Point3d[] getVerts() {

    final AABox box = new AABox(min, max);

    return new Point3d[] {
      box.mmm(), box.Mmm(), box.MMm(), box.mMm(), box.mmM(), box.MmM(), box.MMM(), box.mMM()
    };
  }

  /**
   * Index pairs into the order returned by getVerts: the first four edges close a loop over
   * corners 0 to 3, the next four close a loop over 4 to 7, and the last four join corner i to
   * corner i+4.
   */
  private static final int[][] s_edgeTests = new int[][] {
    {0, 1}, {1, 2}, {2, 3}, {3, 0},
    {4, 5}, {5, 6}, {6, 7}, {7, 4},
    {0, 4}, {1, 5}, {2, 6}, {3, 7},
  };

  private void getEdgeIsects(IIsectCollector isects, Object source, Point3d[] verts, Point3d rayBegin, Vector3d rayDirN, double maxDist) {

    final Point3d[] boxVerts = verts;
    // One scratch point is reused for all twelve edges, so edgeIsect must copy it before handing
    // it on.
    final Point3d isect = new Point3d();

    for (int m = 0; m < s_edgeTests.length; ++m) {
      final int[] i = s_edgeTests[m];
      edgeIsect(isects, source, rayBegin, rayDirN, isect, boxVerts[i[0]], boxVerts[i[1]]);
    }
  }

  @SuppressWarnings("static-method")
  private void edgeIsect(
    IIsectCollector isects, Object source,
    final Point3d rayBegin, final Vector3d rayDirN, Point3d isect,
    final Point3d p1, final Point3d p2) {

    // The flag tells whether the ray and the edge are non-parallel; only then is a closest point
    // written into isect and reported.
    final boolean nonParallel = Inter3D.lineLineSegProximity(null, isect, rayBegin, rayDirN, p1, p2);
    if (nonParallel) {
      isects.addNonFace(source, new Point3d(isect), GeomType.FACE_EDGE, -1, NO_ELEMENTS);
    }
  }

  @SuppressWarnings("boxing")
  private void getFaceIsects(
    final IIsectCollector isects, final Object source,
    final Point3d rayBegin, final Vector3d rayDirN, final double maxDist,
    final boolean fcentr)
  {
    // Compares squared parameters to skip a square root. With maxDist 10, t = 12 gives 144 > 100
    // and is rejected.
    final double maxtsq = maxDist*maxDist;

    double[] xvals = new double[] {min.x, max.x};
    double[] yvals = new double[] {min.y, max.y};
    double[] zvals = new double[] {min.z, max.z};

    // Converts each geometric face into the slot it occupies in toMesh, so a face hit and the mesh
    // name the same face.
    int[] nim = getNameToIndexFaceOrder();

    for (int ix = 0; ix < 2; ++ix) {
      final double x = xvals[ix];
      final double t = Inter3D.lineXFaceIsect(rayBegin, rayDirN, min.y, max.y, min.z, max.z, x, 1e-6);
      // NaN means the ray misses this face, and a negative t lies behind the ray start.
      if (!Double.isNaN(t) && t >= 0d && t*t <= maxtsq) {
        // The loop variable cannot be captured by the lambdas, so it is copied to an effectively
        // final local.
        final int m = ix; //effectively final copy for the lambdas
        isects.addFace(source, Util3D.linePoint(rayBegin, rayDirN, t),
          (m == 0)? nim[MIN_X] : nim[MAX_X],
          () -> new AARectangle(AARectangle.X, x, min.y, min.z, max.y, max.z, (m != 0)),
          () -> (m == 0)? GeomConstants.VEC3D_XNEG : GeomConstants.VEC3D_XPOS,
              NO_ELEMENTS);
        // The centroid lies on the face's plane, at the middle of the other two axes. For example,
        // a box from (0,0,0) to (2,4,6) gives (0,2,3) for its -x face.
        if (fcentr) {
          Point3d center = new Point3d();
          center.x = (m == 0)? min.x : max.x;
          center.y = (min.y + max.y)/2d;
          center.z = (min.z + max.z)/2d;
          isects.addNonFace(source, center, GeomType.FACE_CENTROID, -1, NO_ELEMENTS);
        }
      }
    }

    for (int ix = 0; ix < 2; ++ix) {
      final double y = yvals[ix];
      final double t = Inter3D.lineYFaceIsect(rayBegin, rayDirN, min.x, max.x, min.z, max.z, y, 1e-6);
      if (!Double.isNaN(t) && t >= 0d && t*t <= maxtsq) {
        final int m = ix;
        isects.addFace(source, Util3D.linePoint(rayBegin, rayDirN, t),
          (m == 0)? nim[MIN_Y] : nim[MAX_Y],
          () -> new AARectangle(AARectangle.Y, y, min.x, min.z, max.x, max.z, (m != 0)),
          () -> (m == 0)? GeomConstants.VEC3D_YNEG : GeomConstants.VEC3D_YPOS,
            NO_ELEMENTS);
        if (fcentr) {
          Point3d center = new Point3d();
          center.x = (min.x + max.x)/2d;
          center.y = (m == 0)? min.y : max.y;
          center.z = (min.z + max.z)/2d;
          isects.addNonFace(source, center, GeomType.FACE_CENTROID, -1, NO_ELEMENTS);
        }
      }
    }

    for (int ix = 0; ix < 2; ++ix) {
      final double z = zvals[ix];
      final double t = Inter3D.lineZFaceIsect(rayBegin, rayDirN, min.x, max.x, min.y, max.y, z, 1e-6);
      if (!Double.isNaN(t) && t >= 0d && t*t <= maxtsq) {
        final int m = ix;
        isects.addFace(source, Util3D.linePoint(rayBegin, rayDirN, t),
          (m == 0)? nim[MIN_Z] : nim[MAX_Z],
            () -> new AARectangle(AARectangle.Z, z, min.x, min.y, max.x, max.y, (m != 0)),
            () -> (m == 0)? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS, NO_ELEMENTS);
        if (fcentr) {
          Point3d center = new Point3d();
          center.x = (min.x + max.x)/2d;
          center.y = (min.y + max.y)/2d;
          center.z = (m == 0)? min.z : max.z;
          isects.addNonFace(source, center, GeomType.FACE_CENTROID, -1, NO_ELEMENTS);
        }
      }
    }
  }

  @Override public void find(ITest<AABox> test, final IResult<? super FoundPrimitive> result) {

    // A fresh mesh is built on every call, so each search costs one mesh construction.
    toMesh(null).find(test, result);
  }

  @Override public void getAll(final IResult<? super IPrimitive> result) {

    toMesh(null).getAll(result);
  }

  @SuppressWarnings("boxing")
  @Override public void generateManipHandles(final Consumer<? super IHandle> handles) {

    //corner handles, then face plane offset handles

    handles.accept(new Handle(this, MIN_X, MIN_Y, MIN_Z));
    // The eight corners go round the min-z loop first and then the max-z loop. Each handle holds
    // one face index per axis, which selects that corner's coordinates.
    handles.accept(new Handle(this, MAX_X, MIN_Y, MIN_Z));
    handles.accept(new Handle(this, MAX_X, MAX_Y, MIN_Z));
    handles.accept(new Handle(this, MIN_X, MAX_Y, MIN_Z));

    handles.accept(new Handle(this, MIN_X, MIN_Y, MAX_Z));
    handles.accept(new Handle(this, MAX_X, MIN_Y, MAX_Z));
    handles.accept(new Handle(this, MAX_X, MAX_Y, MAX_Z));
    handles.accept(new Handle(this, MIN_X, MAX_Y, MAX_Z));

    // Face handles are created with face constants; FaceHandle reads each one as a mesh slot and
    // maps it through the face order.
    handles.accept(new FaceHandle(this, MIN_X));
    handles.accept(new FaceHandle(this, MAX_X));
    handles.accept(new FaceHandle(this, MIN_Y));
    handles.accept(new FaceHandle(this, MAX_Y));
    handles.accept(new FaceHandle(this, MIN_Z));
    handles.accept(new FaceHandle(this, MAX_Z));
  }

  private static class FaceHandle extends APlaneHandle<AABoxGeom> {

    //always +ward (direction is 'invisibly' swizzled/transformed with geometry)
    private final int d_faceIx;

    public FaceHandle(final AABoxGeom geom, final int face) {
      super(geom);
      d_faceIx = face;
    }

    @Override
    public boolean equals(final Object obj) {

      // Only the face index is compared, so handles on different boxes with the same index are
      // equal.
      return obj == this
        || ((obj instanceof FaceHandle)
          && ((FaceHandle)obj).d_faceIx == this.d_faceIx);
    }

    @Override
    public IGeomNode getGeom() {

      return GeomNodeUtil.newNode(
        getManipGeom().toMesh(null).getPrimitive(d_faceIx));
    }

    @Override
    protected Vector3d getPlaneNormal(final AABoxGeom geom) {

      final int[] faceOrder = geom.getIndexToNameFaceOrder();
      // Both faces of an axis share the positive axis normal, so a positive offset always moves a
      // face toward +axis, whichever side it is on.
      switch (faceOrder[d_faceIx]) {
      case MIN_X:
      case MAX_X:
        return GeomConstants.VEC3D_XPOS;
      case MIN_Y:
      case MAX_Y:
        return GeomConstants.VEC3D_YPOS;
      case MIN_Z:
      case MAX_Z:
        return GeomConstants.VEC3D_ZPOS;
      default:
        return null;
      }
    }

    @Override
    protected AABoxGeom modify(final AABoxGeom origGeom, final double offset) {

      final SettableBox box = new SettableBox(origGeom);
      final int[] faceOrder = origGeom.getIndexToNameFaceOrder();
      final int faceIx = faceOrder[d_faceIx];
      // The face coordinate moves by the offset, and SettableBox.set stops a min from passing its
      // max and a max from passing its min.
      box.set(faceIx, box.get(faceIx) + offset);

      return box.toBox();
    }
  }

  private static class Handle implements IHandle {

    private AABoxGeom d_geom;
    /**
     * Face indexes for x, y and z; SettableBox.get turns each into that corner's coordinate.
     */
    private final int[] d_coords;

    /**
     * Created by begin; modify reads it, so begin must run before any modify call.
     */
    private SettableBox t_box;

    public Handle(final AABoxGeom geom, final int mx, final int my, final int mz) {

      d_geom = geom;
      d_coords = new int[] {mx, my, mz};
    }

    @Override
    public boolean equals(final Object obj) {

      // Compares only the corner's face indexes, not the box.
      return obj == this ||
        ((obj instanceof Handle)
          && Arrays.equals(((Handle)obj).d_coords, d_coords));
    }

    @Override
    public IGeomNode getGeom() {

      final SettableBox box = new SettableBox(d_geom);
      final Point3d p = new Point3d(
        box.get(d_coords[0]),
        box.get(d_coords[1]),
        box.get(d_coords[2]));

      return GeomNodeUtil.newNode(new Point(p));
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter() {

      return null;
    }

    @Override
    public ISnapConstraint getConstraint(final Point3d handleLoc) {

      return null;
    }

    @Override
    public void begin(final Point3d handleLoc, final ISnapConstraint constraint) {

      t_box = new SettableBox(d_geom);
    }

    @Override
    public Object modify(final Point3d newLoc) {

      // Each call starts from the coordinates left by earlier calls since begin, not from the box
      // at begin. Clamping is against the opposite face on the same axis, which this corner never
      // moves.
      t_box.set(d_coords[0], newLoc.x);
      t_box.set(d_coords[1], newLoc.y);
      t_box.set(d_coords[2], newLoc.z);
      // d_geom is replaced on each move, so getGeom and end report the latest box.
      d_geom = t_box.toBox();

      return d_geom;
    }

    @Override
    public Object end() {

      return d_geom;
    }
  }

  private static class SettableBox {

    private final AABoxGeom d_original;
    /**
     * Six coordinates indexed by the face constants: [minx, maxx, miny, maxy, minz, maxz].
     */
    private final double[] d_coords;

    public SettableBox(final AABoxGeom geom) {

      d_original = geom;
      d_coords = getCoords(geom.min, geom.max);
    }

    protected static double[] getCoords(final Point3d min, final Point3d max) {

      final double[] coords = new double[6];
      coords[MIN_X] = min.x;
      coords[MIN_Y] = min.y;
      coords[MIN_Z] = min.z;
      coords[MAX_X] = max.x;
      coords[MAX_Y] = max.y;
      coords[MAX_Z] = max.z;

      return coords;
    }

    public void set(final int coord, double val) {

      // Unbounded by default; each case then limits only the side facing the partner coordinate.
      double minVal = -Double.MAX_VALUE;
      double maxVal = Double.MAX_VALUE;

      switch (coord) {
      case MIN_X:
        maxVal = d_coords[MAX_X];
        break;
      case MAX_X:
        minVal = d_coords[MIN_X];
        break;
      case MIN_Y:
        maxVal = d_coords[MAX_Y];
        break;
      case MAX_Y:
        minVal = d_coords[MIN_Y];
        break;
      case MIN_Z:
        maxVal = d_coords[MAX_Z];
        break;
      case MAX_Z:
        minVal = d_coords[MIN_Z];
        break;
      default:
      }

      // Clamping can collapse an axis. With maxX 5, setting MIN_X to 7 stores 5, and the box stops
      // being manifold.
      if (val < minVal) {
        val = minVal;
      } else if (val > maxVal) {
        val = maxVal;
      }

      d_coords[coord] = val;
    }

    public double get(int coord) {

      return d_coords[coord];
    }

    @SuppressWarnings("synthetic-access")
    public AABoxGeom toBox() {

      // Indexes 0, 2 and 4 are MIN_X, MIN_Y and MIN_Z; 1, 3 and 5 are the matching max faces.
      final Point3d min = new Point3d(d_coords[0], d_coords[2], d_coords[4]);
      final Point3d max = new Point3d(d_coords[1], d_coords[3], d_coords[5]);

      // Keeps the original swizzle and winding, so editing coordinates never changes face order or
      // orientation.
      return d_original.modify(min, max, d_original.swizzle, d_original.cw);
    }
  }


}

/*
 * Models a 2D java.awt Shape that lies in the z=0 plane of a local frame and is placed in the
 * world by a local-to-world matrix. Bounds and primitive counts come straight from the shape's
 * path. Picking, searching and enumeration first explode the geometry into primitives: one
 * AreaFace when the shape is an Area, otherwise one ShapeCurve per subpath that has segments. The
 * world-to-local inverse is computed lazily and held softly, and the exploded primitives share it.
 * The shared static picking code moves the ray into local space for edge and face tests and
 * reports hits back in world space.
 */
package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Spline2D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class ShapeGeom implements IGeom {
	
	static final long serialVersionUID = 1;
	
	/**
	 * Transient because it is written and read by hand in writeObject/readObject; although final,
	 * it is reassigned by reflection after deserialization.
	 */
	public final transient Shape shape;
	/**
	 * Maps local shape coordinates (x, y, z=0) to world; it is stored without copying, so mutating
	 * the caller's matrix afterwards would leave a cached inverse stale.
	 */
	public final Matrix4d lwXform;
	/**
	 * Soft so the garbage collector may drop the inverse, and transient so it is simply recomputed
	 * after deserialization.
	 */
	private transient SoftReference<Matrix4d> d_wlXform;

	public ShapeGeom(Shape shape, Matrix4d lwXform) {
		this.shape = shape;
		this.lwXform = lwXform;
	}
	
	/**
	 * Builds the local frame from the plane, so the shape's x/y axes lie in that plane.
	 */
	public ShapeGeom(Shape shape, Plane3d plane) {
		this(shape, Util.getLocalToWorldXform(plane));
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// lwXform goes first through default serialization, then the shape is appended; readObject
		// must read in this same order.
		out.defaultWriteObject();
		ShapeUtil.writeShape(out, shape);
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
	ClassNotFoundException {
		in.defaultReadObject();
		Shape shape = ShapeUtil.readShape(in);
		try {
			// The field is final, so it can only be set reflectively here; any reflection failure
			// is wrapped in an IOException to fit the readObject contract.
			theUtil.assignFinalField(this, ShapeGeom.class, "shape", shape);
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Matrix4d invertOrIdentity(Matrix4d xform) {
		// A singular matrix yields identity instead of an exception, so local-space picking then
		// works on untransformed world coordinates.
		return Util3D.invertNoThrow(xform).orElse(GeomConstants.IDENTITY4d);
	}
	
	/**
	 * Returns the cached inverse while the soft reference holds it, otherwise inverts again and
	 * re-caches; the returned matrix is shared with exploded primitives, so callers should not
	 * modify it.
	 */
	public Matrix4d getWLXform() {
		Matrix4d wlxform = (d_wlXform != null) ? d_wlXform.get() : null;
		if (wlxform == null) {
			wlxform = invertOrIdentity(lwXform);
			d_wlXform = new SoftReference<Matrix4d>(wlxform);
		}
		return wlxform;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public IGeom optimize(IPointOptimizer pool) {
		return this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// World-space bounds of the transformed shape are merged into the caller's box, which is
		// mutated and returned.
		AABox box = ShapeUtil.getBounds(shape, lwXform);
		aabb.add(box);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.INVERTIBLE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.INVERTIBLE;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options) {
		// Identity transforms return this object unchanged, without allocating.
		if (ti.isIdentity()) {
			return this;
		}
		// Composes ti after the existing placement and shares the shape. Example: lwXform
		// translates by (1,0,0) and ti scales by 2, so local (1,0) goes to (2,0,0) and then to
		// (4,0,0).
		Matrix4d newXform = new Matrix4d(ti.getMatrix());
		newXform.mul(lwXform);
		return new ShapeGeom(shape, newXform);
	}

	@Override
	public int getNumPrims(int types) {
		if (shape instanceof Area) {
			return (types & 1) != 0 ? 1 : 0;
		}
		if ((types & 2) != 0) {
			int numCurves = 0;
			int currNumSegments = 0;
			// Six slots hold the largest segment, a cubic with three points.
			double[] coords = new double[6];
			PathIterator it = shape.getPathIterator(null);
			// Counts subpaths with at least one non-MOVETO segment. Example: moveTo, lineTo,
			// moveTo, moveTo, lineTo, close gives 2, because the second moveTo closes the first
			// subpath and the third moveTo adds nothing.
			while (!it.isDone()) {
				int command = it.currentSegment(coords);
				switch (command) {
				case PathIterator.SEG_MOVETO:
					if (currNumSegments > 0) {
						++numCurves;
					}
					currNumSegments = 0;
					break;
				default:
					++currNumSegments;
				}
				it.next();
			}
			// The last subpath has no following MOVETO, so it is counted here.
			if (currNumSegments > 0) {
				++numCurves;
			}
			return numCurves;
		}
		return 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		if (shape instanceof Area) {
			return theUtil.iterate((byte) 1, 1);
		}
		// Yields type 2 once for each curve after the first offset curves; for an Area the offset
		// is ignored and a single face type 1 is produced.
		return theUtil.iterate((byte) 2, getNumPrims(2) - offset);
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		if (shape instanceof Area) {
			prims.add(new AreaFace((Area) shape, lwXform, getWLXform(), false));
		}
		else {
			getCurves(prims, shape, lwXform, getWLXform());
		}
		return prims;
	}
	
	// Splits the shape into one curve per subpath that has at least one segment
	private static void getCurves(Collection<? super ICurve> curves, Shape shape, Matrix4d lwXform, Matrix4d wlXform) {
		// A run of MOVETOs with no segments between them stays in the same path, so an emitted
		// curve may begin with several MOVETOs.
		int currNumSegments = 0;
		double[] coords = new double[6];
		Path2D currCurve = new Path2D.Double();
		PathIterator it = shape.getPathIterator(null);
		while (!it.isDone()) {
			int command = it.currentSegment(coords);
			// The finished subpath is emitted before the switch, so the MOVETO that starts the
			// next subpath lands in the new path, not the old one.
			if (command == PathIterator.SEG_MOVETO) {
				if (currNumSegments > 0) {
					curves.add(new ShapeCurve(currCurve, lwXform, wlXform));
					currCurve = new Path2D.Double();
				}
				currNumSegments = 0;
			}
			else {
				++currNumSegments;
			}
			switch (command) {
			case PathIterator.SEG_MOVETO:
				currCurve.moveTo(coords[0], coords[1]);
				break;
			case PathIterator.SEG_LINETO:
				currCurve.lineTo(coords[0], coords[1]);
				break;
			case PathIterator.SEG_QUADTO:
				currCurve.quadTo(coords[0], coords[1], coords[2], coords[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				currCurve.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				break;
			case PathIterator.SEG_CLOSE:
				currCurve.closePath();
				break;
			}
			it.next();
		}
		// The last subpath is emitted here because no MOVETO follows it.
		if (currNumSegments > 0) {
			curves.add(new ShapeCurve(currCurve, lwXform, wlXform));
		}
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelObjectPicking {
		// TODO maybe should override this to handle more cases (circles, ovals, etc.) more precisely
		new GeomGroup(explode(new ArrayList<IGeom>())).pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		// Searching also runs over freshly exploded primitives, grouped by GeomUtil.group.
		GeomUtil.group(explode(new ArrayList<IGeom>())).find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for (IGeom geom : explode(new ArrayList<IGeom>())) {
			geom.getAll(result);
		}
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		// TODO maybe should override this to handle more cases (circles, ovals, etc.) more precisely
		new GeomGroup(explode(new ArrayList<IGeom>())).pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}
	
	/**
	 * Base for exploded primitives; it carries both matrices so picking never has to invert again.
	 * Bounds are computed the same way as in ShapeGeom.
	 */
	public static abstract class ShapePrimitive<T extends Shape> extends APrimitive {
		private static final long serialVersionUID = 7214927285832809884L;
		
		public final T shape;
		public final Matrix4d lwXform, wlXform;
		
		public ShapePrimitive(T shape, Matrix4d lwXform, Matrix4d wlXform) {
			this.shape = shape;
			this.lwXform = lwXform;
			this.wlXform = wlXform;
		}
		
		@Override
		public AABox getBoundingBox(AABox aabb) {
			AABox box = ShapeUtil.getBounds(shape, lwXform);
			aabb.add(box);
			return aabb;
		}

		@Override
		public IDOF getDOF() {
			return IDOF.FREE;
		}

		@Override
		public IDOF getRetainingDOF() {
			return IDOF.FREE;
		}
		
		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
			// Every primitive index reported through this collector is replaced by 0, since the
			// primitive is a single element.
			AdjustIxIsectCollector overridePrimIx = new AdjustIxIsectCollector(isects, (int i) -> 0);
			ShapeGeom.pickPoints(this, overridePrimIx, filter, source, rayBegin, rayDirN, tester, shape, lwXform, wlXform);
		}
	}
	
	/**
	 * A planar face bounded by an Area in the local z=0 plane. flipped toggles with each
	 * flipOrient and decides the polygon orientation, the sign of the plane and the sign of the
	 * face normal in picking.
	 */
	public static class AreaFace extends ShapePrimitive<Area> implements IPlanarFace {

		private static final long serialVersionUID = 1L;
		public final boolean flipped;
		
		public AreaFace(Area area, Matrix4d lwXform, Matrix4d wlXform, boolean flipped) {
			super(area, lwXform, wlXform);
			this.flipped = flipped;
		}
		
		@Override
		public IFace optimize(IPointOptimizer pool) {
			return this;
		}

		@Override
		public IFace flipOrient() {
			// The boundary is reversed and the flag toggled; the matrices are shared, not copied.
			Area newArea = ShapeUtil.reverseBoundary(shape);
			return new AreaFace(newArea, lwXform, wlXform, !flipped);
		}

		@Override
		public IPolygon toPoly(double edgeTol) {
			// After conversion the polygon is flipped again when this face is marked flipped.
			IPolygon poly = AreaUtil.toPoly(shape, lwXform, edgeTol);
			if (flipped) {
				poly = poly.flipOrient();
			}
			return poly;
		}

		@Override
		public Plane3d getPlaneIfValid(boolean ccw) {
			// Negated exactly when flipped equals ccw. Example: an unflipped face asked with
			// ccw=false gets the negated plane, and with ccw=true the plane as is.
			Plane3d plane = Util.getPlane(lwXform);
			if (flipped == ccw) {
				plane = plane.negate();
			}
			return plane;
		}

		@Override
		public int getPrimType() {
			return 1;
		}

		@Override
		public Point3d project(Point3d p) {
			// Projects onto the whole plane of the frame, ignoring the area boundary.
			return Util.getPlane(lwXform).projectOntoPlane(p);
		}

		@Override
		public PointClassify classify(Point3d p, double tol) {
			// TODO the tolerance is not used
			Matrix4d wl = wlXform;
			// The point is taken into local space and its z is dropped, so off-plane points are
			// classified by their in-plane position; only INSIDE or OUTSIDE is ever returned.
			p = Util3D.xform(wl, p);
			return shape.contains(p.x, p.y) ? PointClassify.INSIDE : PointClassify.OUTSIDE;
		}

		@Override
		public void getBoundary(List<ICurve> boundary) {
			// Boundary curves share this face's matrices.
			ShapeGeom.getCurves(boundary, shape, lwXform, wlXform);
		}

		@Override
		public IFace transform(TransformInfo ti, int options) {
			if (ti.isIdentity()) {
				return this;
			}
			// NOTE: ISSUE: do we preserve the orientation? assuming we should
			Matrix4d newXform = new Matrix4d(ti.getMatrix());
			newXform.mul(lwXform);
			return new AreaFace(shape, newXform, ShapeGeom.invertOrIdentity(newXform), flipped);
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
				throws CancelObjectPicking {
			// Does nothing unless the filter accepts at least one of the three face kinds.
			if (filter.acceptGeomType(source, GeomType.FACE) ||
					filter.acceptGeomType(source, GeomType.FACE_EDGE) ||
					filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
				// NOTE: ISSUE: tolerance
				IPolygon poly = AreaUtil.toPoly(shape, lwXform, 1.0e-3);
				// The polygon is picked with every edge treated as a crease.
				poly.pickBox(source, Elements.ALL_CREASE, filter, region, isects);
			}
		}

		@Override
		public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
			// The polygon is triangulated as produced from the area; the flipped flag is not
			// consulted here.
			IPolygon poly = AreaUtil.toPoly(shape, lwXform, errorTol);
			return poly.triangulate(errorTol, ccw);
		}
		
	}
	
	/**
	 * An open or closed path in the local z=0 plane, reported as primitive type 2.
	 */
	public static class ShapeCurve extends ShapePrimitive<Shape> implements ICurve {
		
		private static final long serialVersionUID = -7694351870829991193L;

		public ShapeCurve(Shape shape, Matrix4d lwXform, Matrix4d wlXform) {
			super(shape, lwXform, wlXform);
		}
		
		@Override
		public int getPrimType() {
			return 2;
		}

		@Override
		public ICurve optimize(IPointOptimizer pool) {
			return this;
		}
		
		@Override
		public ShapeCurve reverse() {
			// The reversed curve keeps the same matrices.
			return new ShapeCurve(ShapeUtil.reverseBoundary(shape), lwXform, wlXform);
		}

		@Override
		public Point3d project(Point3d p, double tol) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ICurve transform(TransformInfo ti, int options) {
			if (ti.isIdentity()) {
				return this;
			}
			Matrix4d newXform = new Matrix4d(ti.getMatrix());
			newXform.mul(lwXform);
			// As for faces, ti is applied after the existing placement and a fresh inverse is
			// derived.
			return new ShapeCurve(shape, newXform, ShapeGeom.invertOrIdentity(newXform));
		}

		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
				throws CancelObjectPicking {
			// Edge picking runs over a polyline made at a fixed tolerance, with every index
			// remapped to 0.
			if (filter.acceptGeomType(source, GeomType.EDGE) ||
					filter.acceptGeomType(source, GeomType.EDGE_VERTEX)) {
				// NOTE: ISSUE: tolerance
				AdjustIxBoxCollector overridePrimIx = new AdjustIxBoxCollector(isects, (int i) -> 0);
				getSegments(1.0e-3).pickBox(source, Elements.ALL_CREASE, filter, region, overridePrimIx);
			}
		}

		@Override
		public Mesh getSegments(double errorTol) {
			double[] coords = new double[6];
			Point3d firstPoint = null;
			List<Point3d> points = new ArrayList<Point3d>();			
			// The switch handles only MOVETO, LINETO and CLOSE, so this iterator is expected to
			// flatten curves within errorTol.
			PathIterator path = ShapeUtil.getPathIterator(shape, null, errorTol);
			while (!path.isDone()) {
				int type = path.currentSegment(coords);
				switch (type) {
				case PathIterator.SEG_MOVETO: {
					// The assertion allows only one subpath per curve, so every point belongs to a
					// single chain.
					assert points.isEmpty();
					firstPoint = ShapeUtil.extract3d(lwXform, coords, 0);
					points.add(firstPoint);
				} break;
				case PathIterator.SEG_LINETO: {
					points.add(ShapeUtil.extract3d(lwXform, coords, 0));
				} break;
				case PathIterator.SEG_CLOSE: {
					// Closing repeats the first point, which adds the final segment back to the
					// start.
					points.add(firstPoint);
				} break;
				}
				path.next();
			}
			Point3d[] verts = points.toArray(new Point3d[points.size()]);
			// Consecutive vertices are joined. Example: a closed square gives moveTo, three lineTo
			// and close, so 5 vertices, 4 segments and indices 0,1, 1,2, 2,3, 3,4.
			int numSegs = verts.length - 1;
			int[] ixes = new int[numSegs * 2];
			int ixix = 0;
			for (int m=0; m<numSegs; m++) {
				ixes[ixix++] = m; ixes[ixix++] = m + 1;
			}
			return new Mesh(verts, ixes, Mesh.PT_LINESEGS);
		}
		
	}

	/**
	 * Shared ray picking for faces and curves; an Area maps to the face-kind types, while curves
	 * have no face type.
	 */
	private static void pickPoints(IPrimitive primSrc, IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDirN, ITest<AABox> tester, Shape shape, Matrix4d lwXform, Matrix4d wlXform) {
		GeomType vType, eType, fType;
		if (shape instanceof Area) {
			vType = GeomType.FACE_VERTEX;
			eType = GeomType.FACE_EDGE;
			fType = GeomType.FACE;
		}
		else {
			vType = GeomType.EDGE_VERTEX;
			eType = GeomType.EDGE;
			fType = null;
		}
		boolean verts = filter.acceptGeomType(source, vType),
				edges = filter.acceptGeomType(source, eType),
						faces = (fType != null) && filter.acceptGeomType(source, fType);
		// Returns at once when the filter accepts none of the kinds this shape can report.
		if ((!verts) && (!edges) && (!faces)) {
			return;
		}
		
		// TODO tolerances
		// Edge and face tests work in the shape's local space
		if (edges || faces) {
			// Only the edge and face tests use the ray, so it is moved into local space just for
			// them.
			rayBegin = Util3D.xform(wlXform, rayBegin);
			rayDirN = Util3D.xform(wlXform, rayDirN);
			// Renormalized because wlXform may scale directions.
			rayDirN.normalize();
		}
		if (verts) {
			// Vertices are reported in world space without looking at the ray.
			getVerts(primSrc, isects, source, vType, shape, lwXform);
		}		
		if (edges) {
			getClosestToEdges(primSrc, isects, source, rayBegin, rayDirN, eType, shape, lwXform);
		}
		if (faces) {
			// TODO separate tolerance
			getFaceIsect((IFace) primSrc, isects, source, rayBegin, rayDirN, shape, lwXform);
		}		
	}

	/**
	 * Reports every MOVETO and LINETO endpoint with element index -1; endpoints of QUADTO and
	 * CUBICTO segments are not reported.
	 */
	private static void getVerts(IPrimitive primSrc, IIsectCollector isects, Object source, GeomType vType, Shape shape, Matrix4d lwXform) {
		PathIterator path = shape.getPathIterator(null);
		double[] coords = new double[6];
		while (!path.isDone()) {
			int type = path.currentSegment(coords);
			switch (type) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				isects.addNonFace(source, ShapeUtil.extract3d(lwXform, coords, 0), vType, -1, NO_ELEMENTS);
				break;
			}
			path.next();
		}
	}

	private static void getClosestToEdges(IPrimitive primSrc, IIsectCollector isects, Object source, Point3d rayBegin, Vector3d rayDirN, GeomType eType, Shape shape, Matrix4d lwXform) {
			// Intersect the local-space ray with the z=0 plane of the shape
			Point3d zIsect = new Point3d();
			// When the helper finds no hit on the plane, no edge points are reported.
			if (!Inter3D.lineZPlaneIntersection(zIsect, rayBegin, rayDirN, 0.0, 1.0e-9)) {
				return;
			}
			
			// Every segment reports its point closest to this in-plane hit, mapped back to world
			// space.
			Point2d point = new Point2d(zIsect.x, zIsect.y);
			double[] coords = new double[6];
			// lastPoint tracks the pen position that begins the next segment, and firstPoint the
			// subpath start used by SEG_CLOSE.
			Point2d firstPoint = null, lastPoint = null;
			PathIterator path = shape.getPathIterator(null);
			while (!path.isDone()) {
				int type = path.currentSegment(coords);
				switch (type) {
				case PathIterator.SEG_MOVETO: {
					firstPoint = ShapeUtil.extract2d(coords, 0);
					lastPoint = firstPoint;
				} break;
				case PathIterator.SEG_LINETO: {
					Point2d currPoint = ShapeUtil.extract2d(coords, 0);
					Point2d closest = Inter2D.nearestToLineSeg(point, lastPoint, currPoint);
					isects.addNonFace(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType, -1, NO_ELEMENTS);
					lastPoint = currPoint;
				} break;
				case PathIterator.SEG_QUADTO: {
					Point2d p1 = ShapeUtil.extract2d(coords, 0), p2 = ShapeUtil.extract2d(coords, 2);
					Point2d closest = nearestToQuadraticSpline(point, lastPoint, p1, p2);
					isects.addNonFace(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType, -1, NO_ELEMENTS);
					lastPoint = p2;
				} break;
				case PathIterator.SEG_CUBICTO: {
					Point2d p1 = ShapeUtil.extract2d(coords, 0), p2 = ShapeUtil.extract2d(coords, 2),
							p3 = ShapeUtil.extract2d(coords, 4);
					Point2d closest = nearestToCubicSpline(point, lastPoint, p1, p2, p3);
					isects.addNonFace(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType, -1, NO_ELEMENTS);
					lastPoint = p3;
				} break;
				case PathIterator.SEG_CLOSE: {
					// The closing segment is tested only when the pen is not already at the start,
					// which avoids a zero-length segment.
					if (!lastPoint.equals(firstPoint)) {
						Point2d closest = Inter2D.nearestToLineSeg(point, lastPoint, firstPoint);
						isects.addNonFace(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType, -1, NO_ELEMENTS);
					}
				} break;
				}
				path.next();
			}
	}

	private static Point2d nearestToQuadraticSpline(Point2d tp, Point2d cp, Point2d p1, Point2d p2) {
		// The spline starts at the current pen position cp, followed by the segment's control and
		// end points.
		Spline2D.Quadratic spline = new Spline2D.Quadratic(cp, p1, p2);
		double t = spline.getClosestT(tp);
		return spline.get(t);
	}

	private static Point2d nearestToCubicSpline(Point2d tp, Point2d cp, Point2d p1, Point2d p2,	Point2d p3) {
		Spline2D.Cubic spline = new Spline2D.Cubic(cp, p1, p2, p3);
		double t = spline.getClosestT(tp);
		return spline.get(t);
	}

	private static void getFaceIsect(IFace primSrc, IIsectCollector isects, Object source, Point3d rayBeg, Vector3d rayDirN, Shape shape, Matrix4d lwXform) {
		Point3d zIsect = new Point3d();
		// A hit counts only when the local ray meets z=0 at a point that the shape contains.
		if (Inter3D.lineZPlaneIntersection(zIsect, rayBeg, rayDirN, 0.0, 1.0e-9) &&
				shape.contains(new Point2D.Double(zIsect.x, zIsect.y))) {
			// Reported at the world-space hit with index 0; the primitive and the normal are
			// supplied lazily.
			isects.addFace(source,
					ShapeUtil.xform(lwXform, zIsect.x, zIsect.y),
					0, () -> {
						return primSrc;
					},
					() -> {
						// The local normal is -Z for a flipped AreaFace and +Z otherwise, and is
						// then taken to world space through lwXform.
						Vector3d norm = (primSrc instanceof AreaFace && ((AreaFace) primSrc).flipped) ? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS;
						return Util3D.xform(lwXform, norm);
					},
			NO_ELEMENTS);
		}		
	}

}

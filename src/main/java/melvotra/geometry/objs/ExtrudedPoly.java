/*
 * Models a prism: a polygon of one or more loops swept along an extrusion vector, so that the top
 * face is the polygon moved by that vector. Picking, box selection, find and getAll each build a
 * fresh three-part breakdown with explode (bottom face, top face, and one quad mesh of side walls)
 * and hand it to a GeomGroup. Handles let a user drag any bottom or top vertex within its face
 * plane, or push either face along the extrusion direction. Every edit builds a new ExtrudedPoly
 * instead of changing this one.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.MutableInt;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class ExtrudedPoly implements IGeom, IManipulatable {

	private static final long serialVersionUID = 1L;
	public final IPolygon poly;
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = extrusion;
	}

	@Override
	public ExtrudedPoly optimize(IPointOptimizer pool) {
		IPolygon npoly = poly.optimize(pool);
		return (npoly == poly) ? this : new ExtrudedPoly(npoly, extrusion);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// The polygon's own box is filled first; the same box is then passed with a translation by
		// the extrusion, so that the top face's bounds are taken in too.
		poly.getBoundingBox(aabb);
		GeomUtil.getTransformedBounds(TransformUtil.translate(extrusion.x, extrusion.y, extrusion.z).getInfo(), poly, aabb);
		return aabb;
	}

	@Override
	public boolean isManifold() {
		// Counts as a solid only when the extrusion is nonzero and not parallel to the polygon
		// plane; a zero dot product with the normal means the prism is flat.
		return extrusion.lengthSquared() > 0 && poly.getNormal(true).dot(extrusion)!=0;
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
	public IGeom transform(TransformInfo ti, int options) {
		// An identity transform keeps this object; otherwise the polygon and the extrusion vector
		// are each taken through the same transform's matrix.
		if (ti.isIdentity()) {
			return this;
		}
		IPolygon base = poly.transform(ti, options);
		Vector3d newExt = Util3D.xform(ti.getMatrix(), extrusion);
		return new ExtrudedPoly(base, newExt);
	}

	@Override
	public boolean getBakeTransform() {
		return true;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		// Each polygon primitive is counted twice, once for the bottom face and once for the top.
		// When bit 1 of types is set, one side quad per boundary point is added, e.g. a single
		// loop of four points adds four.
		int numPrims = poly.getNumPrims(types) * 2;
		if ((types & 1) != 0) {
			for(int m = 0; m < poly.getNumLoops(); m++) {
				numPrims += poly.getNumPoints(m);
			}
		}
		return numPrims;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		return theUtil.iterate((byte)1, getNumPrims(1) - offset);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		IPolygon basePoly = this.poly;
		Vector3d ext = this.extrusion;
		Vector3d polyNormal = basePoly.getNormal(true);
		// Adds exactly three geometries: a bottom face, a top face and a quad mesh of the side
		// walls. Faces are oriented so that the bottom faces away from the extrusion. When the
		// normal points along the extrusion (dot >= 0), the bottom loops are reversed. Otherwise
		// the base polygon is used as is and the top loops are reversed instead.
		boolean reverseBottom = polyNormal.dot(ext) >= 0;
		if (!reverseBottom) {
			prims.add(basePoly);
		}
		int[] offsets = PolyUtil.getLoopOffsets(basePoly, false);
		int numPolyPoints = 0;
		for(int m = 0; m < basePoly.getNumLoops(); m++) {
			numPolyPoints += basePoly.getNumPoints(m);
		}
		int ix = 0;
		// The first half holds every loop's points in order; the second half holds the same points
		// moved by the extrusion, index for index.
		Point3d[] allPolyPoints = new Point3d[numPolyPoints * 2];
		for(int m = 0; m < basePoly.getNumLoops(); m++) {
			for(int n = 0; n < basePoly.getNumPoints(m); n++) {
				allPolyPoints[ix++] = basePoly.getPoint(m, n);
			}
		}
		for(int m = numPolyPoints; m < allPolyPoints.length; m++) {
			Point3d p = new Point3d();
			p.add(allPolyPoints[m-numPolyPoints], ext);
			allPolyPoints[m] = p;
		}
		// Reverses each loop in place within one half of the array. Loop m spans from offsets[m]
		// up to the next offset, and the last loop takes its length from the polygon.
		BiConsumer<Point3d[],Integer> reversePolyPoints = (poly,polyOffset) -> {
			for(int m = 0; m < offsets.length; m++) {
				int offset = offsets[m];
				int numPoints = (m < offsets.length-1) ? (offsets[m+1] - offset) : basePoly.getNumPoints(m);
				theUtil.reverse(poly, polyOffset.intValue() + offset, numPoints);
			}
		};
		if (reverseBottom) {
			reversePolyPoints.accept(allPolyPoints, 0);
			// Only a copy of the reversed bottom half goes into the face; allPolyPoints itself
			// goes on to back the side mesh, whose indices assume that exactly one half is
			// reversed.
			prims.add(PolyUtil.newPoly(Arrays.copyOf(allPolyPoints, numPolyPoints), offsets));
		} else {
			reversePolyPoints.accept(allPolyPoints, numPolyPoints);
		}
		prims.add(PolyUtil.newPoly(Arrays.copyOfRange(allPolyPoints, numPolyPoints, numPolyPoints * 2), offsets));
		// Four indices per side quad, one quad per boundary point.
		int[] ixes = new int[numPolyPoints*4];
		MutableInt pix = new MutableInt(0);
		for(int m = 0; m < offsets.length; m++) {
			int offset = offsets[m];
			int numLoopPoints = basePoly.getNumPoints(m);
			// topOffset - ix1 equals numPolyPoints + offset + (numLoopPoints-1-i), the mirrored
			// slot in the top half. Since exactly one half of the loop was reversed, that slot
			// holds the same base point as bottom slot ix1, moved by the extrusion. Example: one
			// loop of 4 points gives topOffset 7, and i=0 yields the quad 1,0,7,6.
			int topOffset = numPolyPoints + 2*offset + numLoopPoints-1;
			IntConsumer addSideFace = i -> {
				int ix1 = offset + i;
				int ix2 = offset + (i+1) % numLoopPoints;
				ixes[pix.postInc()] = ix2;
				ixes[pix.postInc()] = ix1;
				ixes[pix.postInc()] = topOffset - ix1;
				ixes[pix.postInc()] = topOffset - ix2;
			};
			if (!reverseBottom) {
				for(int n = 0; n < numLoopPoints; n++) {
					addSideFace.accept(n);
				}
			} else {
				// Walks the faces from numLoopPoints-2 down to 0 and emits the wrap-around face
				// last; each face is still produced exactly once.
				for(int n = numLoopPoints-2; n >= 0; n--) {
					addSideFace.accept(n);
				}
				addSideFace.accept(numLoopPoints-1);
			}
		}
		prims.add(new Mesh(allPolyPoints, ixes, Mesh.PT_QUADS));
		return prims;
	}

	private List<IGeom> explode() {
		// A capacity of 3 matches the three geometries that explode always adds.
		List<IGeom> list = new ArrayList<>(3);
		explode(list);
		return list;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return Boolean.FALSE;
	}

	/**
	 * Each call explodes the prism afresh; nothing is kept between picks.
	 */
	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		new GeomGroup(explode()).pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		new GeomGroup(explode()).pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IGeom.FoundPrimitive> result) {
		new GeomGroup(explode()).find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for(IGeom geom : explode()) {
			geom.getAll(result);
		}
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		// Emits every bottom vertex handle, then every top vertex handle, then the top and bottom
		// extrusion handles.
		for(int m = 0; m < 2; m++) {
			boolean bottom = m == 0;
			int numLoops = poly.getNumLoops();
			for(int n = 0; n < numLoops; n++) {
				int numVerts = poly.getNumPoints(n);
				for(int o = 0; o < numVerts; o++) {
					handles.accept(new VertHandle(this, n, o, bottom));
				}
			}
		}
		handles.accept(new ExtrusionHandle(this, true));
		handles.accept(new ExtrusionHandle(this, false));
	}


	/**
	 * Pushes one face along the extrusion direction; d_top picks which face.
	 */
	private static class ExtrusionHandle extends AExtrudeHandle<ExtrudedPoly> {

		private final boolean d_top;

		public ExtrusionHandle(ExtrudedPoly geom, boolean top) {
			super(geom);
			d_top = top;
		}

		public boolean equals(Object obj) {
			return super.equals(obj)
				&& obj instanceof ExtrusionHandle
				&& ((ExtrusionHandle)obj).d_top == d_top;
		}

		public int hashCode() {
			return super.hashCode() + (d_top ? 1 : 0);
		}

		@Override
		public IGeomNode getGeom() {
			ExtrudedPoly ep = getManipGeom();
			IGeom geom;
			if (d_top) {
				geom = ep.poly.transform(TransformUtil.translate(ep.extrusion.x, ep.extrusion.y, ep.extrusion.z).getInfo(), 1);
			} else {
				geom = ep.poly;
			}
			return GeomNodeUtil.newNode(geom);
		}

		@Override
		protected Vector3d getExtrudeDir(ExtrudedPoly geom) {
			// Falls back to the polygon normal when the extrusion is shorter than 1e-6, so a flat
			// prism can still be pulled out.
			return theUtil.eq0(geom.extrusion.length(), 1e-6) ? geom.poly.getNormal(true) : Util3D.normalize(geom.extrusion);
		}

		@Override
		protected ExtrudedPoly extrude(ExtrudedPoly geom, Vector3d extrudeDir, double t) {
			// For the top, the extrusion grows by the step. For the bottom, the polygon moves by
			// the step and the extrusion shrinks by it, so the top face stays in place. Example:
			// extrusion (0,0,5), direction (0,0,1) and t=2 give (0,0,7) for the top, or for the
			// bottom a polygon raised by 2 with extrusion (0,0,3).
			extrudeDir = Util3D.scale(extrudeDir, t);
			if (d_top) {
				extrudeDir = Util3D.add(geom.extrusion, extrudeDir);
				return new ExtrudedPoly(geom.poly, extrudeDir);
			}
			ITransform xform = TransformUtil.translate(extrudeDir.x, extrudeDir.y, extrudeDir.z);
			IPolygon newPoly = geom.poly.transform(xform.getInfo(), 1);
			extrudeDir = Util3D.sub(geom.extrusion, extrudeDir);
			return new ExtrudedPoly(newPoly, extrudeDir);
		}
	}


	/**
	 * Drags one polygon vertex. A top handle and the bottom handle with the same loop and vertex
	 * move together, since both come from the one polygon point. geom is replaced on each modify,
	 * so end returns the latest result.
	 */
	private static class VertHandle implements IHandle {

		private ExtrudedPoly geom;
		private final int loop, vert;
		private final boolean bottom;

		public VertHandle(ExtrudedPoly geom, int loop, int vert, boolean bottom) {
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
			this.bottom = bottom;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof VertHandle)) return false;
			VertHandle handle = (VertHandle)obj;
			// Equality ignores geom, so a handle stays equal to itself across edits.
			return handle.loop == loop && handle.vert == vert && handle.bottom == bottom;
		}

		@Override
		public Pair<SnapMode,IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(getLocation()));
		}

		protected Point3d getLocation() {
			Point3d p = geom.poly.getPoint(loop, vert);
			if (!bottom) {
				p = Util3D.add(p, geom.extrusion);
			}
			return p;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			Plane3d plane;
			// Bottom handles stay in the polygon plane; top handles stay in the parallel plane
			// through the vertex's top position.
			if (bottom) {
				plane = geom.poly.getPlane(true);
			} else {
				Vector3d normal = geom.poly.getNormal(true);
				Point3d p = Util3D.add(geom.poly.getPoint(loop, vert), geom.extrusion);
				plane = new Plane3d(normal, p);
			}
			return new PlanarConstraint(plane);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public ExtrudedPoly modify(Point3d isect) {
			// A top position is moved back by the extrusion to give the polygon point. That vertex
			// is replaced in the loop arrays from PolyUtil.getLoops, and a new polygon is built
			// that keeps the same extrusion.
			if (!bottom) {
				isect = Util3D.sub(isect, geom.extrusion);
			}
			Point3d[][] loops = PolyUtil.getLoops(geom.poly, true);
			loops[loop][vert] = isect;
			geom = new ExtrudedPoly(PolyUtil.newPoly(loops), geom.extrusion);
			return geom;
		}

		@Override
		public Object end() {
			return geom;
		}
	}

}

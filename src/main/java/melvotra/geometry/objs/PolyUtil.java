/*
 * Builds and inspects polygons made of one or more point loops, choosing Triangle, Quad, NGon or
 * GeneralPoly by point count, convexity and loop count. Helpers compare, flatten, split, reverse
 * and classify points against any IPolygon through getNumLoops, getNumPoints and getPoint,
 * reaching straight into NGon and GeneralPoly arrays when no copy is requested. Picking tests a
 * polygon at face, edge or vertex level against a box region or a ray and reports hits to a
 * collector. Manipulation offers one handle per vertex, constrained to the polygon's plane, plus
 * one handle that slides the whole polygon along its normal.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;

public class PolyUtil
{

	/**
	 * @param points
	 * @return 3, 4 as a convex quad or ngon
	 */
	public static IPolygon newPoly(Point3d...points)
	{
		// Passes false, so an NGon result keeps the caller's array.
		return newPoly(false, points);
	}

	public static IPolygon newPoly(boolean copyPoints, Point3d...points)
	{
		if (points.length == 3) return new Triangle(points[0], points[1],
			points[2]);
		// Only a four-point loop that passes the convexity test at 1e-9 becomes a Quad; a concave
		// quad, or any count other than three or four, falls through to NGon.
		if ((points.length == 4) && Util3D.isConvex(1e-9, points))
		{
			return new Quad(points[0], points[1], points[2], points[3]);
		}
		return new NGon(copyPoints ? Arrays.copyOf(points, points.length)
			: points);
	}

	/**
	 * @param copyPoints copy the array when true, otherwise it is used directly
	 * @param isConvex optional hint
	 * @param points
	 * @return triangle, convex quad or ngon
	 */
	public static IPolygon newPoly(boolean copyPoints, boolean isConvex,
		Point3d...points)
	{
		if (points.length == 3) return new Triangle(points[0], points[1],
			points[2]);
		// The hint is not verified here: four points with isConvex true always become a Quad.
		if (points.length == 4 && isConvex)
		{
			return new Quad(points[0], points[1], points[2], points[3]);
		}
		return new NGon(copyPoints ? Arrays.copyOf(points, points.length)
			: points);
	}

	/**
	 * @param points all loops
	 * @param loopOffsets loop start indexes in points
	 * @return ngon or general poly
	 */
	public static IPolygon newPoly(Point3d[] points, int[] loopOffsets)
	{
		// Zero or one offset means a single loop holding all points.
		if (loopOffsets.length <= 1) return newPoly(points);
		return new GeneralPoly(points, loopOffsets);
	}

	public static IPolygon newPoly(Point3d[][] points)
	{
		// No loops gives an empty NGon; a single loop goes through the point-count rules of
		// newPoly(Point3d...).
		if (points.length == 0) return new NGon();
		if (points.length == 1) return newPoly(points[0]);
		return new GeneralPoly(points);
	}

	/**
	 * @param poly1
	 * @param poly2
	 * @return true if all loops and their contained points are equal
	 * considering winding direction and starting offsets
	 */
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2)
	{
		// Loops are matched by index; within each, poly2 is rotated so that its first point equal
		// to poly1's first point lines up, then both are walked forward. Example: A,B,C against
		// B,C,A finds startIx2 2, then compares B with index 0 and C with index 1, so they match;
		// A,B,C against A,C,B fails on B versus C.
		var loopCount = poly1.getNumLoops();
		if (loopCount != poly2.getNumLoops()) return false;
		for (var loopix=0; loopix<loopCount; loopix++)
		{
			var count = poly1.getNumPoints(loopix);
			if (count != poly2.getNumPoints(loopix)) return false;
			if (count == 0) return true;
			var startIx2 = -1;
			var p1 = poly1.getPoint(loopix, 0);
			for (var i=0; i<count; i++)
			{
				if (p1.equals(poly2.getPoint(loopix, i)))
				{
					startIx2 = i;
					break;
				}
			}
			if (startIx2 == -1) return false;
			var i=1;
			var j=(startIx2+1) % count;
			while(i<count)
			{
				var ppoly1 = poly1.getPoint(loopix, i);
				var ppoly2 = poly2.getPoint(loopix, j);
				if (!ppoly1.equals(ppoly2)) return false;
				i++;
				j = (j+1) % count;
			}
		}
		return true;
	}

	/**
	 * @param boundary output
	 * @param poly
	 */
	public static void getBoundary(List<ICurve> boundary, IPolygon poly)
	{
		for (var i=0; i<poly.getNumLoops(); i++)
		{
			// One extra slot repeats the first vertex so the PolyLine closes the loop: a
			// four-point loop gives five vertices.
			var verts = new Point3d[poly.getNumPoints(i)+1];
			for (var j=0; j<verts.length-1; j++)
			{
				verts[j] = poly.getPoint(i, j);
			}
			verts[verts.length-1] = verts[0];
			boundary.add(new PolyLine(verts));
		}
	}

	public static Point3d[] getAllVerts(IPolygon poly, boolean copy)
	{
		// Without copy, NGon and GeneralPoly return their own points array, so writes to the
		// result change the polygon.
		if (!copy && poly instanceof NGon) return ((NGon)poly).points;
		if (!copy && poly instanceof GeneralPoly) return ((GeneralPoly)poly).points;
		var numPoints = getNumVerts(poly);
		var ix = 0;
		// Other polygons are flattened loop after loop into a new array sized by getNumVerts.
		var points = new Point3d[numPoints];
		for (var i=0; i<poly.getNumLoops(); i++)
		{
			var numVerts = poly.getNumPoints(i);
			for (var j=0; j<numVerts; j++)
			{
				points[ix++] = poly.getPoint(i, j);
			}
		}
		return points;
	}

	public static int getNumVerts(IPolygon poly)
	{
		var count = 0;
		var numLoops = poly.getNumLoops();
		for (var i=0; i<numLoops; i++)
		{
			count += poly.getNumPoints(i);
		}
		return count;
	}

	public static Point3d[][] getLoops(IPolygon poly, boolean copy)
	{
		if (!copy && poly instanceof NGon) return new Point3d[][] {((NGon)poly).points};
		var loops = new Point3d[poly.getNumLoops()][];
		for (var i=0; i<loops.length; i++)
		{
			loops[i] = getLoop(poly, i, copy);
		}
		return loops;
	}

	public static int[] getLoopOffsets(IPolygon poly, boolean copy)
	{
		if (!copy && poly instanceof GeneralPoly) return ((GeneralPoly) poly).loopOffsets;
		var offsets = new int[poly.getNumLoops()];
		var offset = 0;
		// Offsets are running totals of loop sizes: loops of 3 and 4 points give [0, 3].
		for (var i=0; i<offsets.length; i++)
		{
			offsets[i] = offset;
			offset += poly.getNumPoints(i);
		}
		return offsets;
	}

	public static Point3d[] getLoop(IPolygon poly, int loop, boolean copy)
	{
		if (!copy && poly instanceof NGon)
		{
			// An NGon only has loop 0; this is checked only when assertions are enabled.
			assert loop == 0;
			return ((NGon)poly).points;
		}
		var numVerts = poly.getNumPoints(loop);
		var verts = new Point3d[numVerts];
		for (var i=0; i<numVerts; i++)
		{
			verts[i] = poly.getPoint(loop, i);
		}
		return verts;
	}

	public static boolean isConvex(IPolygon poly)
	{
		// Polygons with several loops count as non-convex and three-point loops as convex; any
		// other single loop is tested at 1e-6.
		if (poly.getNumLoops() != 1) return false;
		if (poly instanceof Triangle || poly.getNumPoints(0) == 3) return true;
		var verts = getLoop(poly, 0, false);
		return Util3D.isConvex(1e-6, verts);
	}

	public static void pickBox(Object source, int primIx, IPolygon poly,
		IIsectFilter filter, ConvexHull box, IBoxCollector isects)
		throws CancelObjectPicking
	{
		if (filter.acceptGeomType(source, GeomType.FACE))
		{
			// A convex polygon is tested as one piece against the box; its centroid and normal are
			// deferred in a supplier handed to the collector.
			if (isConvex(poly))
			{
				assert poly.getNumLoops() == 1;
				var numVerts = poly.getNumPoints(0);
				var verts = new Point3d[numVerts];
				for (var i=0; i<numVerts; i++)
				{
					verts[i] = poly.getPoint(0, i);
				}
				var plane = Util3D.simplePolygonPlane(Arrays.asList(verts), true);
				if (plane != null && box.intersectsConvexPoly(1e-6, plane, verts))
				{
					isects.addFace(source, primIx,
						() -> new Pair<>(Util3D.simplePolygonCentroid(verts),
							plane.getNormal()),
						IPrimElements.NONE);
				}
			}
			else
			{
				// Otherwise each triangle of the triangulation is tested; i advances by three
				// before any continue, so skipping a degenerate or missed triangle does not stall
				// the loop.
				var tris = poly.triangulate(1e-6);
				var tri = new Point3d[3];
				var plane = new Plane3d();
				var i=0;
				while(i<tris.indices.length)
				{
					tri[0] = tris.vertices[tris.indices[i++]];
					tri[1] = tris.vertices[tris.indices[i++]];
					tri[2] = tris.vertices[tris.indices[i++]];
					plane.set(true, tri);
					if (!plane.isValid()) continue;
					if (!box.intersectsConvexPoly(1e-6, plane, tri)) continue;
					var normal = plane.getNormal();
					isects.addFace(source, primIx,
						() -> new Pair<>(Util3D.simplePolygonCentroid(tri), normal),
						IPrimElements.NONE);
				}
			}
		}
		else if (filter.acceptGeomType(source, GeomType.FACE_EDGE))
		{
			// Face, edge and vertex are alternatives in this method: only the first type the
			// filter accepts is tested. Each edge touching the box adds its own entry.
			var numLoops = poly.getNumLoops();
			for (var i=0; i<numLoops; i++)
			{
				var numVerts = poly.getNumPoints(i);
				for (var j=0; j<numVerts; j++)
				{
					var p1 = poly.getPoint(i, j);
					// Modulo closes the loop with the edge from the last vertex back to vertex 0.
					var p2 = poly.getPoint(i, (j+1) % numVerts);
					if (!box.intersectsLineSeg(p1, p2, 1e-6)) continue;
					isects.addNonFace(source, primIx, IPrimElements.NONE);
				}
			}
		}
		else if (filter.acceptGeomType(source, GeomType.FACE_VERTEX))
		{
			var numLoops = poly.getNumLoops();
			for (var i=0; i<numLoops; i++)
			{
				var numVerts = poly.getNumPoints(i);
				for (var j=0; j<numVerts; j++)
				{
					if (!box.contains(poly.getPoint(i, j), 1e-6)) continue;
					isects.addNonFace(source, primIx, IPrimElements.NONE);
				}
			}
		}
	}

	public static void pickPoints(Object source, int primIx, IPolygon poly,
		IIsectCollector isects, IIsectFilter filter, IElemSource<Boolean> visFaceEdges,
		Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		// Unlike pickBox, face, vertex and edge are checked independently, so one call may report
		// all three kinds.
		if (filter.acceptGeomType(source, GeomType.FACE))
		{
			var plane = poly.getPlane(true);
			// A polygon without a valid plane gets no face hit, but its vertices and edges are
			// still checked below.
			if (!plane.isValid()) return;
			var isect = isectPolyRay(poly, plane, rayBegin, rayDirN, maxDist);
			if (isect != null)
			{
				isects.addFace(source, isect, primIx,
					() -> poly,
					plane::getNormal,
					IPrimElements.NONE);
			}
		}
		if (filter.acceptGeomType(source, GeomType.FACE_VERTEX))
		{
			getFaceVertices(source, primIx, poly, visFaceEdges, isects);
		}
		if (filter.acceptGeomType(source, GeomType.FACE_EDGE))
		{
			getClosestToEdges(source, primIx, poly, visFaceEdges, isects, rayBegin, rayDirN);
		}
	}

	private static void getFaceVertices(Object source, int primIx, IPolygon poly,
		IElemSource<Boolean> visFaceEdges,
		IIsectCollector isects)
	{
		var numLoops = poly.getNumLoops();
		var vOffset = 0;
		for (var i=0; i<numLoops; i++)
		{
			var numVerts = poly.getNumPoints(i);
			for (var j=0; j<numVerts; j++)
			{
				// visFaceEdges is indexed by vertex number across all loops, each entry flagging
				// the edge that starts at that vertex. A vertex counts as visible when either edge
				// touching it is: for j 0 in a four-point loop at offset 0, entries 0 and 3 are
				// read.
				var visible =
					visFaceEdges.getPrimVertElement(0, vOffset+j) ||
					visFaceEdges.getPrimVertElement(0, vOffset+(j+numVerts-1)%numVerts);
				if (visible)
				{
					var p = poly.getPoint(i, j);
					isects.addNonFace(source, p, GeomType.FACE_VERTEX, primIx, IPrimElements.NONE);
				}
			}
			vOffset += numVerts;
		}
	}

	private static void getClosestToEdges(Object source, int primIx, IPolygon poly,
		IElemSource<Boolean> visFaceEdges,
		IIsectCollector isects, Point3d rayBegin, Vector3d rayDirN)
	{
		var isect = new Point3d();
		var vix = 0;
		var numLoops = poly.getNumLoops();
		for (var i=0; i<numLoops; i++)
		{
			var numVerts = poly.getNumPoints(i);
			if (numVerts != 0)
			{
				var p1 = poly.getPoint(i, 0);
				// j runs up to numVerts inclusive so the last pass handles the closing edge from
				// the final vertex to vertex 0; vix keeps the same global edge numbering as
				// getFaceVertices.
				for (var j=1; j<=numVerts; j++)
				{
					var visible = visFaceEdges.getPrimVertElement(0, vix);
					var p2 = poly.getPoint(i, j % numVerts);
					if (visible)
					{
						// Fills the reused isect with a proximity point for the ray and this edge,
						// so it is copied before being stored; a false result adds nothing.
						var nonParallel = Inter3D.lineLineSegProximity(null, isect,
							rayBegin, rayDirN, p1, p2);
						if (nonParallel)
						{
							isects.addNonFace(source, new Point3d(isect), GeomType.FACE_EDGE,
								primIx, IPrimElements.NONE);
						}
					}
					p1 = p2;
					vix++;
				}
			}
		}
	}

	/**
	 * @param poly
	 * @param plane plane of the polygon
	 * @param rayBegin
	 * @param rayDir
	 * @param maxT
	 * @return intersection point inside the polygon or null if no intersection
	 */
	public static Point3d isectPolyRay(IPolygon poly, Plane3d plane,
		Point3d rayBegin, Vector3d rayDir, double maxT)
	{
		// The ray is cut with the plane within maxT at tolerance 1e-6, and the hit is kept only
		// when classify marks it positive.
		var isect = Inter3D.rayPlaneIntersection(rayBegin, rayDir, maxT, plane, 1e-6);
		if (isect == null) return null;
		return (poly.classify(isect, 1e-6).positive ? isect : null);
	}

	public static IPolygon reverse(IPolygon poly)
	{
		var numLoops = poly.getNumLoops();
		var loops = new Point3d[numLoops][];
		// Each loop's point order is reversed while loop order stays: A,B,C,D becomes D,C,B,A.
		// Rebuilding through newPoly reruns the choice of polygon type.
		for (var i=0; i<numLoops; i++)
		{
			var numVerts = poly.getNumPoints(i);
			var loop = new Point3d[numVerts];
			for (var j=0; j<numVerts; j++)
			{
				loop[numVerts-1-j] = poly.getPoint(i, j);
			}
			loops[i] = loop;
		}
		return PolyUtil.newPoly(loops);
	}

	protected static IFace.PointClassify classify(IPolygon poly, Point3d p, double tol)
	{
		if (poly.getNumLoops() == 0 || poly.getNumPoints(0) == 0) return IFace.PointClassify.OUTSIDE;
		if (poly.getNumLoops() == 1)
		{
			var numVerts = poly.getNumPoints(0);
			// A lone triangle uses the convex test with the caller's tol; everything else builds a
			// plane from the normal and first point and tests all loops.
			if (numVerts == 3)
			{
				return convert(Inter3D.classifyConvexPolyPoint(tol, p,
					poly.getPoint(0, 0), poly.getPoint(0, 1), poly.getPoint(0, 2)));
			}
		}
		var plane = new Plane3d(poly.getNormal(true), poly.getPoint(0, 0));
		var loops = PolyUtil.getLoops(poly, false);
		return convert(Inter3D.classifySimplePolyPoint(1e-6, p, plane, loops));
	}

	private static IFace.PointClassify convert(Inter3D.PointClassify pc)
	{
		// Any value other than INSIDE and ON_BOUNDARY maps to OUTSIDE.
		switch (pc)
		{
			case INSIDE: return IFace.PointClassify.INSIDE;
			case ON_BOUNDARY: return IFace.PointClassify.ON_BOUNDARY;
			default: return IFace.PointClassify.OUTSIDE;
		}
	}

	public static void generateManipHandles(IPolygon poly, Consumer<? super IHandle> handles)
	{
		var numLoops = poly.getNumLoops();
		for (var i=0; i<numLoops; i++)
		{
			var numVerts = poly.getNumPoints(i);
			for (var j=0; j<numVerts; j++)
			{
				handles.accept(new PolyUtil.VertHandle(poly, i, j));
			}
		}
		handles.accept(new PolyUtil.OffsetHandle(poly));
	}

	/**
	 * Handle that moves a single vertex within the plane of the polygon
	 */
	private static class VertHandle implements IHandle
	{
		private IPolygon geom;
		private final int loop;
		private final int vert;
		/**
		 * Copy of the loops made in begin and edited by modify; modify before begin throws
		 * NullPointerException.
		 */
		private Point3d[][] d_loops;

		public VertHandle(IPolygon geom, int loop, int vert)
		{
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this) return true;
			if (!(obj instanceof VertHandle)) return false;
			var handle = (VertHandle)obj;
			// Equality depends on the loop and vertex indices only, not on which polygon the
			// handle edits.
			return handle.loop == loop && handle.vert == vert;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(getLocation()));
		}

		protected Point3d getLocation()
		{
			return geom.getPoint(loop, vert);
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			// Dragging is restricted to the polygon's plane as it is at the time of this call.
			var editPlane = geom.getPlane(true);
			return new PlanarConstraint(editPlane);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_loops = PolyUtil.getLoops(geom, true);
		}

		@Override
		public IPolygon modify(Point3d newLoc)
		{
			d_loops[loop][vert] = newLoc;
			// Each step rebuilds through newPoly, so the type can change: a Quad whose vertex is
			// dragged until the loop turns concave becomes an NGon.
			geom = PolyUtil.newPoly(d_loops);
			return geom;
		}

		@Override
		public Object end()
		{
			d_loops = null;
			return geom;
		}
	}

	private static class OffsetHandle extends APlaneHandle<IPolygon>
	{
		public OffsetHandle(IPolygon geom)
		{
			super(geom);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Requires both the base handle's equality and the OffsetHandle type.
			return super.equals(obj) && obj instanceof OffsetHandle;
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(getManipGeom());
		}

		@Override
		protected Vector3d getPlaneNormal(IPolygon geom)
		{
			return geom.getNormal(true);
		}

		@Override
		protected IPolygon modify(IPolygon origGeom, double offset)
		{
			// Translates origGeom by offset times the normal from getNormal(true): a normal of
			// (0,0,1) with offset 2 shifts every point by (0,0,2).
			var normal = origGeom.getNormal(true);
			var xform = TransformUtil.translate(
				normal.x*offset, normal.y*offset, normal.z*offset);
			return origGeom.transform(xform.getInfo(), 1);
		}
	}
}

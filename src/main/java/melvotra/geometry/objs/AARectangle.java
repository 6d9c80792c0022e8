/*
 * Represents a rectangle lying in one of the three axis planes. d_planeVal holds the fixed
 * coordinate along the normal axis, and the four bounds hold the extent in the two remaining axes:
 * world y and z for X, x and z for Y, x and y for Z. Corners, normals, bounding boxes and point
 * classification all map between those local bounds and world space by the same switch on d_plane,
 * and flipped reverses both the winding and the normal. Transforms keep the rectangle only when
 * the transform accepts aligned motion; otherwise it becomes a Quad. Manipulation handles build a
 * new immutable instance on each drag.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * An axis-aligned rectangle. Can be degenerate (points, lines).
 */
public class AARectangle extends AFace implements IPolygon, IManipulatable
{
	static final long serialVersionUID = 1L;
	/**
	 * Any other value falls into the Z branches of getPoint, classify and getNormalIfValid, but
	 * makes getPlaneIfValid return null and adds nothing in getBoundingBox.
	 */
	public static final byte X=0, Y=1, Z=2; // the plane that is not changing
	public final byte d_plane;
	public final double d_planeVal;
	/**
	 * These are bounds in the plane's local axes, not world x and y: for plane X, d_minx and
	 * d_maxx span world y, and d_miny and d_maxy span world z. Only construct sorts them into min
	 * and max order.
	 */
	public final double d_minx, d_miny, d_maxx, d_maxy;
	/**
	 * When set, the corner order is reversed and the normal faces the negative axis.
	 */
	public final boolean flipped;

	public AARectangle()
	{
		// Unit square from (0,0) to (1,1) in the z=0 plane, unflipped.
		this(Z, 0, 0, 0, 1, 1, false);
	}

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy, boolean flipped)
	{
		d_minx=minx; d_miny=miny;
		d_maxx=maxx; d_maxy=maxy;
		d_plane=plane; d_planeVal=planeVal;
		this.flipped = flipped;
	}

	public IPolygon optimize(IPointOptimizer pool)
	{
		return this;
	}

	/**
	 * Picks the plane from the first coordinate on which p1 and p2 agree within tol, testing x,
	 * then y, then z, and takes the plane value from p1. The other two coordinates are sorted into
	 * min and max. Points sharing two coordinates, such as (0,0,0) and (0,0,4), give plane X with
	 * a local x range of 0..0, which is a line. Returns null when no coordinate agrees.
	 */
	public static AARectangle construct(Point3d p1, Point3d p2, double tol, boolean flipped)
	{
		final byte plane;
		final double planeVal;
		final double minx, maxx, miny, maxy;

		if (theUtil.eq(p1.x, p2.x, tol))
		{
			plane=X; planeVal=p1.x;
			minx = Math.min(p1.y, p2.y);
			maxx = Math.max(p1.y, p2.y);
			miny = Math.min(p1.z, p2.z);
			maxy = Math.max(p1.z, p2.z);
		}
		else if (theUtil.eq(p1.y, p2.y, tol))
		{
			plane=Y; planeVal=p1.y;
			minx = Math.min(p1.x, p2.x);
			maxx = Math.max(p1.x, p2.x);
			miny = Math.min(p1.z, p2.z);
			maxy = Math.max(p1.z, p2.z);
		}
		else if (theUtil.eq(p1.z, p2.z, tol))
		{
			plane=Z; planeVal=p1.z;
			minx = Math.min(p1.x, p2.x);
			maxx = Math.max(p1.x, p2.x);
			miny = Math.min(p1.y, p2.y);
			maxy = Math.max(p1.y, p2.y);
		}
		else
			return null;

		return new AARectangle(plane, planeVal, minx, miny, maxx, maxy, flipped);
	}

	public AARectangle flipOrient()
	{
		return new AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, !flipped);
	}

	/**
	 * Widens the given box in place by two opposite corners and returns that same box, so callers
	 * can accumulate several shapes into one box.
	 */
	public AABox getBoundingBox(AABox bb)
	{
		switch (d_plane)
		{
		case X:
			bb.addPoint(d_planeVal, d_minx, d_miny);
			bb.addPoint(d_planeVal, d_maxx, d_maxy);
			break;

		case Y:
			bb.addPoint(d_minx, d_planeVal, d_miny);
			bb.addPoint(d_maxx, d_planeVal, d_maxy);
			break;

		case Z:
			bb.addPoint(d_minx, d_miny, d_planeVal);
			bb.addPoint(d_maxx, d_maxy, d_planeVal);
			break;
		}

		return bb;
	}

	public void getBoundary(List<ICurve> boundary)
	{
		PolyUtil.getBoundary(boundary, this);
	}

	public Point2d getMin()
	{
		return new Point2d(d_minx, d_miny);
	}

	public Point2d getMax()
	{
		return new Point2d(d_maxx, d_maxy);
	}

	public IDOF getDOF() { return IDOF.FREE; }

	public IDOF getRetainingDOF() { return IDOF.ALIGNED; }

	/**
	 * Maps only the two extreme corners of the bounding box and rebuilds the rectangle with
	 * construct. This holds while the transform keeps both corners in a common axis plane. The
	 * result keeps the current flipped state.
	 */
	private AARectangle transformAligned(TransformInfo xform)
	{
		final Matrix4d mat = xform.getMatrix();
		final AABox bb = getBoundingBox(new AABox());

		final Point3d min = Util3D.xform(mat, bb.getMin());
		final Point3d max = Util3D.xform(mat, bb.getMax());

		return construct(min, max, 1e-09, this.flipped);
	}

	/**
	 * When GeomUtil.test reports option 1, the rectangle type is kept, but only if the transform
	 * accepts aligned motion. Otherwise the four corners are transformed into a Quad.
	 */
	public IPolygon transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		else if ((GeomUtil.test(options, 1))
				&& ti.isAccepted(IDOF.ALIGNED))
		{
			/* keep as rectangle if got aligned transform */
			return transformAligned(ti);
		}
		else
			return toQuad(ti.getMatrix());
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AARectangle))
			return false;
		AARectangle rect = (AARectangle)obj;

		// Uses exact double and point comparison with no tolerance. The fields compared here are
		// the ones summed in hashCode, so equal rectangles hash equally.
		return this.d_plane == rect.d_plane
				&& this.d_planeVal == rect.d_planeVal
				&& this.getMin().equals(rect.getMin())
				&& this.getMax().equals(rect.getMax())
				&& this.flipped == rect.flipped;
	}

	public int hashCode()
	{
		int h = d_plane
				+ theUtil.hashCode(d_planeVal)
				+ getMin().hashCode()
				+ getMax().hashCode()
				+ Boolean.hashCode(flipped);

		return h;
	}

	public Quad toQuad(Matrix4d parentXform)
	{
		// Corners come from getPoint, so a flipped rectangle yields the reversed winding. A null
		// matrix leaves them untransformed, which triangulate relies on.
		final Point3d p1 = getPoint(0, 0);
		final Point3d p2 = getPoint(0, 1);
		final Point3d p3 = getPoint(0, 2);
		final Point3d p4 = getPoint(0, 3);

		if (parentXform != null)
		{
			// getPoint builds new points on each call, so transforming them in place leaves this
			// rectangle unchanged.
			parentXform.transform(p1);
			parentXform.transform(p2);
			parentXform.transform(p3);
			parentXform.transform(p4);
		}

		return new Quad(p1, p2, p3, p4);
	}

	public Vector3d getNormalIfValid(boolean ccw)
	{
		final Vector3d norm;

		switch (d_plane)
		{
		case X: norm = new Vector3d(1, 0, 0); break;
		case Y: norm = new Vector3d(0, 1, 0); break;
		default: norm = new Vector3d(0, 0, 1); break;
		}

		// Asking for ccw on an unflipped rectangle gives the positive axis. Asking for cw, or
		// being flipped, negates it, and both together cancel out.
		if (ccw == flipped) norm.negate();
		return norm;
	}

	public Plane3d getPlaneIfValid(boolean ccw)
	{
		final Plane3d result;

		switch (d_plane)
		{
		// Plane equation a*x+b*y+c*z+d=0 with d = -planeVal, so plane X at 5 gives x - 5 = 0.
		case X: result = new Plane3d(+1,0,0, -d_planeVal); break;
		case Y: result = new Plane3d(0,+1,0, -d_planeVal); break;
		case Z: result = new Plane3d(0,0,+1, -d_planeVal); break;
		default: return null;
		}

		if (ccw == flipped) result.negateEq();
		return result;
	}

	public int getNumLoops() { return 1; }

	public int getNumPoints(int loop) { assert loop==0; return 4;}

	public Point3d getPoint(int loop, int ix)
	{
		assert (ix < 4 && loop==0);
		// Reversing the index mirrors the winding: when flipped, index 0 returns the corner that
		// index 3 gives otherwise.
		if (flipped) ix = 3-ix;

		switch (d_plane)
		{
		case X:
			switch (ix)
			{
			case 0: return new Point3d(d_planeVal, d_minx, d_miny);
			case 1: return new Point3d(d_planeVal, d_maxx, d_miny);
			case 2: return new Point3d(d_planeVal, d_maxx, d_maxy);
			default: return new Point3d(d_planeVal, d_minx, d_maxy);
			}

		case Y:
			switch (ix)
			{
			// In every plane the unflipped order winds counterclockwise when seen from the
			// positive axis, matching getNormalIfValid(true). For Y the local axes are world x and
			// z, and going around +y needs (minx,maxy) second rather than (maxx,miny).
			case 0: return new Point3d(d_minx, d_planeVal, d_miny);
			case 1: return new Point3d(d_minx, d_planeVal, d_maxy);
			case 2: return new Point3d(d_maxx, d_planeVal, d_maxy);
			default: return new Point3d(d_maxx, d_planeVal, d_miny);
			}

		default:
			switch (ix)
			{
			case 0: return new Point3d(d_minx, d_miny, d_planeVal);
			case 1: return new Point3d(d_maxx, d_miny, d_planeVal);
			case 2: return new Point3d(d_maxx, d_maxy, d_planeVal);
			default: return new Point3d(d_minx, d_maxy, d_planeVal);
			}

		}
	}

	/**
	 * Simply transforms into a quad and triangulates that.
	 */
	public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
	{
		return toQuad(null).triangulate(errorTol, ccw);
	}

	public PointClassify classify(Point3d p, double tol)
	{
		switch (d_plane)
		{
		// Only the two in-plane coordinates are tested. The coordinate along the normal is not
		// examined, so the point is classified by its projection onto the plane.
		case X: return classify(p.y, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
		case Y: return classify(p.x, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
		default: return classify(p.x, p.y, d_minx, d_maxx, d_miny, d_maxy, tol);
		}
	}

	/** 2D point classification */
	private static PointClassify classify(double lx, double ly,
			double minx, double maxx, double miny, double maxy,
			double tol)
	{
		// First rejects points outside the bounds compared with tolerance, then reports
		// ON_BOUNDARY when any coordinate is within tol of an edge. For example, with bounds 0..1
		// by 0..1, the point (0.5, 0) is in range and matches miny, so it lies on the boundary.
		if (!(theUtil.ge(lx, minx, tol) && theUtil.le(lx, maxx, tol)
				&& theUtil.ge(ly, miny, tol) && theUtil.le(ly, maxy, tol)))
			return PointClassify.OUTSIDE;
		else if (theUtil.eq(lx, minx, tol) || theUtil.eq(lx, maxx, tol)
				|| theUtil.eq(ly, miny, tol) || theUtil.eq(ly, maxy, tol))
			return PointClassify.ON_BOUNDARY;
		else
			return PointClassify.INSIDE;
	}

	/**
	 * Each of the four corner handles owns one min-or-max x slot and one min-or-max y slot; a
	 * fifth handle moves the whole plane.
	 */
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		handles.accept(new VertHandle(this, VertHandle.MIN_X, VertHandle.MIN_Y));
		handles.accept(new VertHandle(this, VertHandle.MIN_X, VertHandle.MAX_Y));
		handles.accept(new VertHandle(this, VertHandle.MAX_X, VertHandle.MIN_Y));
		handles.accept(new VertHandle(this, VertHandle.MAX_X, VertHandle.MAX_Y));
		handles.accept(new PlaneHandle(this));
	}

	/**
	 * Handle to translate the plane along its normal
	 */
	public static class PlaneHandle extends APlaneHandle<AARectangle>
	{
		public PlaneHandle(AARectangle geom)
		{
			super(geom);
		}

		public boolean equals(Object obj)
		{
			// Adds a type check to the base equality, so only another PlaneHandle can match.
			return super.equals(obj) && (obj instanceof PlaneHandle);
		}

		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(getManipGeom());
		}

		protected Vector3d getPlaneNormal(AARectangle geom)
		{
			return geom.getPlane(true).getNormal();
		}

		protected AARectangle modify(AARectangle origGeom, double offset)
		{
			// Only the plane value moves, shifted along the positive axis by offset. Bounds and
			// orientation carry over, so the shape is unchanged.
			final AARectangle out = new AARectangle(
					origGeom.d_plane,
					origGeom.d_planeVal+offset,
					origGeom.d_minx,
					origGeom.d_miny,
					origGeom.d_maxx,
					origGeom.d_maxy,
					origGeom.flipped);
			return out;
		}
	}

	public static class VertHandle implements IHandle
	{
		/** index of min x value */
		public static final int MIN_X=0;
		/** index of min y value */
		public static final int MIN_Y=1;
		/** index of max x value */
		public static final int MAX_X=2;
		/** index of max y value */
		public static final int MAX_Y=3;

		/**
		 * Replaced on every modify call, so end and getLocation report the latest drag result
		 * rather than the rectangle the handle started with.
		 */
		private AARectangle geom;
		/**
		 * Clip limits indexed like getCoords. The two slots this handle moves are opened to the
		 * extreme values, and the other two keep the opposite edges, so a dragged corner can reach
		 * those edges but not cross them.
		 */
		private final double[] bounds;
		/** which components will be handled by this handle */
		private final int[] coords;

		public VertHandle(AARectangle geom, int coordx, int coordy)
		{
			this.geom=geom;

			// MIN slots take -Double.MAX_VALUE and MAX slots take +Double.MAX_VALUE, so a slot's
			// own bound never restricts it.
			final double[] maxBounds = { -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };

			this.bounds = getCoords(geom);

			// For a 0..2 by 0..3 rectangle and the (MAX_X, MIN_Y) handle, bounds become [0, -MAX,
			// +MAX, 3]. Local x is therefore clipped at 0 from below and local y at 3 from above.
			this.bounds[coordx] = maxBounds[coordx];
			this.bounds[coordy] = maxBounds[coordy];
			this.coords = new int[] { coordx, coordy };
		}

		public boolean equals(Object obj)
		{
			// Equality depends only on which two slots are moved, not on the rectangle, so handles
			// for the same corner of different rectangles compare equal.
			return obj==this ||
					(obj instanceof VertHandle
					&& Arrays.equals(((VertHandle)obj).coords, this.coords));
		}

		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		private static double[] getCoords(AARectangle geom)
		{
			// Returns a fresh array on every call, ordered by the MIN_X..MAX_Y constants, so
			// callers may overwrite its entries.
			final double[] verts = new double[4];

			verts[MIN_X] = geom.d_minx;
			verts[MIN_Y] = geom.d_miny;
			verts[MAX_X] = geom.d_maxx;
			verts[MAX_Y] = geom.d_maxy;

			return verts;
		}

		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(getLocation()));
		}

		protected Point3d getLocation()
		{
			final double[] verts = getCoords(geom);

			final double lx = verts[coords[0]];
			final double ly = verts[coords[1]];
			final double lz = geom.d_planeVal;

			// Reverses the projection in modify: the two local values go back to their world axes,
			// and the plane value fills the normal axis.
			switch (geom.d_plane)
			{
			case AARectangle.X:
				return new Point3d(lz,lx,ly);
			case AARectangle.Y:
				return new Point3d(lx,lz,ly);
			case AARectangle.Z:
				return new Point3d(lx,ly,lz);
			default:
				assert false;
				return null;
			}
		}

		public ISnapConstraint getConstraint(Point3d p)
		{
			// Keeps dragging inside the rectangle's plane.
			return new PlanarConstraint(geom.getPlane(true));
		}

		public void begin(Point3d p, melvotra.scene3d.picking.ISnapConstraint constraint)
		{
		}

		public AARectangle modify(Point3d p) throws ManipException
		{
			double lx;
			double ly;

			// Drops the coordinate along the normal, using the same local axes as getPoint.
			switch(geom.d_plane)
			{
			case AARectangle.X:
				lx=p.y;
				ly=p.z; break;
			case AARectangle.Y:
				lx=p.x;
				ly=p.z; break;
			case AARectangle.Z:
				lx=p.x;
				ly=p.y; break;
			default:
				throw new ManipException();
			}

			// clip to bounds!
			if (lx < bounds[0])
				lx=bounds[0];
			else if (lx > bounds[2])
				lx=bounds[2];
			// Clipping uses the opposite edges captured at construction. Those edges stay fixed
			// because this handle never writes their slots, and a drag exactly onto one leaves a
			// zero-width rectangle.
			if (ly < bounds[1])
				ly=bounds[1];
			else if (ly > bounds[3])
				ly=bounds[3];

			// Starts from the current rectangle, so the two slots this handle does not own keep
			// their values.
			final double[] verts = getCoords(geom);

			verts[coords[0]] = lx;
			verts[coords[1]] = ly;

			geom = new AARectangle(geom.d_plane, geom.d_planeVal, verts[0], verts[1], verts[2], verts[3], geom.flipped);

			return geom;
		}

		public Object end()
		{
			// Returns the last rectangle built by modify, or the original one if no drag happened.
			return geom;
		}
	}
}

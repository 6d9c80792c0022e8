/*
 * Wraps a single location as a pickable, draggable primitive. Transforms and pool optimization
 * return new Point instances and never alter loc. Picking reports the location as a VERTEX hit
 * when the filter accepts that type; box picking also requires the region to contain it within
 * 1e-6. The single handle rebuilds the Point on every modify and needs no setup in begin.
 */
package melvotra.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class Point extends APrimitive implements IPrimitive, IManipulatable
{
	private static final long serialVersionUID = 1L;
	/**
	 * The constructor stores the given Point3d directly, so this field refers to the same object
	 * the caller passed in.
	 */
	public final Point3d loc;

	public Point(Point3d location)
	{
		loc = location;
	}

	public Point newPoint(Point3d loc)
	{
		return new Point(loc);
	}

	@Override
	public Point optimize(IPointOptimizer pool)
	{
		var nloc = pool.getExisting(loc);
		// Reference comparison: when the pool hands back the very same instance, this Point is
		// reused instead of allocating another.
		return nloc != loc ? newPoint(nloc) : this;
	}

	@Override
	public int hashCode()
	{
		// Derived from loc alone, matching equals, so Points at equal coordinates hash alike.
		return 65087 + loc.hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		return o == this || (o instanceof Point && ((Point)o).loc.equals(loc));
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		// Grows the caller's box in place and returns that same box.
		aabb.add(loc);
		return aabb;
	}

	@Override
	public boolean getBakeTransform()
	{
		return true;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IPrimitive transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity()) return this;
		return newPoint(Util3D.xform(ti.getMatrix(), loc));
	}

	@Override
	public int getPrimType()
	{
		return 4;
	}

	@Override
	public void pickBox(Object source,
		IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
	{
		if (filter.acceptGeomType(source, GeomType.VERTEX) && region.contains(loc, 1e-6))
		{
			isects.addNonFace(source, 0 , NO_ELEMENTS);
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
		Object source, IElemSource<Boolean> creases, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if (filter.acceptGeomType(source, GeomType.VERTEX))
		{
			// No distance test against the ray or maxDist happens here; the collector receives loc
			// itself with prim index 0.
			isects.addNonFace(source, loc, GeomType.VERTEX, 0,
				NO_ELEMENTS);
		}
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		handles.accept(new Handle(this));
	}

	protected static class Handle implements IHandle
	{
		private Point geom;

		public Handle(Point geom)
		{
			this.geom = geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			// Any two Point handles are equal regardless of which Point they wrap, since only the
			// class is compared.
			return obj != null && obj.getClass().equals(getClass());
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(geom);
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{}

		@Override
		public Object modify(Point3d newLoc)
		{
			// Each drag step replaces geom, so end returns the Point at the latest location.
			geom = geom.newPoint(newLoc);
			return geom;
		}

		@Override
		public Object end()
		{
			return geom;
		}
	}
}

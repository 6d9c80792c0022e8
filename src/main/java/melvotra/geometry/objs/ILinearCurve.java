/*
 * Describes a curve made of straight segments between indexed vertices and lets it be edited point
 * by point. close() returns the curve itself when already closed, or wraps it in a
 * ClosedLinearCurve when its end vertices coincide. generateManipHandles emits one Handle per
 * vertex. A drag must call begin, which snapshots every vertex, then modify for each new location,
 * which swaps one vertex and builds a fresh curve via newCurve, then end, which drops the
 * snapshot.
 */
package melvotra.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public interface ILinearCurve extends ICurve, IManipulatable
{
	/**
	 * @return verts in consecutive line segments
	 */
	public int getNumVerts();

	/**
	 * @param ix index
	 * @return point
	 */
	public Point3d getVert(int ix);

	@Override
	public ILinearCurve transform(TransformInfo ti, int options);

	public ILinearCurve newCurve(Point3d... points);

	@Override
	public ILinearCurve reverse();

	@Override
	public ILinearCurve optimize(IPointOptimizer pool);

	/**
	 * @return closed curve or null
	 */
	public default ICurve close()
	{
		if (isClosed()) return this;
		// Needs at least three vertices with equal first and last points, so A,B,A qualifies; any
		// other open curve yields null.
		if (getNumVerts() > 2 && (getVert(0).equals(getVert(getNumVerts()-1))))
		{
			return new ClosedLinearCurve(this);
		}
		else
		{
			return null;
		}
	}

	@Override
	public default void generateManipHandles(Consumer<? super IHandle> handles)
	{
		for (int i=0; i<getNumVerts(); i++)
		{
			handles.accept(new Handle(this, i));
		}
	}

	public static class Handle implements IHandle
	{
		private ILinearCurve d_geom;
		private final int d_ix;
		private Point3d[] t_verts;

		public Handle(ILinearCurve geom, int ix)
		{
			d_geom = geom;
			d_ix = ix;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Handles compare by vertex index only, so handles for index 2 on two different curves
			// are equal.
			return obj == this || (obj instanceof Handle && ((Handle)obj).d_ix == d_ix);
		}

		@Override
		public IGeomNode getGeom()
		{
			return GeomNodeUtil.newNode(new Point(d_geom.getVert(d_ix)));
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
		{
			t_verts = new Point3d[d_geom.getNumVerts()];
			for (int i=0; i<t_verts.length; i++)
			{
				t_verts[i] = d_geom.getVert(i);
			}
		}

		@Override
		public Object modify(Point3d newLoc)
		{
			t_verts[d_ix] = newLoc;
			// Calling modify before begin throws NullPointerException because t_verts is still
			// null; d_geom is replaced on each step, so end returns the last curve built.
			d_geom = d_geom.newCurve(t_verts);
			return d_geom;
		}

		@Override
		public Object end()
		{
			t_verts = null;
			return d_geom;
		}
	}
}

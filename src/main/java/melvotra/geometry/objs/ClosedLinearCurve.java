/*
 * Wraps a linear curve whose first and last vertices coincide and reports it as closed, passing
 * geometry, picking and vertex queries straight to that base curve. Operations that produce a new
 * curve (transform, reverse, optimize, newCurve) rewrap the base's result. Transform and optimize
 * return this same object when the base comes back unchanged. Manipulation handles come from the
 * base and are wrapped so that each edit result is rewrapped as a closed curve. The handle for the
 * first vertex also moves the duplicate closing vertex.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class ClosedLinearCurve extends ACurve implements ILinearCurve, IManipulatable {

	public static final long serialVersionUID = 4032153402700153011L;
	public static final long serialVersionUID_old = 8783959934722819851L;

	public final ILinearCurve base;

	/**
	 * The base must have at least three vertices, with the last equal to the first within 1e-9;
	 * these checks run only when assertions are enabled.
	 */
	public ClosedLinearCurve(ILinearCurve base) {
		assert base.getNumVerts() >= 3;
		assert base.getVert(0).epsilonEquals(base.getVert(base.getNumVerts()-1), 1e-9);
		this.base = base;
	}

	@Override
	public ILinearCurve transform(TransformInfo ti, int options) {
		ILinearCurve newBase = base.transform(ti, options);
		if (newBase == base) {
			return this;
		}
		return new ClosedLinearCurve(newBase);
	}

	@Override
	public ClosedLinearCurve reverse() {
		return new ClosedLinearCurve(base.reverse());
	}

	@Override
	public ILinearCurve optimize(IPointOptimizer pool) {
		ILinearCurve newBase = base.optimize(pool);
		if (newBase == base) {
			return this;
		}
		return new ClosedLinearCurve(newBase);
	}

	@Override
	public Mesh getSegments(double errorTol) {
		return base.getSegments(errorTol);
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		return base.project(p, tol);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		return base.getBoundingBox(aabb);
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public IDOF getDOF() {
		return base.getDOF();
	}

	@Override
	public IDOF getRetainingDOF() {
		return base.getRetainingDOF();
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		base.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		base.pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public int getNumVerts() {
		return base.getNumVerts();
	}

	@Override
	public Point3d getVert(int ix) {
		return base.getVert(ix);
	}

	@Override
	public ILinearCurve newCurve(Point3d... points) {
		return new ClosedLinearCurve(base.newCurve(points));
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		// Bases that are not manipulatable yield no handles at all.
		if (!(base instanceof IManipulatable)) {
			return;
		}
		List<IHandle> baseHandles = new ArrayList<>();
		base.generateManipHandles(baseHandles::add);
		// The base's last handle is dropped, so m stops one short of the end; only the handle at
		// index 0 is marked first, and only it rewrites the closing vertex when edited.
		for(int m = 0; m < baseHandles.size()-1; m++) {
			handles.accept(new Handle(base, baseHandles.get(m), m==0));
		}
	}

	/**
	 * Forwards every call to one base handle and rewraps its modify and end results as closed
	 * curves.
	 */
	private static class Handle implements IHandle {

		private final ILinearCurve d_baseCurve;
		private final IHandle d_base;
		private final boolean d_first;

		public Handle(ILinearCurve baseCurve, IHandle baseHandle, boolean first) {
			d_baseCurve = baseCurve;
			d_base = baseHandle;
			d_first = first;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality looks at the wrapped base handle and the first flag only, not at the base
			// curve.
			return obj == this || obj instanceof Handle && ((Handle)obj).d_base.equals(d_base) && ((Handle)obj).d_first == d_first;
		}

		@Override
		public IGeomNode getGeom() {
			return d_base.getGeom();
		}

		@Override
		public Pair<SnapMode,IIsectFilter> getPickFilter() {
			return d_base.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return d_base.getConstraint(handleLoc);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			d_base.begin(handleLoc, constraint);
		}

		@Override
		public Object modify(Point3d newLoc) throws ManipException {
			return modify( d_base.modify(newLoc) );
		}

		@Override
		public Object end() {
			return modify( d_base.end() );
		}

		/**
		 * Any result that is not a linear curve yields null. For the first handle, vertices 0 to
		 * n-2 are copied and the last slot is set to the new first point, so an edited A',B,C,A
		 * becomes A',B,C,A'. Slot 0 and the last slot then hold the same Point3d object. The array
		 * is rebuilt through the stored base curve's newCurve, so the closure assertion holds.
		 */
		private Object modify(Object baseObj) {
			if (baseObj instanceof ILinearCurve) {
				ILinearCurve lcurve = (ILinearCurve)baseObj;
				if (!d_first) {
					return new ClosedLinearCurve(lcurve);
				}
				Point3d[] points = new Point3d[lcurve.getNumVerts()];
				for(int m = 0; m < lcurve.getNumVerts()-1; m++) {
					points[m] = lcurve.getVert(m);
				}
				points[points.length-1] = points[0];
				return new ClosedLinearCurve(d_baseCurve.newCurve(points));
			}
			return null;
		}
	}

}

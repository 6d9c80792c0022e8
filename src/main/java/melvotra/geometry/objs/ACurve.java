package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;

/** Base of curves: picking and bounds go through the curve's line segments. */
public abstract class ACurve extends APrimitive implements ICurve
{
   private static final long serialVersionUID = 1L;

   protected static final double PICK_TOL = 1e-3;

   @Override public int getPrimType()
   {
      return 2;
   }

   @Override public AABox getBoundingBox(AABox aabb)
   {
      return getSegments(PICK_TOL).getBoundingBox(aabb);
   }

   @Override public IDOF getDOF()
   {
      return IDOF.FREE;
   }

   @Override public IDOF getRetainingDOF()
   {
      return IDOF.FREE;
   }

   @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
      ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
   {
      if (filter.acceptGeomType(source, GeomType.EDGE) || filter.acceptGeomType(source, GeomType.EDGE_VERTEX)) {
         getSegments(PICK_TOL).pickBox(source, Elements.ALL_CREASE, filter, region, new AdjustIxBoxCollector(isects, i -> 0));
      }
   }

   @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
      IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
   {
      getSegments(PICK_TOL).pickPoints(new AdjustIxIsectCollector(isects, i -> 0), filter, source, Elements.ALL_CREASE,
         rayBegin, rayDirN, maxDist, tester);
   }
}

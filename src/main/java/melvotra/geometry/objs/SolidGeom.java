package melvotra.geometry.objs;

import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;

/** Marks its base geometry as a closed solid. */
public class SolidGeom implements IProxyGeom
{
   private static final long serialVersionUID = 1L;

   public final IGeom base;

   public SolidGeom(IGeom base)
   {
      this.base = base;
   }

   @Override public IGeom getBase()
   {
      return base;
   }

   @Override public SolidGeom modify(IGeom newBase)
   {
      return newBase == base? this : new SolidGeom(newBase);
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof SolidGeom && ((SolidGeom)obj).base.equals(base);
   }

   @Override public int hashCode()
   {
      return 0x501d ^ base.hashCode();
   }

   @Override public boolean isShell()
   {
      return false;
   }

   @Override public boolean isManifold()
   {
      return base.isManifold();
   }

   @Override public IGeom optimize(IPointOptimizer pool)
   {
      return modify(base.optimize(pool));
   }

   @Override public AABox getBoundingBox(AABox aabb)
   {
      return base.getBoundingBox(aabb);
   }

   @Override public IDOF getDOF()
   {
      return base.getDOF();
   }

   @Override public IDOF getRetainingDOF()
   {
      return base.getRetainingDOF();
   }

   @Override public IGeom transform(TransformInfo ti, int options)
   {
      return modify(base.transform(ti, options));
   }

   @Override public boolean isAxisAlignedBlock(TransformInfo parentXform)
   {
      return base.isAxisAlignedBlock(parentXform);
   }

   @Override public boolean getBakeTransform()
   {
      return base.getBakeTransform();
   }

   @Override public boolean canExplode()
   {
      return true;
   }

   @Override public int getNumPrims(int types)
   {
      return base.getNumPrims(types);
   }

   @Override public Iterator<Byte> iteratePrimTypes(int offset)
   {
      return base.iteratePrimTypes(offset);
   }

   @Override public Collection<IGeom> explode(Collection<IGeom> prims)
   {
      if (base.canExplode()) {
         return base.explode(prims);
      }
      prims.add(base);
      return prims;
   }

   @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
      ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
   {
      base.pickBox(source, visFaceEdges, filter, region, isects);
   }

   @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
      IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
   {
      base.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
   }

   @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
   {
      base.find(test, result);
   }

   @Override public void getAll(IResult<? super IPrimitive> result)
   {
      base.getAll(result);
   }
}

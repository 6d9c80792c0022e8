package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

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

/** Geometries side by side; their primitives are numbered in child order. */
public class GeomGroup implements IGeom
{
   private static final long serialVersionUID = 1L;

   public final List<IGeom> children;

   public GeomGroup(Collection<? extends IGeom> children)
   {
      this.children = new ArrayList<>(children);
   }

   public GeomGroup newGroup(List<IGeom> newChildren)
   {
      return new GeomGroup(newChildren);
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof GeomGroup && ((GeomGroup)obj).children.equals(children);
   }

   @Override public int hashCode()
   {
      return 0x6e0c ^ children.hashCode();
   }

   @Override public boolean isManifold()
   {
      return !children.isEmpty() && children.stream().allMatch(IGeom::isManifold);
   }

   @Override public IGeom optimize(IPointOptimizer pool)
   {
      final List<IGeom> result = new ArrayList<>(children.size());
      boolean changed = false;
      for (IGeom child : children) {
         final IGeom opt = child.optimize(pool);
         changed |= opt != child;
         result.add(opt);
      }
      return changed? newGroup(result) : this;
   }

   @Override public AABox getBoundingBox(AABox aabb)
   {
      for (IGeom child : children) {
         child.getBoundingBox(aabb);
      }
      return aabb;
   }

   @Override public IDOF getDOF()
   {
      final List<IDOF> dofs = new ArrayList<>();
      children.forEach(c -> dofs.add(c.getDOF()));
      return IDOF.group(dofs);
   }

   @Override public IDOF getRetainingDOF()
   {
      final List<IDOF> dofs = new ArrayList<>();
      children.forEach(c -> dofs.add(c.getRetainingDOF()));
      return IDOF.group(dofs);
   }

   @Override public IGeom transform(TransformInfo ti, int options)
   {
      if (ti.isIdentity()) {
         return this;
      }
      final List<IGeom> result = new ArrayList<>(children.size());
      for (IGeom child : children) {
         result.add(child.transform(ti, options));
      }
      return newGroup(result);
   }

   @Override public boolean isAxisAlignedBlock(TransformInfo parentXform)
   {
      return !children.isEmpty() && children.stream().allMatch(c -> c.isAxisAlignedBlock(parentXform));
   }

   @Override public boolean isShell()
   {
      return children.stream().anyMatch(IGeom::isShell);
   }

   @Override public boolean canExplode()
   {
      return true;
   }

   @Override public int getNumPrims(int types)
   {
      int n = 0;
      for (IGeom child : children) {
         n += child.getNumPrims(types);
      }
      return n;
   }

   @Override public Iterator<Byte> iteratePrimTypes(int offset)
   {
      final List<Byte> types = new ArrayList<>();
      for (IGeom child : children) {
         final int n = child.getNumPrims(7);
         if (offset >= n) {
            offset -= n;
            continue;
         }
         child.iteratePrimTypes(offset).forEachRemaining(types::add);
         offset = 0;
      }
      return types.iterator();
   }

   @Override public Collection<IGeom> explode(Collection<IGeom> prims)
   {
      prims.addAll(children);
      return prims;
   }

   @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
      ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
   {
      int offset = 0;
      for (IGeom child : children) {
         final int n = child.getNumPrims(7), base = offset;
         child.pickBox(source, visFaceEdges.subset(base, n), filter, region,
            base == 0? isects : new AdjustIxBoxCollector(isects, i -> i + base));
         offset += n;
      }
   }

   @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
      IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
   {
      int offset = 0;
      for (IGeom child : children) {
         final int n = child.getNumPrims(7), base = offset;
         child.pickPoints(base == 0? isects : new AdjustIxIsectCollector(isects, i -> i + base), filter, source,
            creases.subset(base, n), rayBegin, rayDirN, maxDist, tester);
         offset += n;
      }
   }

   @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
   {
      int offset = 0;
      for (IGeom child : children) {
         final int base = offset;
         child.find(test, (fp, ctmt) -> result.mark(new FoundPrimitive(fp.primIx + base, fp.prim), ctmt));
         offset += child.getNumPrims(7);
      }
   }

   @Override public void getAll(IResult<? super IPrimitive> result)
   {
      for (IGeom child : children) {
         child.getAll(result);
      }
   }
}

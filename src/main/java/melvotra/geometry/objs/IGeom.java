package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * Immutable geometry. Primitive type bits: 1 = faces, 2 = curves, 4 = points.
 */
public interface IGeom extends Serializable
{
   IPrimElements NO_ELEMENTS = IPrimElements.NONE;

   /** @return true for a closed surface whose every edge has two faces */
   default boolean isManifold()
   {
      return false;
   }

   default boolean canBeMadeManifold()
   {
      return isManifold();
   }

   /** @return the manifold geometry and its face mapping (new to old), or null if not possible */
   default Pair<IGeom, IntUnaryOperator> makeManifold()
   {
      return isManifold()? new Pair<>(this, i -> i) : null;
   }

   IGeom optimize(IPointOptimizer pool);

   /** Adds this geometry's bounds to {@code aabb} and returns it. */
   AABox getBoundingBox(AABox aabb);

   /** Transforms this geometry accepts without changing its kind. */
   IDOF getDOF();

   /** Transforms that may be kept apart from (not baked into) this geometry. */
   IDOF getRetainingDOF();

   /** @param options bit 1: keep the geometry kind where the transform allows it */
   IGeom transform(TransformInfo ti, int options);

   boolean isAxisAlignedBlock(TransformInfo parentXform);

   /** @return false for a closed solid */
   boolean isShell();

   default boolean getBakeTransform()
   {
      return false;
   }

   boolean canExplode();

   int getNumPrims(int types);

   /** Type bits of the primitives from {@code offset} on, in order. */
   Iterator<Byte> iteratePrimTypes(int offset);

   Collection<IGeom> explode(Collection<IGeom> prims);

   void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
      IBoxCollector isects) throws CancelObjectPicking;

   void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
      Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester);

   void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

   void getAll(IResult<? super IPrimitive> result);

   /** A primitive found by {@link IGeom#find}, with its index among the geometry's primitives. */
   public static class FoundPrimitive
   {
      public final int primIx;
      public final IPrimitive prim;

      public FoundPrimitive(int primIx, IPrimitive prim)
      {
         this.primIx = primIx;
         this.prim = prim;
      }
   }
}

package melvotra.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.GeomType;

/** Passes intersections on with their primitive index remapped. */
public class AdjustIxIsectCollector implements IIsectCollector
{
   private final IIsectCollector d_base;
   private final IntUnaryOperator d_adjust;

   public AdjustIxIsectCollector(IIsectCollector base, IntUnaryOperator adjust)
   {
      d_base = base;
      d_adjust = adjust;
   }

   @Override public void validate() throws CancellationException
   {
      d_base.validate();
   }

   @Override public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
   {
      d_base.addNonFace(obj, p, type, d_adjust.applyAsInt(primIx), primElements);
   }

   @Override public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
   {
      d_base.addInfinite(obj, p, type, prim);
   }

   @Override public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
      Supplier<Vector3d> getNormal, IPrimElements faceElements)
   {
      d_base.addFace(obj, p, d_adjust.applyAsInt(primIx), getPrim, getNormal, faceElements);
   }
}

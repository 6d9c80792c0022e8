package melvotra.geometry.objs;

import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.util.Pair;

/** Passes picked primitives on with their index remapped. */
public class AdjustIxBoxCollector implements IBoxCollector
{
   private final IBoxCollector d_base;
   private final IntUnaryOperator d_adjust;

   public AdjustIxBoxCollector(IBoxCollector base, IntUnaryOperator adjust)
   {
      d_base = base;
      d_adjust = adjust;
   }

   @Override public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking
   {
      d_base.addNonFace(obj, d_adjust.applyAsInt(primIx), primElements);
   }

   @Override public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
      IPrimElements faceElements) throws CancelObjectPicking
   {
      d_base.addFace(obj, d_adjust.applyAsInt(primIx), getPointAndNormal, faceElements);
   }
}

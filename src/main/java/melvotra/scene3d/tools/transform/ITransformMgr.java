package melvotra.scene3d.tools.transform;

import java.util.function.IntFunction;

import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;

/** Applies the transforms of a transform tool to the selected objects. */
public interface ITransformMgr
{
   /** The degrees of freedom the selected objects allow. */
   IDOF getDOF();

   /**
    * Shows the objects transformed: copy ix (0 for the objects themselves, more for repeated copies)
    * gets the transform xforms.apply(ix).
    */
   void modify(IntFunction<? extends ITransform> xforms);

   /** Applies the last transform for good. */
   void commit();

   /** Drops the last transform. */
   void cancel();
}

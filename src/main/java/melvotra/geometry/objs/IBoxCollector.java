package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.util.Pair;

/** Sink for the primitives a pick region touches. */
public interface IBoxCollector
{
   void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking;

   void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
      IPrimElements faceElements) throws CancelObjectPicking;
}

package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.Pair;

/** A geometry box collector that also receives the display props of each face touched. */
public interface IBoxCollector extends melvotra.geometry.objs.IBoxCollector
{
   void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
      IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking;

   @Override
   default void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
      IPrimElements faceElements) throws CancelObjectPicking
   {
      addFace(obj, primIx, getPointAndNormal, faceElements, IPrimProps.DEF);
   }
}

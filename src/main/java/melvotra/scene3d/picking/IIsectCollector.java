package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;

/** A geometry isect collector that also receives the display props of each face hit. */
public interface IIsectCollector extends melvotra.geometry.objs.IIsectCollector
{
   void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
      IPrimElements faceElements, IPrimProps faceProps);

   @Override
   default void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
      IPrimElements faceElements)
   {
      addFace(obj, p, primIx, getPrim, getNormal, faceElements, IPrimProps.DEF);
   }
}

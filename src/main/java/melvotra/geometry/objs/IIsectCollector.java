package melvotra.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.GeomType;

/** Sink for the points where a pick ray meets geometry. */
public interface IIsectCollector
{
   /** Called during long searches; throws to cancel. */
   void validate() throws CancellationException;

   void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements);

   void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);

   void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
      IPrimElements faceElements);
}

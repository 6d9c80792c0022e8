package melvotra.geometry.manip;

import javax.vecmath.Vector3d;

/**
 * A handle that offsets a geometry along the normal of its plane by the distance the handle is dragged along it.
 */
public abstract class APlaneHandle<T> extends AExtrudeHandle<T> {
   protected APlaneHandle(T geom) {
      super(geom);
   }

   /** The normal of geom's plane. */
   protected abstract Vector3d getPlaneNormal(T geom);

   /** origGeom offset by offset along its unit plane normal. */
   protected abstract T modify(T origGeom, double offset) throws ManipException;

   @Override
   protected Vector3d getExtrudeDir(T geom) {
      return getPlaneNormal(geom);
   }

   @Override
   protected T extrude(T geom, Vector3d extrudeDir, double t) throws ManipException {
      return modify(geom, t);
   }
}

package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/**
 * A handle that offsets a geometry along the normal of its plane by the distance the handle is dragged along it.
 * Handles of the same class are equal; subclasses add what tells their handles apart.
 */
public abstract class APlaneHandle<T> implements IHandle {
   private T d_geom;
   private T t_origGeom;
   private Vector3d t_dir;
   private Point3d t_beginLoc;

   protected APlaneHandle(T geom) {
      d_geom = geom;
   }

   /** The geometry as last modified. */
   protected T getManipGeom() {
      return d_geom;
   }

   /** The normal of geom's plane. */
   protected abstract Vector3d getPlaneNormal(T geom);

   /** origGeom offset by offset along its unit plane normal. */
   protected abstract T modify(T origGeom, double offset) throws ManipException;

   @Override
   public Pair<SnapMode, IIsectFilter> getPickFilter() {
      return null;
   }

   @Override
   public ISnapConstraint getConstraint(Point3d handleLoc) {
      return new LineConstraint(handleLoc, getPlaneNormal(d_geom));
   }

   @Override
   public void begin(Point3d handleLoc, ISnapConstraint constraint) {
      t_origGeom = d_geom;
      t_dir = Util3D.normalize(new Vector3d(getPlaneNormal(d_geom)));
      t_beginLoc = new Point3d(handleLoc);
   }

   @Override
   public Object modify(Point3d newLoc) throws ManipException {
      double t = Util3D.dot(t_dir, Util3D.vector(t_beginLoc, newLoc));
      d_geom = modify(t_origGeom, t);
      return d_geom;
   }

   @Override
   public Object end() {
      t_origGeom = null;
      return d_geom;
   }

   @Override
   public boolean equals(Object obj) {
      return obj != null && obj.getClass() == getClass();
   }

   @Override
   public int hashCode() {
      return getClass().hashCode();
   }
}

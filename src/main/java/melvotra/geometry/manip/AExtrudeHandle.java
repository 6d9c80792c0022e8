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
 * A handle that extrudes a geometry along a direction by the distance the handle is dragged along it.
 * Handles of the same class are equal; subclasses add what tells their handles apart.
 */
public abstract class AExtrudeHandle<T> implements IHandle {
   private T d_geom;
   private T t_origGeom;
   private Vector3d t_dir;
   private Point3d t_beginLoc;

   protected AExtrudeHandle(T geom) {
      d_geom = geom;
   }

   /** The geometry as last modified. */
   protected T getManipGeom() {
      return d_geom;
   }

   /** The direction of extrusion of geom. */
   protected abstract Vector3d getExtrudeDir(T geom);

   /** geom extruded by t along the unit vector extrudeDir. */
   protected abstract T extrude(T geom, Vector3d extrudeDir, double t) throws ManipException;

   @Override
   public Pair<SnapMode, IIsectFilter> getPickFilter() {
      return null;
   }

   @Override
   public ISnapConstraint getConstraint(Point3d handleLoc) {
      return new LineConstraint(handleLoc, getExtrudeDir(d_geom));
   }

   @Override
   public void begin(Point3d handleLoc, ISnapConstraint constraint) {
      t_origGeom = d_geom;
      t_dir = Util3D.normalize(new Vector3d(getExtrudeDir(d_geom)));
      t_beginLoc = new Point3d(handleLoc);
   }

   @Override
   public Object modify(Point3d newLoc) throws ManipException {
      double t = Util3D.dot(t_dir, Util3D.vector(t_beginLoc, newLoc));
      d_geom = extrude(t_origGeom, t_dir, t);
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

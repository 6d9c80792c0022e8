package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A handle the user drags to change a geometry: begin, then modify for each new location, then end.
 * Handles equal to each other stand for the same part of a geometry, so a handle can be found again
 * after the geometry changes.
 */
public interface IHandle {
   /** The handle's own geometry, for display and picking. */
   public IGeomNode getGeom();

   /** How to snap while dragging the handle, or null for the default. */
   public Pair<SnapMode, IIsectFilter> getPickFilter();

   /** The constraint on the drag from handleLoc, or null for none. */
   public ISnapConstraint getConstraint(Point3d handleLoc);

   public void begin(Point3d handleLoc, ISnapConstraint constraint);

   /** Moves the handle to newLoc and returns the modified geometry. */
   public Object modify(Point3d newLoc) throws ManipException;

   /** Ends the drag and returns the final geometry. */
   public Object end();
}

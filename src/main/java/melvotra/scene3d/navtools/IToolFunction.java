package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.stream.Stream;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** The behaviour of a CursorTool: it receives the tool's input and decides its cursor, snapping and drawing. */
public interface IToolFunction<T extends CursorTool>
{
   void activate(T tool);
   void deactivate(T tool);
   /** Cancels the operation in progress; returns true if anything was cancelled. */
   boolean cancel(T tool);

   Cursor getCursor(T tool);
   String getStatusMessage(T tool);
   boolean isDrawable(T tool);
   boolean showDragGuides(T tool);
   boolean isAltMenuAccessEnabled();
   boolean enableZoomAboutPoint(T tool);

   /** How to snap the cursor, and to what; null for no snapping to geometry. */
   Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);
   ISnapConstraint getSnapConstraint(T tool);
   ISnapConstraint getDefaultConstraint(T tool);

   void mousePressed(T tool, MouseEvent e);
   void mouseReleased(T tool, MouseEvent e);
   void mouseMoved(T tool, MouseEvent e);
   void mouseDragged(T tool, MouseEvent e);
   void mouseEntered(T tool, MouseEvent e);
   void mouseExited(T tool, MouseEvent e);
   void mouseWheelMoved(T tool, MouseWheelEvent e);
   void keyPressed(T tool, KeyEvent e);
   void keyReleased(T tool, KeyEvent e);

   /** Advances an animation of the function; returns true when it is complete. */
   boolean animate(T tool, IAnimSession session);

   /** Functions this one delegates to. */
   Stream<? extends IToolFunction<T>> getWrappedFuncs(T tool);
}

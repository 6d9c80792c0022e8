package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class NavtoolUtil
{
   /** Wraps a drawing function so that dragging with the middle button pans the view. */
   @SuppressWarnings({"rawtypes", "unchecked"})
   public static IToolFunction newPannableDrawTool(IToolFunction func)
   {
      return new PannableFunc(func);
   }

   /** Moves the camera so that the world point under screen point (x0,y0) comes under (x1,y1). */
   public static void pan(View view, double x0, double y0, double x1, double y1)
   {
      Camera cam = view.getCamera();
      Point3d ref = cam.getPositionInfo().ref;
      double z = view.worldToScreen(ref).z;
      Point3d w0 = view.screenToWorld(new Point3d(x0, y0, z));
      Point3d w1 = view.screenToWorld(new Point3d(x1, y1, z));
      Vector3d offset = new Vector3d();
      offset.sub(w0, w1);
      cam.translateWorld(offset, true);
   }

   private static class PannableFunc<T extends CursorTool> implements IToolFunction<T>
   {
      private final IToolFunction<T> d_func;
      private MouseEvent d_panLast;

      PannableFunc(IToolFunction<T> func)
      {
         d_func = func;
      }

      @Override public void mousePressed(T tool, MouseEvent e)
      {
         if (SwingUtilities.isMiddleMouseButton(e)) d_panLast = e;
         else d_func.mousePressed(tool, e);
      }

      @Override public void mouseDragged(T tool, MouseEvent e)
      {
         if (d_panLast == null)
         {
            d_func.mouseDragged(tool, e);
            return;
         }
         pan(tool.getView(), d_panLast.getX(), d_panLast.getY(), e.getX(), e.getY());
         d_panLast = e;
         tool.repaintSurface();
      }

      @Override public void mouseReleased(T tool, MouseEvent e)
      {
         if (d_panLast != null && SwingUtilities.isMiddleMouseButton(e)) d_panLast = null;
         else d_func.mouseReleased(tool, e);
      }

      @Override public Cursor getCursor(T tool)
      {
         return d_panLast != null ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : d_func.getCursor(tool);
      }

      @Override public boolean cancel(T tool)
      {
         d_panLast = null;
         return d_func.cancel(tool);
      }

      @Override public void activate(T tool) { d_func.activate(tool); }
      @Override public void deactivate(T tool) { d_panLast = null; d_func.deactivate(tool); }
      @Override public String getStatusMessage(T tool) { return d_func.getStatusMessage(tool); }
      @Override public boolean isDrawable(T tool) { return d_func.isDrawable(tool); }
      @Override public boolean showDragGuides(T tool) { return d_func.showDragGuides(tool); }
      @Override public boolean isAltMenuAccessEnabled() { return d_func.isAltMenuAccessEnabled(); }
      @Override public boolean enableZoomAboutPoint(T tool) { return d_func.enableZoomAboutPoint(tool); }
      @Override public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) { return d_func.getSnapInfo(tool); }
      @Override public ISnapConstraint getSnapConstraint(T tool) { return d_func.getSnapConstraint(tool); }
      @Override public ISnapConstraint getDefaultConstraint(T tool) { return d_func.getDefaultConstraint(tool); }
      @Override public void mouseMoved(T tool, MouseEvent e) { d_func.mouseMoved(tool, e); }
      @Override public void mouseEntered(T tool, MouseEvent e) { d_func.mouseEntered(tool, e); }
      @Override public void mouseExited(T tool, MouseEvent e) { d_func.mouseExited(tool, e); }
      @Override public void mouseWheelMoved(T tool, MouseWheelEvent e) { d_func.mouseWheelMoved(tool, e); }
      @Override public void keyPressed(T tool, KeyEvent e) { d_func.keyPressed(tool, e); }
      @Override public void keyReleased(T tool, KeyEvent e) { d_func.keyReleased(tool, e); }
      @Override public boolean animate(T tool, IAnimSession session) { return d_func.animate(tool, session); }
      @Override public Stream<? extends IToolFunction<T>> getWrappedFuncs(T tool) { return Stream.of(d_func); }
   }
}

package melvotra.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.RayPointProx;
import melvotra.util.Pair;
import melvotra.util.TypedProp;

/**
 * Base of the 3-D tools: follows the mouse over a view, snaps the cursor to geometry and to the tool's
 * constraint, keeps the drag state, and passes its input to an IToolFunction.
 */
public abstract class CursorTool extends Tool
{
   /** Preference: snap in the background while the mouse moves. */
   public static final TypedProp<Boolean> PREF_ENABLE_ASYNC_SNAP = new TypedProp<>("tool.asyncSnap", false);
   /** Pixels the mouse must move before a press becomes a drag. */
   public static final int DRAG_TOLERANCE = 3;
   /** Pixels around the cursor searched for snaps. */
   public static final double SNAP_TOLERANCE = 8;

   /** Thrown when no point meets a snap constraint. */
   public static class ConstraintException extends Exception
   {
      private static final long serialVersionUID = 1L;

      public ConstraintException(String msg)
      {
         super(msg);
      }
   }

   private final IToolController d_mv;
   private final IToolFunction d_func;
   private final Set<Integer> d_pressedButtons = new LinkedHashSet<>();
   private final Action d_cancelAction;
   private List<String> d_menuOrder = Collections.emptyList();
   private SnapInfo d_p1;
   private Point2d d_pressSc;
   private double d_maxDragDist;
   private Cursor d_cursor;
   private boolean d_cancelOnRightClick = true;
   private int d_repaintPause;
   private boolean d_repaintPending;
   private boolean d_nativeDirty;

   public CursorTool(IToolController mv, IToolFunction func)
   {
      d_mv = mv;
      d_func = func;
      d_cancelAction = new AbstractAction(Intl.intl("Cancel"))
      {
         private static final long serialVersionUID = 1L;

         @Override public void actionPerformed(ActionEvent e)
         {
            cancel();
         }
      };
   }

   public IToolController getModelView() { return d_mv; }
   public View getView() { return d_mv.getView(); }
   public Component getAttachedComponent() { return d_mv.getComponent(); }
   public Action getCancelAction() { return d_cancelAction; }
   public void setCancelOnRightClick(boolean cancel) { d_cancelOnRightClick = cancel; }
   public void setMenuOrder(List<String> order) { d_menuOrder = new ArrayList<>(order); }
   public List<String> getMenuOrder() { return d_menuOrder; }
   protected boolean isAltMenuAccessEnabled() { return d_func.isAltMenuAccessEnabled(); }

   /** The current (snapped) cursor location. */
   public SnapInfo getP1() { return d_p1; }

   /** The basis for ortho/polar inference snaps, or null for none. */
   public Point3d getAngledSnapBasis() { return null; }

   public ISnapConstraint getSnapConstraint()
   {
      return d_func.getSnapConstraint(this);
   }

   public ISnapConstraint getDefaultConstraint() { return d_func.getDefaultConstraint(this); }

   //-------------------------------------------------------
   // drag state

   public Set<Integer> getPressedButtons() { return Collections.unmodifiableSet(d_pressedButtons); }
   public boolean isDragging() { return !d_pressedButtons.isEmpty(); }
   public boolean isDragging(int button) { return d_pressedButtons.contains(button); }

   /** Whether the cursor is now further than the drag tolerance plus extra pixels from where it was pressed. */
   public boolean aboveTolerance(int extra)
   {
      return d_pressSc != null && d_p1 != null && d_p1.referenceSnapSc.distance(d_pressSc) > DRAG_TOLERANCE + extra;
   }

   /** Whether the cursor got further than the drag tolerance plus extra pixels at any time of the last drag. */
   public boolean dragAboveTolerance(int extra)
   {
      return d_maxDragDist > DRAG_TOLERANCE + extra;
   }

   //-------------------------------------------------------
   // display

   public void setToolCursor(Cursor cursor) { d_cursor = cursor; }

   public void showToolCursor()
   {
      Component c = getAttachedComponent();
      if (c != null) c.setCursor(d_cursor != null ? d_cursor : Cursor.getDefaultCursor());
   }

   public void markNativeDirty() { d_nativeDirty = true; }
   public boolean isNativeDirty() { return d_nativeDirty; }

   public void pauseRepaint() { d_repaintPause++; }

   public void resumeRepaint()
   {
      if (d_repaintPause > 0 && --d_repaintPause == 0 && d_repaintPending) repaintSurface();
   }

   @Override
   public void repaintSurface()
   {
      if (d_repaintPause > 0)
      {
         d_repaintPending = true;
         return;
      }
      d_repaintPending = false;
      d_nativeDirty = false;
      d_mv.repaint();
   }

   public void updateStatusMessage() { d_mv.setStatusMessage(d_func.getStatusMessage(this)); }

   //-------------------------------------------------------
   // points

   public Point2d toScreen(Point3d p)
   {
      Point3d s = getView().worldToScreen(p);
      return new Point2d(s.x, s.y);
   }

   /** Snaps p to the constraint sc (or, if null, to the tool's default constraint). */
   public static Collection<IsectInfo> constrain(CursorTool tool, ISnapConstraint sc, Runnable progress, Point3d p)
      throws ConstraintException
   {
      if (sc == null) sc = tool.getDefaultConstraint();
      if (sc == null) return Collections.singletonList(freePoint(p));
      Collection<IsectInfo> result = sc.snapPoint(progress, p);
      if (result == null || result.isEmpty()) throw new ConstraintException("No point meets the constraint");
      return result;
   }

   private static IsectInfo freePoint(Point3d p)
   {
      return new IsectInfo(GeomType.VERTEX, null, new Point3d(p), null, null, IPrimElements.NONE, IPrimProps.DEF,
         new RayPointProx(0, 0));
   }

   /** Snaps the view screen point: to geometry under it if the function asks for it, then to the constraint. */
   public SnapInfo snap(Point2d scr)
   {
      View view = getView();
      Point3d near = view.screenToWorld(new Point3d(scr.x, scr.y, 0));
      Point3d far = view.screenToWorld(new Point3d(scr.x, scr.y, 1));
      Vector3d dir = new Vector3d();
      dir.sub(far, near);
      Runnable progress = () -> { };
      ISnapConstraint sc = getSnapConstraint();
      if (sc == null) sc = getDefaultConstraint();

      Collection<IsectInfo> snaps = Collections.emptyList();
      @SuppressWarnings("unchecked")
      Pair<SnapMode, IIsectFilter> snapInfo = d_func.getSnapInfo(this);
      GeomPicker picker = d_mv.getPicker();
      if (snapInfo != null && picker != null)
      {
         GeomPicker.Mode mode = snapInfo.v1 == SnapMode.PICK ? GeomPicker.Mode.PICK : GeomPicker.Mode.SNAP;
         snaps = snapInfo.v2 != null ? picker.pick(progress, mode, scr, SNAP_TOLERANCE, snapInfo.v2, false, false)
            : picker.pick(progress, mode, scr, SNAP_TOLERANCE);
      }

      Collection<IsectInfo> constrained;
      Point3d ref;
      if (sc == null)
      {
         ref = snaps.isEmpty() ? near : snaps.iterator().next().isectPoint;
         constrained = snaps.isEmpty() ? Collections.singletonList(freePoint(ref)) : snaps;
      }
      else
      {
         Pair<Point3d, Collection<IsectInfo>> onRay = sc.snapRay(progress, near, dir);
         ref = onRay != null && onRay.v1 != null ? onRay.v1 : near;
         constrained = snaps.isEmpty() ? Collections.emptyList() : sc.snapPoint(progress, snaps, dir);
         if (constrained.isEmpty() && onRay != null) constrained = onRay.v2;
      }
      @SuppressWarnings("unchecked")
      Collection<IsectInfo>[] arr = new Collection[] { constrained };
      return new SnapInfo(System.currentTimeMillis(), scr, ref, snaps, arr);
   }

   private void track(MouseEvent e)
   {
      d_p1 = snap(new Point2d(e.getX(), e.getY()));
      if (d_pressSc != null) d_maxDragDist = Math.max(d_maxDragDist, d_p1.referenceSnapSc.distance(d_pressSc));
   }

   /** Forgets the cursor and drag state. */
   public void reset()
   {
      d_pressedButtons.clear();
      d_pressSc = null;
      d_maxDragDist = 0;
   }

   //-------------------------------------------------------
   // Tool

   @Override
   public void activate()
   {
      super.activate();
      d_func.activate(this);
      setToolCursor(d_func.getCursor(this));
      showToolCursor();
      updateStatusMessage();
   }

   @Override
   public void deactivate()
   {
      d_func.deactivate(this);
      reset();
      Component c = getAttachedComponent();
      if (c != null) c.setCursor(Cursor.getDefaultCursor());
      super.deactivate();
   }

   @Override
   public boolean cancel()
   {
      boolean cancelled = d_func.cancel(this);
      reset();
      repaintSurface();
      return cancelled;
   }

   /** Whether the tool uses the key event (so that it shouldn't go to menus or other handlers). */
   public boolean consumeKeyEvent(KeyEvent e)
   {
      return e.getKeyCode() == KeyEvent.VK_ESCAPE;
   }

   public static boolean testBit(int value, int mask)
   {
      return (value & mask) == mask;
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
      if (d_cancelOnRightClick && e.getButton() == MouseEvent.BUTTON3)
      {
         cancel();
         return;
      }
      if (d_pressedButtons.isEmpty())
      {
         d_pressSc = new Point2d(e.getX(), e.getY());
         d_maxDragDist = 0;
      }
      d_pressedButtons.add(e.getButton());
      track(e);
      d_func.mousePressed(this, e);
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
      if (!d_pressedButtons.contains(e.getButton())) return;
      track(e);
      d_func.mouseReleased(this, e);
      d_pressedButtons.remove(e.getButton());
      if (d_pressedButtons.isEmpty()) d_pressSc = null;
   }

   @Override
   public void mouseMoved(MouseEvent e)
   {
      track(e);
      d_func.mouseMoved(this, e);
   }

   @Override
   public void mouseDragged(MouseEvent e)
   {
      track(e);
      d_func.mouseDragged(this, e);
   }

   @Override public void mouseEntered(MouseEvent e) { d_func.mouseEntered(this, e); }
   @Override public void mouseExited(MouseEvent e) { d_func.mouseExited(this, e); }
   @Override public void mouseWheelMoved(MouseWheelEvent e) { d_func.mouseWheelMoved(this, e); }

   @Override
   public void keyPressed(KeyEvent e)
   {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
         cancel();
         return;
      }
      d_func.keyPressed(this, e);
   }

   @Override
   public void keyReleased(KeyEvent e)
   {
      d_func.keyReleased(this, e);
   }
}

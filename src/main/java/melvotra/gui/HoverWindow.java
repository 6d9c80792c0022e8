package melvotra.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A small window that follows the mouse cursor over a component it is attached to.
 */
public class HoverWindow extends JWindow {
   private static final long serialVersionUID = 1L;
   private static final int OFFSET = 16;

   private final Component d_attached;
   private final MouseAdapter d_mouseListener = new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
         setCursorLocation(e.getPoint());
      }

      @Override
      public void mouseDragged(MouseEvent e) {
         setCursorLocation(e.getPoint());
      }
   };
   private Point d_cursor = new Point();

   public HoverWindow(Window owner, Component attached) {
      super(owner);
      d_attached = attached;
      setFocusableWindowState(false);
   }

   public Component getAttachedComponent() {
      return d_attached;
   }

   /** Starts following the mouse over the attached component. */
   public void attach() {
      d_attached.addMouseMotionListener(d_mouseListener);
   }

   public void detach() {
      d_attached.removeMouseMotionListener(d_mouseListener);
      setVisible(false);
   }

   /** Moves the window next to the given point of the attached component. */
   protected void setCursorLocation(Point p) {
      d_cursor = new Point(p);
      if (d_attached.isShowing()) {
         Point s = new Point(p);
         SwingUtilities.convertPointToScreen(s, d_attached);
         setLocation(s.x + OFFSET, s.y + OFFSET);
      }
   }

   /** Shows or hides the window; it takes the keyboard focus only if focus is true. */
   public void setVisible(boolean visible, boolean focus) {
      if (visible) {
         setCursorLocation(d_cursor);
      }
      setVisible(visible);
      if (visible && focus) {
         toFront();
         requestFocus();
      }
   }
}

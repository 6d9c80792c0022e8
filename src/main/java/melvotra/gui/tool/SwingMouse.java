package melvotra.gui.tool;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Set;

/** Keeps the pressed buttons and the last position of the mouse, from the mouse events it listens to. */
public class SwingMouse implements MouseListener, MouseMotionListener {
   private final Set<Integer> d_pressed = new HashSet<>();
   private Point d_location;
   private Point d_pressLocation;

   public synchronized boolean isButtonDown(int button) {
      return d_pressed.contains(button);
   }

   /** Last known position in the target's coordinates, or null. */
   public synchronized Point getLocation() {
      return d_location != null ? new Point(d_location) : null;
   }

   /** Position of the last button press, or null. */
   public synchronized Point getPressLocation() {
      return d_pressLocation != null ? new Point(d_pressLocation) : null;
   }

   public synchronized void clearHistory() {
      d_pressed.clear();
      d_pressLocation = null;
   }

   @Override public synchronized void mousePressed(MouseEvent e) {
      d_pressed.add(e.getButton());
      d_location = e.getPoint();
      d_pressLocation = e.getPoint();
   }

   @Override public synchronized void mouseReleased(MouseEvent e) {
      d_pressed.remove(e.getButton());
      d_location = e.getPoint();
   }

   @Override public synchronized void mouseDragged(MouseEvent e) { d_location = e.getPoint(); }
   @Override public synchronized void mouseMoved(MouseEvent e) { d_location = e.getPoint(); }
   @Override public void mouseClicked(MouseEvent e) { }
   @Override public void mouseEntered(MouseEvent e) { }
   @Override public void mouseExited(MouseEvent e) { }
}

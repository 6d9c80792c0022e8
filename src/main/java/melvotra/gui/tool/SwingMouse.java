package melvotra.gui.tool;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Set;

/** Keeps which mouse buttons are held down, from the mouse events it listens to. */
public class SwingMouse implements MouseListener, MouseMotionListener {
   private final Set<Integer> d_pressed = new HashSet<>();

   public synchronized boolean isButtonDown(int button) {
      return d_pressed.contains(button);
   }

   public synchronized void clearHistory() {
      d_pressed.clear();
   }

   @Override public synchronized void mousePressed(MouseEvent e) {
      d_pressed.add(e.getButton());
   }

   @Override public synchronized void mouseReleased(MouseEvent e) {
      d_pressed.remove(e.getButton());
   }

   @Override public void mouseDragged(MouseEvent e) { }
   @Override public void mouseMoved(MouseEvent e) { }
   @Override public void mouseClicked(MouseEvent e) { }
   @Override public void mouseEntered(MouseEvent e) { }
   @Override public void mouseExited(MouseEvent e) { }
}

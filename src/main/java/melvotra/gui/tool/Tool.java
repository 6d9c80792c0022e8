package melvotra.gui.tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Base of the interactive tools a ToolManager switches between. The manager activates the current
 * tool and routes the target's input events to it; the input handlers here do nothing.
 */
public abstract class Tool implements IDeviceListener {
   private boolean d_active;

   public boolean isActive() {
      return d_active;
   }

   public void activate() {
      d_active = true;
   }

   public void deactivate() {
      d_active = false;
   }

   /** Cancels the operation in progress; returns true if there was one to cancel. */
   public boolean cancel() {
      return false;
   }

   /** Redraws what the tool shows on its target. */
   public void repaintSurface() {
   }

   @Override public void mouseClicked(MouseEvent e) { }
   @Override public void mousePressed(MouseEvent e) { }
   @Override public void mouseReleased(MouseEvent e) { }
   @Override public void mouseEntered(MouseEvent e) { }
   @Override public void mouseExited(MouseEvent e) { }
   @Override public void mouseDragged(MouseEvent e) { }
   @Override public void mouseMoved(MouseEvent e) { }
   @Override public void mouseWheelMoved(MouseWheelEvent e) { }
   @Override public void keyTyped(KeyEvent e) { }
   @Override public void keyPressed(KeyEvent e) { }
   @Override public void keyReleased(KeyEvent e) { }
}

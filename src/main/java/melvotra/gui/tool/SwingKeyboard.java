package melvotra.gui.tool;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.Set;

/** Keeps which keys are held down, from the key events it listens to. */
public class SwingKeyboard implements KeyListener {
   private final Set<Integer> d_down = new HashSet<>();

   public synchronized boolean isKeyDown(int keyCode) {
      return d_down.contains(keyCode);
   }

   /** Forgets all held keys, e.g. when focus is lost and the release events will not come. */
   public synchronized void clearHistory() {
      d_down.clear();
   }

   @Override public synchronized void keyPressed(KeyEvent e) {
      d_down.add(e.getKeyCode());
   }

   @Override public synchronized void keyReleased(KeyEvent e) {
      d_down.remove(e.getKeyCode());
   }

   @Override public void keyTyped(KeyEvent e) { }
}

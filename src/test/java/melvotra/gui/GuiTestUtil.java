package melvotra.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Finds components and drives modal dialogs in GUI tests. */
public class GuiTestUtil {

   public static <T> List<T> findAll(Container c, Class<T> type) {
      List<T> found = new ArrayList<>();
      for (Component child : c.getComponents()) {
         if (type.isInstance(child)) {
            found.add(type.cast(child));
         }
         if (child instanceof Container) {
            found.addAll(findAll((Container) child, type));
         }
      }
      return found;
   }

   public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
      return findAll(c, type).stream().filter(test).findFirst().orElseThrow();
   }

   public static AbstractButton button(Container c, String text) {
      return find(c, AbstractButton.class, b -> text.equals(b.getText()));
   }

   /** Runs action on the event thread once the window has opened. */
   public static void onOpen(Window w, Runnable action) {
      w.addWindowListener(new WindowAdapter() {
         @Override
         public void windowOpened(WindowEvent e) {
            SwingUtilities.invokeLater(action);
         }
      });
   }

   /** Runs action on the event thread when the next dialog with the given title opens. */
   public static void onOpen(String title, Consumer<JDialog> action) {
      AWTEventListener[] l = new AWTEventListener[1];
      l[0] = e -> {
         if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog
               && title.equals(((JDialog) e.getSource()).getTitle())) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(l[0]);
            SwingUtilities.invokeLater(() -> action.accept((JDialog) e.getSource()));
         }
      };
      Toolkit.getDefaultToolkit().addAWTEventListener(l[0], AWTEvent.WINDOW_EVENT_MASK);
   }

   /** Closes the message boxes that open from now on; returns their messages. */
   public static List<Object> closeMessageBoxes() {
      List<Object> messages = new ArrayList<>();
      Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
         if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
            for (JOptionPane pane : findAll(((JDialog) e.getSource()).getContentPane(), JOptionPane.class)) {
               messages.add(pane.getMessage());
               Timer t = new Timer(300, a -> pane.setValue(JOptionPane.CLOSED_OPTION));
               t.setRepeats(false);
               t.start();
            }
         }
      }, AWTEvent.WINDOW_EVENT_MASK);
      return messages;
   }
}

package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.RootPaneContainer;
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

   /**
    * On the event thread: "" if w, centred on a 1280x900 screen at its preferred (packed) size, stays on that
    * screen at the size it shows and shows each part inside its content, else what does not.
    */
   public static String misfit(Window w) {
      Dimension p = w.getPreferredSize();
      Rectangle b = new Rectangle((1280 - p.width) / 2, (900 - p.height) / 2, w.getWidth(), w.getHeight());
      String s = new Rectangle(1280, 900).contains(b) ? "" : b + " off a 1280x900 screen";
      Container c = ((RootPaneContainer) w).getContentPane();
      for (JComponent x : findAll(c, JComponent.class)) {
         Rectangle r = SwingUtilities.convertRectangle(x.getParent(), x.getBounds(), c);
         if (x.isShowing() && !new Rectangle(c.getSize()).contains(r)) {
            s += "\n" + x.getClass().getSimpleName() + " " + r + " outside " + c.getSize();
         }
      }
      return s;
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

   /** Runs action on the event thread once a dialog with the given title has been showing a while. */
   public static void onOpen(String title, Consumer<JDialog> action) {
      int[] seen = {0};
      Timer t = new Timer(150, null);
      t.addActionListener(e -> {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()) && ++seen[0] > 2) {
               t.stop();
               action.accept((JDialog) w);
               return;
            }
         }
      });
      t.start();
   }
}

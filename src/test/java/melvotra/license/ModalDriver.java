package melvotra.license;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import melvotra.gui.Application;
import melvotra.gui.GuiTestUtil;
import melvotra.gui.guiDialog;

/** Drives modal dialogs from a helper thread while the test thread waits in doModal(). */
public final class ModalDriver {
   private ModalDriver() {}

   /** Makes an application, which the older licence dialogs ask for, unless there is one. */
   public static void app() {
      if (Application.getApp() == null)
         new Application("test", ".", new JFrame()) {
            @Override protected void loadLibraries() {}
            @Override public boolean isInstallFolder(File f) { return false; }
         };
   }

   /** Runs modal on the event thread and the steps on this one; hides what is left open if the steps fail. */
   public static <T> T drive(Callable<T> steps, Runnable modal) throws Exception {
      CompletableFuture<Void> done = new CompletableFuture<>();
      SwingUtilities.invokeLater(() -> {
         try {
            modal.run();
            done.complete(null);
         } catch (Throwable e) {
            done.completeExceptionally(e);
         }
      });
      try {
         T t = steps.call();
         done.get(20, TimeUnit.SECONDS);
         return t;
      } catch (Throwable e) {
         onEdt(() -> {
            for (Window w : Window.getWindows())
               w.setVisible(false);
            return null;
         });
         throw e;
      }
   }

   /** Waits for a showing dialog with this title and button. */
   public static Dialog await(String title, String button) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
         Dialog d = onEdt(() -> {
            for (Window w : Window.getWindows())
               if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle())
                     && find(w, AbstractButton.class, b -> button.equals(b.getText())) != null)
                  return (Dialog)w;
            return null;
         });
         if (d != null)
            return d;
         Thread.sleep(20);
      }
      throw new AssertionError("no dialog '" + title + "' with button '" + button + "'");
   }

   /** Shows dlg modally until it has settled with this button, hides it and returns GuiTestUtil.misfit of it. */
   public static String misfit(guiDialog dlg, String button) throws Exception {
      return drive(() -> {
         Dialog d = await(dlg.getTitle(), button);
         new Robot().waitForIdle();
         return onEdt(() -> {
            String m = GuiTestUtil.misfit(d);
            d.setVisible(false);
            return m;
         });
      }, dlg::doModal);
   }

   /** Waits for the dialog, returns the text it shows and presses the button. */
   public static String press(String title, String button) throws Exception {
      Dialog d = await(title, button);
      String text = text(d);
      click(d, button);
      return text;
   }

   public static void click(Container c, String button) {
      AbstractButton b = onEdt(() -> find(c, AbstractButton.class, x -> button.equals(x.getText())));
      SwingUtilities.invokeLater(b::doClick);
   }

   public static String text(Container c) {
      StringBuilder sb = new StringBuilder();
      onEdt(() -> find(c, Component.class, x -> {
         if (x instanceof JLabel && ((JLabel)x).getText() != null)
            sb.append(((JLabel)x).getText()).append('\n');
         else if (x instanceof JTextComponent)
            sb.append(((JTextComponent)x).getText()).append('\n');
         return false;
      }));
      return sb.toString();
   }

   public static <T extends Component> T find(Container c, Class<T> type, Function<T, Boolean> test) {
      for (Component x : c.getComponents()) {
         if (type.isInstance(x) && test.apply(type.cast(x)))
            return type.cast(x);
         if (x instanceof Container) {
            T found = find((Container)x, type, test);
            if (found != null)
               return found;
         }
      }
      return null;
   }

   public static <T> T onEdt(Callable<T> c) {
      try {
         if (SwingUtilities.isEventDispatchThread())
            return c.call();
         Object[] r = new Object[1];
         SwingUtilities.invokeAndWait(() -> {
            try {
               r[0] = c.call();
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         });
         @SuppressWarnings("unchecked")
         T t = (T)r[0];
         return t;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}

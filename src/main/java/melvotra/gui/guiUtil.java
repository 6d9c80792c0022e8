package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import melvotra.util.Pair;

/**
 * Static helpers of the GUI toolkit.
 */
public class guiUtil {
   /** Filter that greys out images of disabled components. */
   public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

   /** How an icon is drawn. */
   public enum ImageFilter {
      NORMAL, DISABLED
   }

   /** The wait cursor manager of the window holding c, or null. */
   public static WaitCursorMgr getWaitMgr(Component c) {
      Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
      if (w instanceof guiFrame) {
         return ((guiFrame) w).getWaitCursorMgr();
      }
      if (w instanceof guiDialog) {
         return ((guiDialog) w).getWaitCursorMgr();
      }
      return null;
   }

   public static Window getActiveWindow() {
      Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      if (w == null && Application.getApp() != null) {
         w = Application.getApp().getMainFrame();
      }
      return w;
   }

   public static void showError(Application app, String title, String msg, Throwable t) {
      showError(app == null ? null : app.getMainFrame(), title, msg, t);
   }

   /** Shows an error message with the exception's message below it. */
   public static void showError(Component parent, String title, String msg, Throwable t) {
      if (t != null) {
         t.printStackTrace();
         if (t.getLocalizedMessage() != null) {
            msg += "\n" + t.getLocalizedMessage();
         }
      }
      JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
   }

   /** Loads an icon from melvotra/gui/graphics; null if there is none. */
   public static ImageIcon loadTeciIcon(String name) {
      URL url = guiUtil.class.getResource("graphics/" + name);
      return url == null ? null : new ImageIcon(url);
   }

   /** A button for a media action showing the icon of the given path (text when it has none). */
   public static JButton newMediaBtn(String tooltip, String iconPath, ActionListener action) {
      JButton b = new JButton();
      b.setToolTipText(tooltip);
      b.addActionListener(action);
      setMediaIcons(b, iconPath);
      if (b.getIcon() == null) {
         b.setText(tooltip);
      }
      return b;
   }

   public static void setMediaIcons(AbstractButton b, String iconPath) {
      ImageIcon icon = loadTeciIcon(iconPath + ".png");
      b.setIcon(icon);
      b.setDisabledIcon(icon == null ? null : new ImageIcon(GrayFilter.createDisabledImage(icon.getImage())));
   }

   public static guiLabel lbl(String text, String tooltip) {
      guiLabel l = new guiLabel(text);
      l.setToolTipText(tooltip);
      return l;
   }

   /**
    * A combo box of values, each given as value, name, tooltip.
    */
   @SuppressWarnings("unchecked")
   public static <T> guiComboBox<T> newCombo(T value, String name, String tooltip, Object... more) {
      List<T> values = new ArrayList<>();
      Map<Object, String[]> texts = new HashMap<>();
      values.add(value);
      texts.put(value, new String[] {name, tooltip});
      for (int i = 0; i + 2 < more.length; i += 3) {
         values.add((T) more[i]);
         texts.put(more[i], new String[] {(String) more[i + 1], (String) more[i + 2]});
      }
      guiComboBox<T> cb = new guiComboBox<>();
      cb.setItems(values);
      cb.setRenderer(new DefaultListCellRenderer() {
         private static final long serialVersionUID = 1L;

         @Override
         public Component getListCellRendererComponent(JList<?> list, Object v, int index, boolean sel,
               boolean focus) {
            String[] t = texts.get(v);
            super.getListCellRendererComponent(list, t == null ? v : t[0], index, sel, focus);
            setToolTipText(t == null ? null : t[1]);
            return this;
         }
      });
      cb.setModified(false);
      return cb;
   }

   public static ButtonGroup group(AbstractButton... buttons) {
      return new guiButtonGroup(buttons);
   }

   public static void link(AbstractButton controller, Component... components) {
      LinkStatus.link(controller, components);
   }

   /** Adds the actions to the menu as mutually exclusive radio items. */
   public static void addMEMenuItems(JMenu menu, List<? extends Action> actions) {
      ButtonGroup group = new ButtonGroup();
      for (Action a : actions) {
         JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
         group.add(item);
         menu.add(item);
      }
   }

   /** The tabbed pane holding c and the tab that contains it, or null. */
   public static Pair<JTabbedPane, Component> findTab(Component c) {
      for (Component tab = c; tab != null; tab = tab.getParent()) {
         if (tab.getParent() instanceof JTabbedPane) {
            return new Pair<>((JTabbedPane) tab.getParent(), tab);
         }
      }
      return null;
   }

   /** Lays out again all components of c, after their sizes changed (e.g. another screen resolution). */
   public static void revalidateComponentSizes(Container c) {
      for (Component child : c.getComponents()) {
         child.invalidate();
         if (child instanceof Container) {
            revalidateComponentSizes((Container) child);
         }
      }
      c.validate();
      c.repaint();
   }

   /**
    * Whether c takes part in validation: it is visible and enabled, and so are
    * its first `ancestors` parents.
    */
   public static boolean shouldValidateChild(Component c, int ancestors) {
      for (int i = 0; c != null && i <= ancestors; i++, c = c.getParent()) {
         if (!c.isVisible() || !c.isEnabled()) {
            return false;
         }
      }
      return true;
   }

   /** Removes the action, item and change listeners of b until restore() is called. */
   public static IListenerStripper stripListeners(AbstractButton b) {
      IListenerStripper[] s = {
         stripListeners(b::addActionListener, b::getActionListeners, b::removeActionListener),
         stripListeners(b::addItemListener, b::getItemListeners, b::removeItemListener),
         stripListeners(b::addChangeListener, b::getChangeListeners, b::removeChangeListener)};
      return () -> {
         for (IListenerStripper l : s) {
            l.restore();
         }
      };
   }

   /** Removes the selection listeners of the list until restore() is called. */
   public static IListenerStripper stripListeners(JList<?> list) {
      return stripListeners(list::addListSelectionListener, list::getListSelectionListeners,
            list::removeListSelectionListener);
   }

   public static <L> IListenerStripper stripListeners(Consumer<L> add, Supplier<L[]> get, Consumer<L> remove) {
      L[] listeners = get.get();
      for (L l : listeners) {
         remove.accept(l);
      }
      return () -> {
         for (L l : listeners) {
            add.accept(l);
         }
      };
   }
}

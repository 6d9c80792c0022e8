package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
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
    * A combo box of values, each given as the value, its name and optionally a tooltip; an array among
    * them holds more of the same.
    */
   @SuppressWarnings("unchecked")
   public static <T> guiComboBox<T> newCombo(T value, String name, Object... more) {
      List<T> values = new ArrayList<>();
      Map<Object, String[]> texts = new HashMap<>();
      values.add(value);
      texts.put(value, new String[] {name, null});
      List<Object> items = new ArrayList<>();
      for (Object o : more)
         items.addAll(o instanceof Object[] ? Arrays.asList((Object[]) o) : List.of(o));
      for (Object o : items) {
         String[] last = texts.get(values.get(values.size() - 1));
         if (!(o instanceof String)) {
            values.add((T) o);
            texts.put(o, new String[] {null, null});
         } else if (last[0] == null) {
            last[0] = (String) o;
         } else {
            last[1] = (String) o;
         }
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

   private static final Map<IImage, CompletableFuture<BufferedImage>> s_images =
         Collections.synchronizedMap(new WeakHashMap<>());

   /** Loads the image in the background, once per image. */
   public static CompletableFuture<BufferedImage> getBufferedImage(IImage image) {
      return s_images.computeIfAbsent(image, img -> CompletableFuture.supplyAsync(() -> {
         try {
            return img.toBufferedImage();
         } catch (Exception e) {
            throw new CompletionException(e);
         }
      }));
   }

   /** Shows the material's name as tooltip; the button paints the material itself. */
   public static void initButton(AbstractButton b, IAdvancedMaterial mat) {
      b.setToolTipText(mat == null ? Intl.intl("None") : mat.getName());
   }

   /** Paints the material in the clip area of g, again once its texture has loaded. */
   public static void paintComponent(Component c, Graphics g, IMaterial mat) {
      Rectangle r = g.getClipBounds() != null ? g.getClipBounds() : new Rectangle(c.getSize());
      CompletableFuture<BufferedImage> pending = paintMaterial(g, mat, r);
      if (pending != null) {
         pending.whenComplete((img, e) -> SwingUtilities.invokeLater(c::repaint));
      }
   }

   /**
    * Icons of the material (its diffuse colour, or texture) for each filter. If the
    * texture is still loading, ready gets the finished icons later on the event thread.
    */
   public static Icon[] getIconsAsync(Consumer<Icon[]> ready, IMaterial mat, int w, int h, int inset,
         ImageFilter... filters) {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      CompletableFuture<BufferedImage> pending = paintMaterial(g, mat,
            new Rectangle(inset, inset, w - 2 * inset, h - 2 * inset));
      g.dispose();
      Icon[] icons = new Icon[filters.length];
      for (int i = 0; i < filters.length; i++) {
         icons[i] = new ImageIcon(filters[i] == ImageFilter.DISABLED ? GrayFilter.createDisabledImage(img) : img);
      }
      if (pending != null) {
         pending.whenComplete((loaded, e) -> SwingUtilities.invokeLater(
               () -> ready.accept(getIconsAsync(ready, mat, w, h, inset, filters))));
      }
      return icons;
   }

   /** Paints the diffuse colour and texture; returns the texture load still pending, or null. */
   private static CompletableFuture<BufferedImage> paintMaterial(Graphics g, IMaterial mat, Rectangle r) {
      if (mat == null || mat.getAttributes() == null) {
         return null;
      }
      Color color = mat.getAttributes().getColor(MatChannel.DIFFUSE);
      if (color != null) {
         g.setColor(color);
         g.fillRect(r.x, r.y, r.width, r.height);
      }
      Texture tex = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
      if (tex == null || tex.image == null) {
         return null;
      }
      CompletableFuture<BufferedImage> img = getBufferedImage(tex.image);
      if (!img.isDone()) {
         return img;
      }
      if (!img.isCompletedExceptionally()) {
         g.drawImage(img.join(), r.x, r.y, r.width, r.height, null);
      }
      return null;
   }
}

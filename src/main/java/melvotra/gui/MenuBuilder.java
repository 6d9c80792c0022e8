package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * Collects the items of a popup menu from several contributors.
 */
public class MenuBuilder {
   private final List<Component> d_items = new ArrayList<>();

   /** Adds a plain item for the action. */
   public void add(Action action) {
      d_items.add(new JMenuItem(action));
   }

   /** Adds the actions as radio items of which one at a time is selected. */
   public void addMutuallyExclusive(List<? extends BooleanAction> actions) {
      ButtonGroup group = new ButtonGroup();
      for (BooleanAction a : actions) {
         JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
         group.add(item);
         d_items.add(item);
      }
   }

   /** Adds a separator; separators at the start, end or next to another are dropped. */
   public void addSeparator() {
      d_items.add(new JPopupMenu.Separator());
   }

   /** The menu, or null if it has no items. */
   public JPopupMenu buildPopupMenu() {
      JPopupMenu menu = new JPopupMenu();
      boolean sep = false;
      for (Component c : d_items) {
         if (c instanceof JSeparator) {
            sep = menu.getComponentCount() > 0;
         } else {
            if (sep) {
               menu.addSeparator();
               sep = false;
            }
            menu.add(c);
         }
      }
      return menu.getComponentCount() == 0 ? null : menu;
   }
}

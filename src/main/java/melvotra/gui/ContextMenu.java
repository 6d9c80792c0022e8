package melvotra.gui;

import javax.swing.JPopupMenu;

/**
 * Builds context menus.
 */
public class ContextMenu {

   /** A menu with an item per command; a null command puts a separator. */
   public static JPopupMenu menuFromCommands(Command[] commands) {
      JPopupMenu menu = new JPopupMenu();
      for (Command c : commands) {
         if (c == null) {
            menu.addSeparator();
         } else {
            CmdMenuItem item = new CmdMenuItem(c);
            item.updateEnabled();
            menu.add(item);
         }
      }
      return menu;
   }
}

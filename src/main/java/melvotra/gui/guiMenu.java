package melvotra.gui;

import javax.swing.JMenu;

/**
 * Menu of the toolkit.
 */
public class guiMenu extends JMenu {
   private static final long serialVersionUID = 1L;

   public guiMenu(String text) {
      super(text);
   }
}

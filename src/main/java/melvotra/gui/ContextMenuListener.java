package melvotra.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the context menu of a model when the popup mouse button is used.
 */
public class ContextMenuListener extends MouseAdapter {
   private final ContextMenuModel d_model;

   public ContextMenuListener(ContextMenuModel model) {
      d_model = model;
   }

   @Override
   public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
   }

   @Override
   public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
   }

   private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger() && e.getComponent().isEnabled()) {
         JPopupMenu menu = d_model.getContextMenu(e);
         if (menu != null) {
            menu.show(e.getComponent(), e.getX(), e.getY());
         }
      }
   }
}

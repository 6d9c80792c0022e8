package melvotra.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Supplies the context menu for a mouse event, or null for none.
 */
public interface ContextMenuModel {
   JPopupMenu getContextMenu(MouseEvent e);
}

/*
 * Popup listener that lets a guiComboBox's drop-down grow wider than the box so that long entries
 * show in full. When the popup is about to appear, it finds the BasicComboPopup among the box's
 * accessible children. On a later turn of the event queue it widens the popup's scroll pane to the
 * list's preferred width and then places the popup again. Other event sources and empty boxes are
 * left alone.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class ComboboxPopupMenuWidthListener<T> implements PopupMenuListener {

	@SuppressWarnings("unchecked")
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		
		if (!(e.getSource() instanceof guiComboBox<?>)) {
			return; // nothing to do
		}
		
		final guiComboBox<T> comboBox = (guiComboBox<T>) e.getSource();
		if (comboBox.getItemCount() == 0) {
			return;
		}
		
		// Under the basic look and feel, accessible child 0 is the popup. If it is not, the
		// instanceof test skips the resize.
		final Object child = comboBox.getAccessibleContext().getAccessibleChild(0);
		if (child instanceof BasicComboPopup) {
			// Deferred with invokeLater so the sizing runs after the current show request has been
			// handled.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {

					// Widen the popup's scroll pane to fit the widest list item.
					
					BasicComboPopup popup = (BasicComboPopup)child;
					JScrollPane sp = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, popup.getList());
					// The width never shrinks. A list width of 180 and a pane width of 120 give
					// 180, while a list width of 90 and a pane width of 120 keep 120. The height
					// is unchanged.
					int pWidth = Math.max(popup.getList().getPreferredSize().width, sp.getPreferredSize().width);
					Dimension bestSize = new Dimension(pWidth, sp.getPreferredSize().height);
					sp.setPreferredSize(bestSize);
					sp.setMaximumSize(bestSize);
					scootch(popup);
				
				}
			});
		}	
	}
	
	/** Moves the popup 1 pixel up, then back to just below the combobox */
	private void scootch(BasicComboPopup popup) {
		Component comboBox = popup.getInvoker();
		Point location = comboBox.getLocationOnScreen();
		int height = comboBox.getPreferredSize().height;
		// The popup moves one pixel up and then back, ending at the combobox's screen x and at its
		// screen y plus its preferred height, just below the box.
		popup.setLocation(location.x, location.y+height-1);
		popup.setLocation(location.x, location.y+height);
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {}

}

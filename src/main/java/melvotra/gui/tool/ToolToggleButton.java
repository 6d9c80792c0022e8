/*
 * A tool toggle button with a "sticky" mode: when the button is built as sticky-modifiable,
 * releasing a press on an already selected button flips its sticky flag rather than simply ending
 * the press. The sticky state is shown by decorating the current icon with the sticky icon, and
 * removing that decoration again when the flag is cleared. The constructor replaces the default
 * model with the sticky-aware one and binds the tool as a key. An optional accelerator, active
 * anywhere in the focused window, then maps through that key to an action that clicks the button.
 */
package melvotra.gui.tool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import melvotra.gui.DecoratedIcon;
import melvotra.gui.guiUtil;

public class ToolToggleButton extends JToggleButton {
	private static final long serialVersionUID = 7438221454494438800L;
	private final boolean d_stickyModifiable;
	
	ToolToggleButton(Tool tool, ToolManager.ToolAction toolAction, boolean stickyModifiable, KeyStroke accelerator) {
		super(toolAction);
		// Replaces the model made by super; the casts in setSticky, clearPressed and isSticky
		// depend on this model staying in place.
		setModel(new ToolToggleButtonModel());
		d_stickyModifiable = stickyModifiable;
		// The tool object is the shared key that joins the input-map entry below to this
		// action-map entry.
		getActionMap().put(tool, new ToggleButtonAction(this));
		if (accelerator != null) {
			getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, tool);
		}
	}
	
	public void setSticky(boolean sticky) {
		((ToolToggleButtonModel)getModel()).setSticky(sticky);
	}
	
	public void clearPressed() {
		((ToolToggleButtonModel)getModel()).clearPressed();
	}

	public boolean isSticky() {
		return ((ToolToggleButtonModel)getModel()).isSticky();
	}
	
	private class ToolToggleButtonModel extends JToggleButton.ToggleButtonModel {
		private static final long serialVersionUID = 1657411838708063839L;
		private boolean d_isSticky = false;
		private final ImageIcon stickyIcon = guiUtil.loadTeciIcon("pin.png");
		
		@Override
		public void setPressed(boolean isPressed) {
			// Releasing an already selected button toggles its sticky state
			boolean toggleSticky = !isPressed && isSelected() && d_stickyModifiable;
			// The new pressed state equals the new sticky state, so a button turned sticky stays
			// pressed: not sticky then released gives pressed true and sticky true, while sticky
			// then released gives both false.
			if (toggleSticky) {
				isPressed = !d_isSticky;
				setSticky(isPressed);
				super.setPressed(isPressed);
			} else {
				super.setPressed(isPressed);
			}
		}

		public void setSticky(boolean sticky) {
			d_isSticky = sticky;
			if (d_isSticky) {
				// getIcon and setIcon here are the enclosing button's methods. The existing icon
				// is wrapped with the sticky icon, or the sticky icon is used alone when there is
				// none.
				Icon newIcon = (getIcon() != null ? new DecoratedIcon(getIcon(), stickyIcon, 3) : stickyIcon);
				setIcon(newIcon);
			} else {
				Icon currIcon = getIcon();
				// Unwraps to the base icon, or clears the icon if the bare sticky icon was all
				// that was shown.
				if (currIcon instanceof DecoratedIcon) {
					setIcon(((DecoratedIcon)currIcon).getBase());
				} else if (currIcon == stickyIcon) {
					setIcon(null);
				}
			}
		}

		public boolean isSticky() {
			return d_isSticky;
		}

		/**
		 * Calls the superclass directly so the sticky toggling in setPressed is bypassed.
		 */
		public void clearPressed() {
			super.setPressed(false);
		}
	}
	
	private static class ToggleButtonAction extends AbstractAction {
		private static final long serialVersionUID = -2141556026405446171L;
		private final ToolToggleButton toolButton;
		ToggleButtonAction(ToolToggleButton toolButton) {
			this.toolButton = toolButton;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Routes the accelerator through doClick, so it behaves like a mouse click and runs
			// the button's action.
			toolButton.doClick();
		}
	}
	

}

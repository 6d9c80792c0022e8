/*
 * Extends guiCheckBox so that its check state lives in its own field and can be unchecked, checked
 * or semi-checked, with semi-checked drawn as a filled square over the look-and-feel check box
 * icon. setState is the single place the state changes: a semi value switches the box to
 * three-state mode, and only a checked/unchecked flag is pushed into the inherited selection while
 * item events are suppressed. A click reaches fireItemStateChanged as an ordinary event, which
 * advances the state through incrState before passing the event on. A programmatic setSelected
 * sends the private ITEM_STATE_SET id, which is rewritten to a standard ITEM_STATE_CHANGED event.
 * The inner icon reads the state each time it paints.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.function.IntSupplier;

import javax.swing.Icon;
import javax.swing.UIManager;

public class guiMultiStateCheckBox extends guiCheckBox {
	private static final long serialVersionUID = 1L;
	public static final int 	MODE_TWOSTATE	  = 0;
	public static final int 	MODE_THREESTATE   = 1;
	
	public static final int 	STATE_UNCHECKED   = 0;
	public static final int 	STATE_CHECKED	  = 1;
	public static final int 	STATE_SEMICHECKED = 2;

	/** ItemEvent used when the check box was set programmatically */
	public static final int		ITEM_STATE_SET	  = 2000;
	
	private int 				d_mode 		  = MODE_TWOSTATE;
	private int				    d_state		  = STATE_UNCHECKED;
	/**
	 * Cleared only while updateSuperSelectedState calls super.setSelected, so fireItemStateChanged
	 * drops the events that inner call raises; without it, syncing the inherited flag would
	 * re-enter incrState and advance the state a second time.
	 */
	private boolean				d_allowItemChangedFiring = true;
	/**
	 * Picks the three-state cycle: false gives unchecked → checked → semi → unchecked, true gives
	 * unchecked → semi → checked → unchecked.
	 */
	private boolean             d_checkAfterSemi = false;
	
	public guiMultiStateCheckBox(Command cmd) {
		super(cmd);
		setIcon(new MultiStateIcon());
		setupListeners();
	}

	public guiMultiStateCheckBox() {
		setIcon(new MultiStateIcon());
		setupListeners();
	}

	public guiMultiStateCheckBox(String text) {
		super(text);
		setIcon(new MultiStateIcon());
		setupListeners();
	}

	public guiMultiStateCheckBox(String text, boolean checked) {
		super(text,checked);
		setIcon(new MultiStateIcon());
		// Re-applies the flag through the overridden setSelected so that d_state matches the
		// inherited selection; this also fires an ITEM_STATE_SET event.
		setSelected(checked);
		setupListeners();
	}
	
	public guiMultiStateCheckBox(String text, int state) {
		super(text);
		setIcon(new MultiStateIcon());
		setState(state);		// sets mode to 3 state if necessary
		setupListeners();
	}
	
	public guiMultiStateCheckBox(String text, int state, int mode) {
		super(text);
		setIcon(new MultiStateIcon());
		setMode(mode);
		// Runs after setMode, so a semi state switches to three-state mode even when MODE_TWOSTATE
		// was passed.
		setState(state);
		setupListeners();
	}
	
	private void setupListeners() {
	}
	
	/**
	 * Copies a boolean into the inherited selection model with item events muted, keeping
	 * isSelected and the painted state consistent without counting as a user toggle.
	 */
	private void updateSuperSelectedState(boolean selected) {
		d_allowItemChangedFiring = false;
		super.setSelected(selected);
		d_allowItemChangedFiring = true;
	}
	
	public void setCheckAfterSemi(boolean checkAfter) {
		d_checkAfterSemi = checkAfter;
	}
	
	public boolean isCheckAfterSemi() {
		return d_checkAfterSemi;
	}
	
	@Override
	public void setSelected(boolean selected) {
		updateSuperSelectedState(selected);
		setState(selected ? STATE_CHECKED : STATE_UNCHECKED);
		
		fireItemStateChanged(new ItemEvent(
				getModel(), ITEM_STATE_SET, getModel(), selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}
	
	
	@Override
	public boolean isSelected() {	// indicates if it's checked or not
		return (d_state == STATE_CHECKED);
	}
	
	public int getState() {
		return d_state;
	}
	
	/**
	 * Stores any int without a range check; a semi value forces three-state mode, but nothing here
	 * switches back to two-state.
	 */
	public void setState(int state) {
		d_state = state;
		if (state == STATE_SEMICHECKED) {
			d_mode = MODE_THREESTATE;
		}
		updateSuperSelectedState(d_state == STATE_CHECKED);	// mainly to make sure isSelected is consistent
		repaint();
	}
	
	public void setMode(int mode) {
		// Dropping to two-state turns a semi state into checked, because the two-state cycle only
		// handles unchecked and checked.
		d_mode = mode;
		if (mode == MODE_TWOSTATE && d_state == STATE_SEMICHECKED) {
			setState(STATE_CHECKED);
		}
	}
	
	public int getMode() {
		return d_mode;
	}
	
	protected void incrState() {	// moves to next state exactly once
		if (d_mode == MODE_THREESTATE) {
			// Maps the current state to its successor in the order chosen by d_checkAfterSemi.
			IntSupplier getNext = () -> {
				if (d_checkAfterSemi) {
					switch (d_state) {
					case STATE_UNCHECKED:
						return STATE_SEMICHECKED;
					case STATE_CHECKED:
						return STATE_UNCHECKED;
					case STATE_SEMICHECKED:
						return STATE_CHECKED;
					}
				}
				else {
					switch (d_state) {
					case STATE_UNCHECKED:
						return STATE_CHECKED;
					case STATE_CHECKED:
						return STATE_SEMICHECKED;
					case STATE_SEMICHECKED:
						return STATE_UNCHECKED;
					}
				}
				// Reached only when d_state holds a value other than the three constants; it then
				// falls back to checked unless assertions are enabled.
				assert false;
				return STATE_CHECKED;
			};
			// In two-state mode, below, any value other than unchecked moves to unchecked.
			setState(getNext.getAsInt());
		}
		else setState(d_state == STATE_UNCHECKED ? STATE_CHECKED : STATE_UNCHECKED);
	}
	
	@Override
	protected void fireItemStateChanged(ItemEvent event) {
		// Drops events raised while updateSuperSelectedState is syncing the inherited flag.
		if (!d_allowItemChangedFiring)  return;
		
		if (event.getID() == ITEM_STATE_SET) {	// keep calls to super's fireItemStateChanged only via user-specified callers
			super.fireItemStateChanged(new ItemEvent(
				event.getItemSelectable(),ItemEvent.ITEM_STATE_CHANGED,
				event.getItem(), event.getStateChange()));
		}
		else {	// event originated from super's internal machinery (despite events being turned off)
			// The state advances before listeners run, so getState inside a listener already
			// returns the new value.
			incrState();
			super.fireItemStateChanged(event);
		}
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// The check also covers calls made before setIcon, for example from the superclass
		// constructor, when no MultiStateIcon is set yet.
		if (getIcon() instanceof MultiStateIcon) {
			((MultiStateIcon) getIcon()).updateUI();
		}
	}
	
	/**
	 * Non-static so paintIcon can read the enclosing box's state at paint time.
	 */
	class MultiStateIcon implements Icon {
		private Icon icon;
		private Insets insets;
		
		public MultiStateIcon() {
			updateUI();
		}
		
		public void updateUI() {
			// Re-read on every UI update so that a look-and-feel change brings a new base icon and
			// margin.
			icon = UIManager.getIcon("CheckBox.icon");
			insets = UIManager.getInsets("CheckBox.margin");
		}
		
		@Override
		public void paintIcon(Component component, Graphics g, int x, int y) {
			icon.paintIcon(component, g, x + insets.left, y + insets.top);
			
			if (getState() == STATE_SEMICHECKED) {	// paint semi mark over checkbox
				Color lafColor = UIManager.getColor("CheckBox.icon.checkmarkColor");
				Color boxColor = (lafColor != null) ? lafColor : new Color(33, 161, 33); // Green Shade
				int wid = icon.getIconWidth();
				int ht = icon.getIconHeight();
				int gap = 3;
				g.setColor(boxColor);
				// With a 13×13 base icon and a gap of 3, this fills a 7×7 square starting 3 pixels
				// inside the box.
				g.fillRect(x + gap + insets.left, y + gap + insets.top, wid - 2 * gap, ht - 2 * gap);
			}
		}

		@Override
		public int getIconWidth() {
			// Both side insets are counted, matching the left offset used in paintIcon.
			return icon.getIconWidth() + insets.left + insets.right;
		}

		@Override
		public int getIconHeight() {
			return icon.getIconHeight() + insets.top + insets.bottom;
		}
	}

}

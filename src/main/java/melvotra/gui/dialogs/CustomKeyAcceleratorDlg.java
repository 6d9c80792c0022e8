/*
 * Lets the user view and rebind keyboard shortcuts for groups of actions, with one table tab per
 * group supplied by ICustomKeyUIHelper.getTabStrings. Each AcceleratorTablePanel holds rows of
 * action id and current KeyStroke. Clicking a shortcut cell opens a KeyInputDialog, which captures
 * a key together with its held modifiers or returns Reset or Clear, and the panel writes the
 * result into that row. validateData gathers the keystrokes of every tab and fails on the first
 * duplicate. saveData merges each tab's map and hands it to the helper, and renderKeyStroke gives
 * the text that both the keystroke renderer and the editor show.
 */
package melvotra.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.Pair;

public class CustomKeyAcceleratorDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final JTabbedPane d_tabbedPane;

	/**
	 * Panels in the order their tabs were added; validateData, saveData, loadData, resetToDefaults
	 * and each panel's cross-tab check through getTabs all walk this list.
	 */
	private final List<AcceleratorTablePanel> d_tabs;

	private final ICustomKeyUIHelper d_actionMapHelper;

	public CustomKeyAcceleratorDlg(JFrame parent, ICustomKeyUIHelper helper) {
		super(parent, Intl.intl("Keyboard Shortcuts"), OK | CANCEL);

		d_actionMapHelper = helper;

		d_tabbedPane = new JTabbedPane();

		d_tabs = new ArrayList<>();

		// Keeps d_tabs and the tabbed pane in step: every panel goes into both, so tab order
		// matches list order.
		BiConsumer<String, AcceleratorTablePanel> addTab = (str, pnl) -> {
			d_tabs.add(pnl);
			pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			d_tabbedPane.add(str, pnl);
		};

		for (Pair<String, Collection<String>> pnlInfo : d_actionMapHelper.getTabStrings()) {
			addTab.accept(pnlInfo.v1, new AcceleratorTablePanel(this, helper, pnlInfo.v2));
		}

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.add(d_tabbedPane, BorderLayout.CENTER);

		// add button to reset to defaults
		final JButton resetButton = new JButton(Intl.intl("Reset All"));
		resetButton.addActionListener(e -> resetToDefaults());

		// The base button panel is taken out of the south slot and re-added inside southPnl, so
		// Reset All sits at the left, the glue column with weight 1.0 takes the spare width, and
		// the dialog buttons stay at the right.
		getContentPane().remove(getButtonPanel());
		guiPanel southPnl = new guiPanel(new GridBagLayout());
		GridBagUtil.add(southPnl, resetButton,				0, 0, 1, 1, 6, 12, 0, 12, GridBagConstraints.NONE, 0.0, 0.0);
		GridBagUtil.add(southPnl, Box.createGlue(),			1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		GridBagUtil.add(southPnl, getButtonPanel(),			2, 0, 1, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0);
		getContentPane().add(southPnl, BorderLayout.SOUTH);
	}

	/**
	 * Only rewrites table cells; nothing reaches the action map until saveData runs.
	 */
	private void resetToDefaults() {
		for (AcceleratorTablePanel pnl : d_tabs) {
			pnl.resetValues();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}

		// Filled across all tabs, so a shortcut reused on two different tabs is caught as well as
		// one repeated within a tab.
		Set<KeyStroke> usedKeyStrokes = new HashSet<>();

		// check for conflicts...
		for (AcceleratorTablePanel pnl : d_tabs) {
			Map<String, KeyStroke> mapping = pnl.getKeyStrokes();
			for (Map.Entry<String, KeyStroke> kvPair : mapping.entrySet()) {
				// Unbound actions carry a null keystroke; skipping them lets any number of actions
				// be left without a shortcut.
				if (kvPair.getValue() == null) {
					continue;
				}
				// Set.add returns false when the keystroke is already present; the row flagged is
				// whichever duplicate is met second, which depends on tab order and on HashMap
				// iteration order within a tab.
				boolean isUnique = usedKeyStrokes.add(kvPair.getValue());
				if (!isUnique) {
					// make sure we're showing the bad tab
					d_tabbedPane.setSelectedComponent(pnl);

					pnl.invalidateCell(kvPair.getKey(), showWarn, allowModify);
					return false;
				}
			}
		}
		return true;
	}

	public void saveData() {
		// An id appearing in more than one tab collapses to one entry, and the later tab's value
		// is kept; null keystrokes are included, so the helper also receives unbound actions.
		Map<String, KeyStroke> keyStrokes = new HashMap<>();
		for (AcceleratorTablePanel pnl : d_tabs) {
			keyStrokes.putAll(pnl.getKeyStrokes());
		}
		d_actionMapHelper.saveToActionMap(keyStrokes);
	}

	public void loadData() {
		for (AcceleratorTablePanel pnl : d_tabs) {
			pnl.load();
		}
	}

	/**
	 * Returns the live list, not a copy; AcceleratorTablePanel.getAllKeyStrokes reads it to check
	 * a new shortcut against every tab.
	 */
	protected List<AcceleratorTablePanel> getTabs() {
		return d_tabs;
	}

	private static class AcceleratorTablePanel extends guiPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Column 0 stores the action id string; the renderer and editor show its display name
		 * instead.
		 */
		private static final int COLUMN_FUNCTION_NAME = 0;

		/**
		 * Column 1 stores a KeyStroke, or null when the action is unbound.
		 */
		private static final int COLUMN_KEYSTROKE = 1;

		private final guiTableEditor d_editor;

		private final guiTable d_table;

		private final Collection<String> d_actionKeys;

		private final guiDialog d_parent;

		private final ICustomKeyUIHelper d_actionMapAbstractor;

		public AcceleratorTablePanel(guiDialog parent, ICustomKeyUIHelper helper, Collection<String> actionKeys) {
			super(new GridBagLayout());

			d_actionKeys = actionKeys;
			d_parent = parent;
			d_actionMapAbstractor = helper;

			String[] headers = new String[] {
					Intl.intl("Action"),
					Intl.intl("Key Press"),
			};

			Class<?>[] colClasses = new Class<?>[] {
					String.class,
					KeyStroke.class
			};

			d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses, guiTable.SHOW_ROW_HEADERS), guiTableEditor.NONE);
			d_table = d_editor.getTable();

			// Both columns are closed to in-place editing; shortcut changes go through the mouse
			// listener and KeyInputDialog rather than the cell editors.
			d_table.setColumnEditable(COLUMN_FUNCTION_NAME, false);
			d_table.setColumnEditable(COLUMN_KEYSTROKE, false);

			d_table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			load();

			d_table.getColumnModel().getColumn(0).setCellEditor(new ActionNameCellEditor(d_actionMapAbstractor));
			d_table.getColumnModel().getColumn(0).setCellRenderer(new ActionNameCellRenderer(d_actionMapAbstractor));

			d_table.getColumnModel().getColumn(1).setCellEditor(new KeystrokeTableCellEditor());
			d_table.getColumnModel().getColumn(1).setCellRenderer(new KeystrokeTableCellRenderer());

			d_table.autoSizeColumns(300);

			d_table.addMouseListener(new MouseListener() {

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void mouseReleased(MouseEvent e) {
					// do nothing

				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void mousePressed(MouseEvent e) {
					// do nothing

				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void mouseExited(MouseEvent e) {
					// do nothing

				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void mouseEntered(MouseEvent e) {
					// do nothing

				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void mouseClicked(MouseEvent e) {
					// Every click lands here, including clicks on the action column;
					// handleCellChangeEvent filters on the selected column itself.
					handleCellChangeEvent();
				}
			});

			GridBagUtil.add(this, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		}

		/**
		 * Rebuilds the table from scratch: rows follow the iteration order of d_actionKeys, with
		 * the id in column 0 and the helper's current keystroke, possibly null, in column 1.
		 */
		private void load() {
			d_table.clearRows();

			int row = 0;
			for (String actionKey : d_actionKeys) {
				KeyStroke ks = d_actionMapAbstractor.getKeyStrokeForID(actionKey);
				d_table.getModel().setValueAt(actionKey, row, 0);
				d_table.getModel().setValueAt(ks, row, 1);
				++row;
			}
		}

		/**
		 * A default keystroke may be null, which leaves the row unbound; no conflict check runs
		 * here, so a clash between defaults surfaces only in validateData.
		 */
		public void resetValues() {
			for (int i = 0; i < d_table.getModel().getRowCount(); ++i) {
				String actionIdKey = (String) d_table.getValueAt(i, 0);
				KeyStroke defKS = d_actionMapAbstractor.getDefaultKeyStrokeForID(actionIdKey);
				d_table.setValueAt(defKS, i, 1);
			}
		}

		/**
		 * Maps each action id to its row's keystroke, nulls included; if the same id sits on two
		 * rows, only the later row survives.
		 */
		private Map<String, KeyStroke> getKeyStrokes() {
			Map<String, KeyStroke> results = new HashMap<>();
			for (int i = 0; i < d_table.getModel().getRowCount(); ++i) {
				String actionIdKey = (String) d_table.getValueAt(i, 0);
				KeyStroke ks = (KeyStroke) d_table.getValueAt(i, 1);
				results.put(actionIdKey, ks);
			}
			return results;
		}

		/**
		 * Flags every row carrying actionId, not just the first, passing showWarn and allowModify
		 * through to flagInvalidCell.
		 */
		public void invalidateCell(String actionId, boolean showWarn, boolean allowModify) {
			for (int i = 0; i < d_table.getRowCount(); ++i) {
				if (actionId.equals(d_table.getValueAt(i, 0))) {
					d_table.flagInvalidCell(i, COLUMN_KEYSTROKE, showWarn, allowModify,
							Intl.intl("Multiple actions cannot be assigned the same key binding."));
				}
			}
		}

		/**
		 * Precondition: d_parent must be a CustomKeyAcceleratorDlg or the cast throws
		 * ClassCastException; the dialog's constructor passes itself, which meets this.
		 */
		private Map<String, KeyStroke> getAllKeyStrokes() {
			Map<String, KeyStroke> allks = new HashMap<>();
			for (AcceleratorTablePanel pnl : ((CustomKeyAcceleratorDlg) d_parent).getTabs()) {
				allks.putAll(pnl.getKeyStrokes());
			}
			return allks;
		}

		/**
		 * Works from the current selection, not the click point; the single-selection modes set in
		 * the constructor narrow it to one cell.
		 */
		private void handleCellChangeEvent() {
			int col = d_table.getSelectedColumn();
			int row = d_table.getSelectedRow();

			if (col != COLUMN_KEYSTROKE) {
				return;
			}

			// Any status other than OK, RESET or CLEAR, such as the one from Cancel or Escape,
			// leaves the cell as it was.
			KeyInputDialog dlg = new KeyInputDialog(d_parent);
			int dlgStatus = dlg.doModal();

			if (dlgStatus == OK) {
				// set key input from the dialog
				KeyStroke newKS = dlg.getKeyStroke();

				// The check spans every tab, this row included; on a clash the cell is flagged and
				// keeps its old value.
				if (getAllKeyStrokes().containsValue(newKS)) {
					d_table.flagInvalidCell(row, col, true, true, "Keyboard shortcut is already in use.");
				} else {
					d_table.setValueAt(newKS, row, col);
				}

			} else if (dlgStatus == RESET) {
				// reset to the default keystroke, if there is one
				String actionStr = (String) d_table.getValueAt(row, 0);
				// The default may be null, which unbinds the action just as Clear does.
				KeyStroke defaultKS = d_actionMapAbstractor.getDefaultKeyStrokeForID(actionStr);
				d_table.setValueAt(defaultKS, row, col);

			} else if (dlgStatus == KeyInputDialog.CLEAR) {
				d_table.setValueAt(null, row, col);

			}

		}

		/**
		 * Shows the display name while editing, but getCellEditorValue returns the stored id, so
		 * text typed into the field never replaces the id in the model.
		 */
		private static class ActionNameCellEditor extends DefaultCellEditor implements TableCellEditor {

			private static final long serialVersionUID = 1L;

			private final ICustomKeyUIHelper d_actionMapHelper;

			/**
			 * Id of the cell being edited, captured in getTableCellEditorComponent and returned
			 * unchanged.
			 */
			private String d_actionKey;

			public ActionNameCellEditor(ICustomKeyUIHelper helper) {
				super(new JTextField());

				d_actionMapHelper = helper;
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.
			 * JTable, java.lang.Object, boolean, int, int)
			 */
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
					int column) {
				d_actionKey = (String) value;

				JTextField c = (JTextField) super.getComponent();
				c.setText(d_actionMapHelper.getActionNameForID(d_actionKey));

				return c;
			}

			/*
			 * (non-Javadoc)
			 * @see javax.swing.DefaultCellEditor#getCellEditorValue()
			 */
			@Override
			public Object getCellEditorValue() {
				return d_actionKey;
			}

		}

		private static class ActionNameCellRenderer extends DefaultTableCellRenderer {

			private static final long serialVersionUID = 1L;

			private final ICustomKeyUIHelper d_actionHelper;

			public ActionNameCellRenderer(ICustomKeyUIHelper helper) {
				super();
				d_actionHelper = helper;
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see javax.swing.table.DefaultTableCellRenderer#
			 * getTableCellRendererComponent(javax.swing.JTable, java.lang.Object,
			 * boolean, boolean, int, int)
			 */
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				String actionId = (String) value;
				// The cell value stays the action id; only the visible text and tooltip come from
				// the helper.
				setText(d_actionHelper.getActionNameForID(actionId));
				setToolTipText(d_actionHelper.getTooltipForID(actionId));

				return comp;
			}

		}

		/* stuff for keystroke cells */

		private static class KeystrokeTableCellRenderer extends DefaultTableCellRenderer {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {

				// super sets colours and borders for selection and focus; setText afterwards
				// replaces the text it derived from the raw KeyStroke.
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				KeyStroke ks = (KeyStroke) value;
				setText(renderKeyStroke(ks));

				return comp;
			}

		}

		/**
		 * Returns the KeyStroke it was given, so typing in the field cannot change the column's
		 * value.
		 */
		private static class KeystrokeTableCellEditor extends DefaultCellEditor implements TableCellEditor {

			private static final long serialVersionUID = 1L;

			private KeyStroke d_ks;

			/**
			 * Constructor
			 */
			public KeystrokeTableCellEditor() {
				super(new JTextField());
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
					int column) {

				d_ks = (KeyStroke) value;

				JTextField c = (JTextField) super.getComponent();
				c.setText(renderKeyStroke(d_ks));
				return c;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public Object getCellEditorValue() {
				return d_ks;
			}

		}

	}

	/**
	 * Captures one key press together with the modifiers held with it. It ends with OK after a
	 * non-modifier key, with CANCEL on Escape or the Cancel button, and with RESET or CLEAR from
	 * the added buttons.
	 */
	private static class KeyInputDialog extends guiDialog {

		private static final long serialVersionUID = 1L;

		/**
		 * -1 means no key has been captured yet; getKeyStroke then returns null.
		 */
		private int charCode = -1;

		/**
		 * Extended key codes of modifier keys held down right now: added on press and removed on
		 * release, so only modifiers still held when the main key arrives are counted.
		 */
		private final Set<Integer> modifiers;

		/**
		 * The assert in the constructor checks that no button of the base dialog already uses this
		 * value.
		 */
		public static final int CLEAR = Integer.MIN_VALUE;

		public KeyInputDialog(Window owner) {
			super(owner, Intl.intl("Keyboard Shortcut"), CANCEL);

			// initialize modifiers...
			modifiers = new HashSet<>();

			// initialize the GUI
			guiPanel dlgPanel = getDialogPane();
			dlgPanel.setLayout(new GridBagLayout());
			GridBagHelper gbh = new GridBagHelper(dlgPanel);
			gbh.addRow(Intl.intl("Awaiting input... "));
			gbh.finalizeRows();

			assert super.getButton(CLEAR) == null;

			JButton resetButton = new JButton(Intl.intl("Reset"));
			resetButton.addActionListener(e -> endModal(RESET));
			addButton(resetButton);

			// add a clear button
			final JButton clearButton = new JButton(Intl.intl("Clear"));
			clearButton.addActionListener(e -> endModal(CLEAR));
			addButton(clearButton);

			// rearrange buttons properly
			JButton cancelButton = getButton(CANCEL);
			// Removing and re-adding Cancel moves it after Reset and Clear in the button panel.
			getButtonPanel().remove(cancelButton);
			getButtonPanel().add(cancelButton);

			// The dialog shows only a label and buttons, so key events are caught by attaching
			// this listener to each of the three buttons, whichever one holds focus.
			KeyListener theListener = new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
					// do nothing
				}

				@Override
				public void keyPressed(KeyEvent e) {
					// Escape can never be captured as a shortcut; it always cancels.
					if (e.getExtendedKeyCode() == KeyEvent.VK_ESCAPE) {
						endModal(CANCEL);
						return;
					}

					// A modifier alone does not finish the capture: holding Ctrl and then pressing
					// S stores VK_CONTROL here and ends with charCode set to VK_S.
					if (isModifier(e.getExtendedKeyCode())) {
						modifiers.add(e.getExtendedKeyCode());
						return;
					}

					charCode = e.getExtendedKeyCode();

					if (charCode == -1) {
						return;
					}
					endModal(OK);
				}

				@Override
				public void keyReleased(KeyEvent e) {
					int keyCode = e.getExtendedKeyCode();
					// Releasing a modifier before the main key drops it from the shortcut;
					// removing a non-modifier code does nothing.
					modifiers.remove(keyCode);
				}

				private boolean isModifier(int keyCode) {
					return keyCode == KeyEvent.VK_ALT ||
							keyCode == KeyEvent.VK_CONTROL ||
							keyCode == KeyEvent.VK_SHIFT ||
							keyCode == KeyEvent.VK_META ||
							keyCode == KeyEvent.VK_ALT_GRAPH;
				}

			};

			resetButton.addKeyListener(theListener);
			clearButton.addKeyListener(theListener);
			cancelButton.addKeyListener(theListener);
		}

		/**
		 * Example: modifiers {VK_CONTROL, VK_SHIFT} with charCode VK_S give mods CTRL_DOWN_MASK |
		 * SHIFT_DOWN_MASK, that is Ctrl+Shift+S.
		 */
		public KeyStroke getKeyStroke() {
			if (charCode == -1) {
				return null;
			}
			int mods = 0;
			for (int mod : modifiers) {
				mods |= getMaskForModifierKeyCode(mod);
			}
			return KeyStroke.getKeyStroke(charCode, mods);
		}

		/**
		 * modifiers only ever holds the five codes that isModifier accepts, so the -1 default is
		 * not reached from getKeyStroke.
		 */
		private static int getMaskForModifierKeyCode(int keycode) {
			switch (keycode) {
			case KeyEvent.VK_SHIFT:
				return InputEvent.SHIFT_DOWN_MASK;
			case KeyEvent.VK_ALT:
				return InputEvent.ALT_DOWN_MASK;
			case KeyEvent.VK_CONTROL:
				return InputEvent.CTRL_DOWN_MASK;
			case KeyEvent.VK_META:
				return InputEvent.META_DOWN_MASK;
			case KeyEvent.VK_ALT_GRAPH:
				return InputEvent.ALT_GRAPH_DOWN_MASK;
			default:
				return -1;
			}
		}

	}

	/**
	 * Supplies everything the dialog edits: the tab layout, each action's current and default
	 * keystrokes, display strings, and the target for saved results.
	 */
	public static interface ICustomKeyUIHelper {
		/**
		 * gets KeyStroke to be used for the keystroke cell editor
		 *
		 * @param actionId
		 */
		public KeyStroke getKeyStrokeForID(String actionId);

		/**
		 * gets default keystroke associated with an ActionId
		 *
		 * @param actionId
		 */
		public KeyStroke getDefaultKeyStrokeForID(String actionId);

		/**
		 * gets user-friendly name for the action
		 *
		 * @param actionId
		 */
		public String getActionNameForID(String actionId);

		/**
		 * gets tooltip for the specified key
		 *
		 * @param actionId
		 */
		public String getTooltipForID(String actionId);

		/**
		 * saves mapping back to the action map. The mapping will contain all possible
		 * action ids.
		 *
		 * @param mapping action id to new keystroke mapping
		 */
		public void saveToActionMap(Map<String, KeyStroke> mapping);

		/**
		 * Obtains list of tabs. Each tab consists of a title string and list of
		 * action ids that actions associated with that tab.
		 */
		public Collection<Pair<String, Collection<String>>> getTabStrings();
	}

	/**
	 * Null yields an empty string, so unbound actions show blank cells. If the modifier text is
	 * "Ctrl+Shift" and the key is VK_S, the plus signs become spaces, the text is lower-cased and
	 * trimmed, and the result is "ctrl shift S".
	 */
	public static String renderKeyStroke(KeyStroke ks) {
		if (ks == null) {
			return "";
		}

		int mods = ks.getModifiers();
		StringBuilder sb = new StringBuilder();

		String modsText = InputEvent.getModifiersExText(mods);
		// show the modifiers space-separated and in lower case
		modsText = modsText.replace('+', ' ').toLowerCase().trim();
		if (!modsText.isEmpty()) {
			sb.append(modsText);
			sb.append(" ");
		}
		sb.append(KeyEvent.getKeyText(ks.getKeyCode()).toUpperCase());
		return sb.toString();
	}

}

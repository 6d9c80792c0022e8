package melvotra.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import melvotra.gui.ContextMenuListener;

/**
 * Row header shown beside a guiTable: one column numbering the main table's rows, with its
 * selection linked to whole-row selection in the main table.
 */
public class guiRowHeader extends JTable {
	private static final long serialVersionUID = 8301730042279810807L;
	private final guiTable d_mainTable;
	private TableColumn d_column;
	private TableColumnModel d_columnModel;
	private final Dimension d_size;
	private final RowHeaderSelectionListener d_rowHeaderSelList;
	private final MainTableSelectionListener d_mainTableSelList;

	public guiRowHeader(guiTable mainTable) {
		super();
		// The model is installed before d_mainTable is assigned, so guiRowHeaderModel.getRowCount
		// must cope with a null main table and report 0 rows.
		setModel(new guiRowHeaderModel());
		d_mainTable = mainTable;

		// The width here is only a starting value; getPreferredScrollableViewportSize overwrites
		// this instance on every call.
		d_size = new Dimension(getColumn().getPreferredWidth(), getRowHeight());
		getModel().removeTableModelListener(this);

		// Set up renderer for the Row Header cells.
		setDefaultRenderer(Object.class, getTableHeader().getDefaultRenderer());
		setDefaultRenderer(Object.class, new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				// Takes its look from the column header's renderer, with a 3-pixel left inset and
				// this table's enabled state, so the numbers look like header cells.
				JComponent stuff = (JComponent) getTableHeader()
						.getDefaultRenderer()
						.getTableCellRendererComponent(table, value,
								isSelected, hasFocus, row, column);
				stuff.setBorder(new EmptyBorder(0, 3, 0, 0));
				stuff.setEnabled(isEnabled());
				return stuff;
			}
		});

		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				// Stops any edit in progress in the main table before the row header acts on its
				// rows.
				TableCellEditor e = d_mainTable.getCellEditor();
				if (e != null)
					e.stopCellEditing();
			}
		});

		addMouseListener(new ContextMenuListener(mainTable));

		// Link selections made in row header to selections made in main table.
		d_rowHeaderSelList = new RowHeaderSelectionListener();
		d_mainTableSelList = new MainTableSelectionListener();
		getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
		getColumnModel().getSelectionModel().addListSelectionListener(
				d_rowHeaderSelList);
		// Link selections made in main table to selections made in row header
		d_mainTable.getSelectionModel().addListSelectionListener(
				d_mainTableSelList);
		d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(
				d_mainTableSelList);
	}

	/**
	 * Keeps the row header selected rows and the main table selected rows
	 * linked. Selecting rows in row header will automatically select the
	 * corresponding rows in the main table.
	 *
	 */
	private class RowHeaderSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent arg0) {
			// Must remove selection listeners while updating selection
			// interval. Otherwise, a feedback loop occurs where the
			// main table's listener will update the row header selection,
			// which will trigger the row header's listener which will then
			// update the main table, which will trigger the main table...
			d_mainTable.getSelectionModel().removeListSelectionListener(
					d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().removeListSelectionListener(
					d_mainTableSelList);

			// Clears first so the header's selection replaces, rather than adds to, the main
			// table's selection.
			d_mainTable.clearSelection();
			int[] selectedRows = getSelectedRows();
			for (int row : selectedRows) {
				d_mainTable.addRowSelectionInterval(row, row);
			}
			// Selects every column so each chosen row is highlighted across its full width.
			d_mainTable.setColumnSelectionInterval(0, d_mainTable.getColumnCount() - 1);

			d_mainTable.getSelectionModel().addListSelectionListener(
					d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(
					d_mainTableSelList);
		}
	} // RowHeaderSelectionListener

	/**
	 * Keeps the main table selected rows and the row header selected rows
	 * linked. Selecting in the main table clears the selection of the
	 * row header.
	 *
	 */
	private class MainTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent arg0) {
			// Any change to the main table's selection clears the header. The header's own
			// listener unhooks this one while it updates, so the header keeps its selection in
			// that case.
			getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().removeListSelectionListener(
					d_rowHeaderSelList);

			clearSelection();

			getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().addListSelectionListener(
					d_rowHeaderSelList);
		}
	} // MainTableSelectionListener

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
	}

	@Override
	public boolean isFocusable() {
		// The row header never takes keyboard focus.
		return false;
	}

	private TableColumn getColumn() {
		if (d_column == null) {
			d_column = new guiRowHeaderColumn();
		}
		return d_column;
	}

	@Override
	public TableColumnModel getColumnModel() {
		if (d_columnModel == null) {
			// Every index maps to the single row header column.
			d_columnModel = new DefaultTableColumnModel() {
				private static final long serialVersionUID = 3042199479563877557L;

				@Override
				public TableColumn getColumn(int columnIndex) {
					return guiRowHeader.this.getColumn();
				}
			};
		}
		return d_columnModel;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The same Dimension is returned each time, so callers share it. Its width follows the
		// digit count of the largest row number.
		d_size.setSize(getColumn().getWidth(), getRowHeight());
		return d_size;
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
			int condition, boolean pressed) {

		// Acts on the key press only, never on the release, so one Delete removes the selected
		// rows once.
		if (e.getKeyCode() == KeyEvent.VK_DELETE && pressed
				&& !ks.isOnKeyRelease()) {
			System.out.println("Delete.");
			d_mainTable.removeSelectedRows();
			// Returning focus to the main table
			d_mainTable.requestFocus();
			// The event will not affect anything else if I...
			e.consume();
			// Returning true marks the key as handled, so no other binding runs for it.
			return true;
		}
		// Not the keys I'm looking for, move along...
		return super.processKeyBinding(ks, e, condition, pressed);
	}

	class guiRowHeaderModel extends AbstractTableModel {
		private static final long serialVersionUID = -9169880044918888910L;

		@Override
		public int getRowCount() {
			if (d_mainTable == null)
				return 0;
			return d_mainTable.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The add row is labelled "*". Every other row shows its 1-based number.
			if (d_mainTable.isAddRow(row))
				return "*";
			return row + 1;
		}
	}

	class guiRowHeaderColumn extends TableColumn {
		private static final long serialVersionUID = 6667182627447620391L;

		private final TableCellRenderer d_cellRenderer;
		private final Component d_componentRenderer;

		public guiRowHeaderColumn() {
			super();
			d_componentRenderer = new JButton();
			d_cellRenderer = new TableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					((JButton) d_componentRenderer).add(new JLabel(Integer
							.toString(row)));
					return d_componentRenderer;
				}
			};
		}

		@Override
		public int getWidth() {

			// getGraphics and getRowCount here are the row header's own. Without graphics, for
			// example before display, a fixed 10 pixels is used.
			Graphics g = getGraphics();
			if (g != null) {
				// With an add row, the last row shows "*", so the widest number is one less. For
				// example, 12 rows with an add row give "11", and the width is 8 plus the pixel
				// width of "11".
				int longestRowNumber = getRowCount();
				if (d_mainTable.canAddRow() && longestRowNumber > 0)
					longestRowNumber--;
				return 8 + getGraphics().getFontMetrics().stringWidth(
						Integer.toString(longestRowNumber));
			}

			return 10;
		}
	}
}

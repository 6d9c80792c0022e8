/*
 * Extends JTable with a virtual "add row", clipboard commands, row editing commands, an optional
 * row-number header and validation. When adding is enabled and the ResizableTableModel has room,
 * getRowCount, getValueAt and setValueAt expose one extra row past the model. That row's values
 * stay in d_tempRowValues until validateData inserts them into the model. Copy puts a
 * TableObjectSelection plus tab- and newline-separated text on the system clipboard. Paste reads
 * either form back and sends each cell through the ILeanGuiTableClipBoard registered for its
 * column. guiRowHeader mirrors the main table's row count, and paired selection listeners keep its
 * selection and the main table's selection in step.
 */
package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.swing.ActionMap;
import javax.swing.CellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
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
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.Application;
import melvotra.gui.Command;
import melvotra.gui.CommandAction;
import melvotra.gui.ContextMenu;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.Modifiable;
import melvotra.gui.Validateable;
import melvotra.gui.WaitCursorMgr;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.io.ObjectSelection;
import melvotra.units.UnitDouble;
import melvotra.util.BitOptions;
import melvotra.util.Global;
import melvotra.util.Pair;

/**
 * A table similar to the {@link guiTable} class that does not support
 * column reordering.
 *
 */
public class leanGuiTable extends JTable implements ContextMenuModel,
        Modifiable, Validateable {
	static final long serialVersionUID = 1L;
	
	public static final String COMMIT_ADD_ROW_ACTION = "CommitAddRow";
	
	/**
	 * Action map keys under which the constructor registers the four clipboard commands; the input
	 * map links each command's accelerator to the matching name.
	 */
	public static final String CUT_ACTION = "Cut", COPY_ACTION = "Copy",
		PASTE_ACTION = "Paste", DELETE_ACTION = "Delete";
	
	/**
	 * Each TableCommand stores its keystroke as ACCELERATOR_KEY, and the constructor reads it back
	 * from the command to fill the input map.
	 */
	public static final KeyStroke
		PASTE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
		COPY_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
		CUT_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK),
		DELETE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
	
	/**
	 * Signed offsets that moveRows adds to row indices: -1 shifts rows one place toward the top,
	 * +1 one place toward the bottom.
	 */
	private static final int ROW_UP = -1, ROW_DOWN = 1;
	
	// BIT OPTIONS
	
	/**
	 * Disable the ability to sort by clicking column headers.
	 */
	public static final int CAN_SORT_NONE = 1;
	/**
	 * Allow sorting by ascending column.
	 */
	public static final int CAN_SORT_ASCENDING = 2;
	/**
	 * Allow sorting by descending column.
	 */
	public static final int CAN_SORT_DESCENDING = 4;
	/**
	 * Enable the ability to sort by clicking column headers in ascending or
	 * descending order.
	 */
	public static final int CAN_SORT_ALL = CAN_SORT_ASCENDING | CAN_SORT_DESCENDING;
	/**
	 * Enable addition of rows; if unspecified the number of rows will be fixed. 
	 */
	public static final int CAN_ADD_ROW = 8; // allow addition of rows
	/**
	 * Display row headers.
	 */
	public static final int SHOW_ROW_HEADERS = 16;
	/**
	 * Offer row removal in the context menu when rows cannot be added.
	 */
	public static final int CAN_REMOVE_ROW = 32;
	
	/**
	 * Flavor attached to the object form of a copied selection; getClipboardContents asks for it
	 * first and falls back to plain text when it is absent.
	 */
	private static final DataFlavor GUITABLE_DATA_FLAVOR =
		new DataFlavor(guiTable.TableObjectSelection.class, "guiTable Object Selection");
	
	// Context menu commands.
	private final RemoveRowCmd  d_removeRowCmd;
	/**
	 * Row commands are inner classes bound to this table; they appear in the context menu
	 * according to canAddRow and CAN_REMOVE_ROW.
	 */
	private final RemoveAllCmd  d_removeAllCmd;
	private final InsertRowCmd  d_insertRowCmd;
	private final MoveRowUpCmd  d_moveRowUpCmd;
	private final MoveRowDownCmd d_moveRowDownCmd;
	
	/**
	 * Clipboard commands are TableCommand instances whose action can be replaced through
	 * setCutAction, setCopyAction, setPasteAction and setDeleteAction.
	 */
	private final CutCmd 		d_cutCmd;
	private final CopyCmd 		d_copyCmd;
	private final PasteCmd		d_pasteCmd;
	private final DeleteCmd		d_deleteCmd;

	/**
	 * The model last passed to setModel; it is cast to ResizableTableModel wherever rows are
	 * inserted, removed or moved, and those paths first check d_canResize or d_canAddRow.
	 */
	private TableModel          d_baseModel;

	/**
	 * Paste handlers keyed by the TableColumn object rather than its index; columns with no entry
	 * fall back to d_defaultClipboard in getClipboard.
	 */
	private final HashMap<TableColumn, ILeanGuiTableClipBoard> d_clipboards;
	private final ILeanGuiTableClipBoard d_defaultClipboard;
	/**
	 * Fixed at construction from CAN_ADD_ROW; together with the model's getMaxRows it decides
	 * whether isAddRow reports an extra row.
	 */
	private final boolean       d_canAddRow;
	private final boolean       d_showRowHeaders;
	private final JTable        d_rowHeader;
	/**
	 * Set by setModel to whether the model implements ResizableTableModel; removeRows and
	 * InsertRowCmd do nothing without it, and moveRows throws.
	 */
	private boolean             d_canResize;

	// This tracks the values of the modified "add row", which is not in the
	// table model.
	private Object[]            d_tempRowValues;
	/**
	 * True while any entry of d_tempRowValues is non-null; setValueAt recomputes it after each
	 * edit of the add row, and allocateTempRowValues resets it.
	 */
	private boolean             d_addRowModified;
	/**
	 * Upper bound on the add row index checked by isAddRow; with this value the check excludes
	 * only index Integer.MAX_VALUE.
	 */
	private final int d_rowLimit = Integer.MAX_VALUE;
	private boolean             d_allowPopup;
	/**
	 * When false, validateData fails on the first null model cell it finds.
	 */
	private boolean             d_nullValuesAllowed;
	/**
	 * Set to true by every tableChanged call and cleared only through setModified(false).
	 */
	private boolean             d_isModified;
	/**
	 * Holds the constructor's option bits; getContextMenu reads CAN_REMOVE_ROW from it.
	 */
	private final BitOptions d_options;

	/**
	 * View column indices that isCellEditable refuses, on top of the model's own editability rule.
	 */
	private final Set<Integer> d_uneditableCols;

	// Mapping from view column number to list of context commands.
	// The -1 column is used to hold all the general commands.
	private final Map<Integer, List<Command>> d_contextActions;

	/**
	 * Used both to build the text form in copy and to split pasted text in parsePastedString and
	 * parsePastedRowString.
	 */
	public static final String COL_SEPARATOR = "\t",
			ROW_SEPARATOR = "\n";

	/**
	 * super(model) already runs the overridden setModel, so d_baseModel and d_canResize are set
	 * before the CAN_ADD_ROW check below. Combining CAN_ADD_ROW with a model that is not a
	 * ResizableTableModel throws IllegalArgumentException.
	 */
	public leanGuiTable(TableModel model, int options) {
		super(model);
		
		d_options = new BitOptions(options);

		d_nullValuesAllowed = true;

		d_uneditableCols = new HashSet<Integer>();
		d_contextActions = new HashMap<Integer, List<Command>>();
		
		// With reordering off, a view column index keeps naming the same column, so the
		// index-keyed d_uneditableCols and d_contextActions and the paste offsets stay aligned
		// with the columns.
		getTableHeader().setReorderingAllowed(false);
		// Row selection stays on as well, so the user selects a rectangle of cells, which is what
		// copy, delete and paste work from.
		setColumnSelectionAllowed(true);

		d_canAddRow = (options & CAN_ADD_ROW) > 0;
		
		if (d_canAddRow && !d_canResize)
			throw new IllegalArgumentException("model must implement ResizableTableModel if canAddRow==true");

		if (d_canAddRow)
			getTableHeader().setReorderingAllowed(false);

		// The row header is always built; configureEnclosingScrollPane installs it in the scroll
		// pane only when SHOW_ROW_HEADERS is set.
		d_rowHeader = new guiRowHeader(this);
		d_showRowHeaders = (options & SHOW_ROW_HEADERS) > 0;

		// Right-clicks are handled by ContextMenuListener, which asks this table's getContextMenu
		// for the popup.
		addMouseListener(new ContextMenuListener(this));

		d_clipboards = new HashMap<TableColumn, ILeanGuiTableClipBoard>();
		d_defaultClipboard = new DefaultLeanTableClipboard();
		
		// The pending add row is sized to the current column count; tableChanged reallocates it
		// whenever the table structure changes.
		allocateTempRowValues();

		d_allowPopup = true;

		// These are class-level defaults; a renderer or editor set on a specific TableColumn, as
		// in setColumnOptions, takes precedence.
		setDefaultEditor(Double.class, new guiTable.guiDoubleEditor());
		setDefaultRenderer(Double.class, new guiTable.guiDoubleRenderer());
		
		setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
		
		// A single ColorTableCell instance serves as both the renderer and the editor for Color
		// columns.
		ColorTableCell colorCell = new ColorTableCell();
		setDefaultRenderer(Color.class, colorCell);
		setDefaultEditor(Color.class, colorCell);
		
		d_removeRowCmd = new RemoveRowCmd();
		d_removeAllCmd = new RemoveAllCmd();
		d_insertRowCmd = new InsertRowCmd();
		d_moveRowUpCmd = new MoveRowUpCmd();
		d_moveRowDownCmd = new MoveRowDownCmd();
		
		d_cutCmd = new CutCmd(this);
		d_copyCmd = new CopyCmd(this);
		d_pasteCmd = new PasteCmd(this);
		d_deleteCmd = new DeleteCmd(this);

		// Registers copy, cut, paste, and delete accelerators & their actions.
		InputMap im = getInputMap();
		ActionMap am = getActionMap();

		// Registration uses the default WHEN_FOCUSED input map, so the shortcuts act only while
		// the table itself has focus; the getters return the commands built just above.
		im.put((KeyStroke) getPasteCommand().getValue("AcceleratorKey"), PASTE_ACTION);
		am.put(PASTE_ACTION, getPasteCommand());

		im.put((KeyStroke) getCopyCommand().getValue("AcceleratorKey"), COPY_ACTION);
		am.put(COPY_ACTION, getCopyCommand());

		im.put((KeyStroke) getCutCommand().getValue("AcceleratorKey"), CUT_ACTION);
		am.put(CUT_ACTION, getCutCommand());

		im.put((KeyStroke) getDeleteCommand().getValue("AcceleratorKey"), DELETE_ACTION);
		am.put(DELETE_ACTION, getDeleteCommand());
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}
	
	/**
	 * Calls JTable's version directly, so it re-installs the column header in an enclosing scroll
	 * pane but skips the row-header step of this class's override.
	 */
	public void forceColumnUpdate() {
		super.configureEnclosingScrollPane();
	}
	
	public void setNullValuesAllowed(boolean allowed) {
		d_nullValuesAllowed = allowed;
	}
	
	public boolean getNullValuesAllowed() {
		return d_nullValuesAllowed;
	}
	
	/**
	 * The same command object sits in the action map and the context menu, so a replaced action
	 * takes effect for both the keystroke and the menu item.
	 */
	public void setPasteAction(BiConsumer<ActionEvent, leanGuiTable> cmd) {
		d_pasteCmd.setAction(cmd);
	}
	
	public void setCopyAction(BiConsumer<ActionEvent, leanGuiTable> cmd) {
		d_copyCmd.setAction(cmd);
	}
	
	public void setCutAction(BiConsumer<ActionEvent, leanGuiTable> cmd) {
		d_cutCmd.setAction(cmd);
	}
	
	public void setDeleteAction(BiConsumer<ActionEvent, leanGuiTable> cmd) {
		d_deleteCmd.setAction(cmd);
	}

	/**
	 * Discards any pending add-row values; called after the add row is committed, when it is
	 * removed, and on structure changes.
	 */
	private void allocateTempRowValues() {
		d_tempRowValues = allocateRow();
		d_addRowModified = false;
	}

	/**
	 * Sized by the column model, not the model's column count; InsertRowCmd uses it to insert a
	 * blank row.
	 */
	private Object[] allocateRow() {
		int numCols = getColumnModel().getColumnCount();
		return new Object[numCols];
	}
	
	/**
	 * Keeps the current viewport height and measures cell contents as well as headers.
	 */
	public int autoSizeColumns() {
		return autoSizeColumns(true, getPreferredScrollableViewportSize().height);
	}
	
	public int autoSizeColumns(int preferredScrollHeight) {
		return autoSizeColumns(true, preferredScrollHeight);
	}
	
	/**
	 * Each view column's preferred width starts from its header: the header renderer's width, or a
	 * label's width plus 20 when the header value is a String, or 0 otherwise. It then grows to
	 * the widest renderer or editor component of any row, including the add row, plus 20. For
	 * example, a 60 px header gives 80, and a 95 px cell then raises the column to 115. Returns
	 * the resulting table width, which also becomes the viewport width.
	 */
	public int autoSizeColumns(boolean includeTableValues, int preferredScrollHeight) {
		JLabel tempLabel = new JLabel();
		for (int col = 0; col < getColumnCount(); col++) {
			TableColumn tc = getColumnModel().getColumn(col);
			TableCellRenderer headerRenderer = tc.getHeaderRenderer();
			Object headerObject = tc.getHeaderValue();
			int preferredWidth = 0;
			if (headerRenderer != null) {
				// The header renderer is given a null table because it is asked only for its
				// component's preferred size.
				Component c = headerRenderer.getTableCellRendererComponent(null, tc.getHeaderValue(), false, false, 0, 0);
				preferredWidth = c.getPreferredSize().width;
			} else if (headerObject instanceof String) {
				tempLabel.setText((String) headerObject);
				preferredWidth = tempLabel.getPreferredSize().width+20;
			}
			if (includeTableValues) {
				for (int row = 0; row < getRowCount(); row++) {
					Object value = getValueAt(row, col);
					TableCellRenderer renderer = getCellRenderer(row, col);
					if (renderer != null) {
						Component c = renderer.getTableCellRendererComponent(this, value, false, false, row, col);
						
						if (c != null)
							preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width+20);
					}
					// Editor components are measured too, so a column is never narrower than the
					// component used to edit its cells.
					TableCellEditor editor = getCellEditor(row, col);
					if (editor != null) {
						Component c = editor.getTableCellEditorComponent(this, value, false, row, col);
						if (c != null)
							preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width+20);
					}
				}
			}
			tc.setPreferredWidth(preferredWidth);
		}
		// The viewport takes the new total width and the caller's height, so an enclosing scroll
		// pane sizes itself to fit the columns.
		setPreferredScrollableViewportSize(new Dimension(getPreferredSize().width, preferredScrollHeight));
		return getPreferredSize().width;
	}

	/**
	 * Returns the data in a particular row, or null if the row is outside
	 * the table.
	 */
	public Object[] getRowData(int row) {
		// For the add row this returns the live d_tempRowValues array itself, so writes into it
		// change the pending row. Other rows get a fresh array filled through getValueAt in view
		// coordinates.
		if (isAddRow(row))
			return d_tempRowValues;
		else if (row >= 0 && row < getRowCount()) {
			Object[] result = new Object[getColumnCount()];
			for (int i = 0; i < result.length; i++)
				result[i] = getValueAt(row, i);
			return result;
		} else
			return null;
	}

	/**
	 * The virtual row sits exactly one past the rows JTable reports without it, and it exists only
	 * while the model is below getMaxRows. Example: 3 model rows and a maximum of 10 make row 3
	 * the add row, and getRowCount returns 4; at a maximum of 3 there is no add row. The cast is
	 * reached only when d_canAddRow is set, which the constructor accepts only with a
	 * ResizableTableModel.
	 */
	public boolean isAddRow(int row) {
		int modelRows = super.getRowCount();
		return (d_canAddRow &&
			row == modelRows && 
			((ResizableTableModel) d_baseModel).getMaxRows() > modelRows &&
			row < d_rowLimit);
	}

	/**
	 * Also runs from JTable's constructor; replacing the model later with a non-resizable one
	 * turns row insertion, removal and movement off.
	 */
	@Override
	public void setModel(TableModel model) {
		d_baseModel = model;
		d_canResize = model instanceof ResizableTableModel;
		super.setModel(model);
	}

	/**
	 * The row header is installed only when the table is the direct view of a viewport inside a
	 * JScrollPane, the same placement JTable requires for its column header.
	 */
	@Override
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		
		if (!d_showRowHeaders)
			return;
		
		Container p = getParent();
		if (p instanceof JViewport) {
			Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane) gp;

				JViewport viewport = scrollPane.getViewport();
				if (viewport == null || viewport.getView() != this)
					return;

				scrollPane.setRowHeaderView(getRowHeader());
			}
		}
	}

	/**
	 * Both headers follow the table's enabled state, so a disabled table shows greyed headers.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (d_rowHeader != null)
			d_rowHeader.setEnabled(enabled);
		if (getTableHeader() != null)
			getTableHeader().setEnabled(enabled);
		
		super.setEnabled(enabled);
	}

	/**
	 * While disabled, the table takes its parent's background colour, or null when it has no
	 * parent.
	 */
	@Override
	public Color getBackground() {
		if (isEnabled())
			return super.getBackground();
		else {
			Container parent = getParent();
			return parent != null ? parent.getBackground() : null;
		}
	}

	/**
	 * Row heights and margins are copied to the row header so its numbered rows stay level with
	 * the table's rows.
	 */
	@Override
	public void setRowHeight(int row, int rowHeight) {
		super.setRowHeight(row, rowHeight);
		if (d_rowHeader != null)
			d_rowHeader.setRowHeight(row, rowHeight);
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);

		if (d_rowHeader != null)
			d_rowHeader.setRowHeight(rowHeight);
	}

	@Override
	public void setRowMargin(int rowMargin) {
		super.setRowMargin(rowMargin);
		if (d_rowHeader != null)
			d_rowHeader.setRowMargin(rowMargin);
	}

	/**
	 * A right-click on an unselected cell first moves the selection to that single cell, so the
	 * menu commands act on it; a right-click inside the existing selection keeps that selection.
	 * The menu lists clipboard commands, then row commands, then commands for the clicked column,
	 * then general commands. Returns null when the table is disabled or popups are turned off.
	 */
	@Override
	public JPopupMenu getContextMenu(MouseEvent e) {
		if (isEnabled() && d_allowPopup) {
			int row = rowAtPoint(e.getPoint());
			int col = columnAtPoint(e.getPoint());
	
			if (row >= 0 && col >= 0 && !isCellSelected(row, col)) {
				setRowSelectionInterval(row, row);
				setColumnSelectionInterval(col, col);
			}
	
			List<Command> commands = new ArrayList<Command>();
			commands.add(d_cutCmd);
			commands.add(d_copyCmd);
			commands.add(d_pasteCmd);
			
			// With adding enabled, the full set of row commands is offered; otherwise row removal
			// appears only when CAN_REMOVE_ROW was passed.
			if (canAddRow()) {
				commands.add(d_insertRowCmd);
				commands.add(d_removeRowCmd);
				commands.add(d_moveRowUpCmd);
				commands.add(d_moveRowDownCmd);
			} else if (d_options.get(CAN_REMOVE_ROW)) {
				commands.add(d_removeRowCmd);
			}
	
			commands.addAll(getContextSpecificCommands(col));
			commands.addAll(getGeneralContextCommands());
			return ContextMenu.menuFromCommands(commands.toArray(new Command[commands.size()]));
		} else {
			return null;
		}
	}

	/**
	 * col is the view column under the mouse; column commands are added only while exactly one
	 * column is selected.
	 */
	private List<Command> getContextSpecificCommands(int col) {
		// Make sure only one column is selected, so that we know for sure that
		// the context pertains to the column indicated by the "col" argument.
		int[] selectedCols = getSelectedColumns();
		if (selectedCols.length == 1)
			return d_contextActions.getOrDefault(col, Collections.emptyList());
		return Collections.emptyList();
	}

	/**
	 * Commands are appended in order and duplicates are kept; key -1 shares its list with
	 * addContextAction.
	 */
	public void addContextSpecificAction(int col, Command command) {
		d_contextActions.computeIfAbsent(col, key -> new ArrayList<Command>());
		d_contextActions.get(col).add(command);
	}

	private List<Command> getGeneralContextCommands() {
		return d_contextActions.getOrDefault(-1, Collections.emptyList());
	}

	public void addContextAction(Command command) {
		d_contextActions.computeIfAbsent(-1, key -> new ArrayList<Command>());
		d_contextActions.get(-1).add(command);
	}

	/**
	 * Clears only the general commands; the per-column lists stay.
	 */
	public void clearContextActions() {
		List<Command> commands = d_contextActions.get(-1);
		if (commands != null)
			commands.clear();
	}

	public void setAllowPopup(boolean b) {
		d_allowPopup = b;
	}

	public boolean canAddRow() {
		return d_canAddRow;
	}

	public Component getRowHeader() {
		return d_rowHeader;
	}

	/**
	 * Adds the add row, so selection, painting and the row header model all see one row more than
	 * the model holds.
	 */
	@Override
	public int getRowCount() {
		int numRows = super.getRowCount();
		
		if (isAddRow(numRows))
			numRows++;
		
		return numRows;
	}

	/**
	 * col indexes d_tempRowValues directly, and that array is sized by the column model.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		if (isAddRow(row)) {
			return d_tempRowValues[col];
		} else {
			return super.getValueAt(row, col);
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// An empty string is stored as null, so a cleared text cell counts as blank for
		// validateData and for d_addRowModified.
		if ("".equals(value)) {
			value = null;
		}
		
		// Edits to the add row stay in the temporary array and fire no model event, so only that
		// cell is repainted here. The modified flag is recomputed over every cell: for example,
		// clearing the only filled cell sets it back to false.
		if (isAddRow(row)) {
			d_tempRowValues[col] = value;
			d_addRowModified = Arrays.stream(d_tempRowValues).anyMatch(v -> v != null);
			repaint(getCellRect(row, col, true));
		} else {
			super.setValueAt(value, row, col);
		}
	}

	@Override
	public int convertColumnIndexToModel(int viewColumnIndex) {
		// For resizable models, indices beyond the column model are passed
		// through unchanged.
		if (viewColumnIndex >= getColumnModel().getColumnCount() && d_canResize)
			return viewColumnIndex;
		else
			return super.convertColumnIndexToModel(viewColumnIndex);
	}

	public RemoveRowCmd getRemoveRowCommand() {
		return d_removeRowCmd;
	}
	
	public RemoveAllCmd getRemoveAllCommand() {
		return d_removeAllCmd;
	}

	public InsertRowCmd getInsertRowCommand() {
		return d_insertRowCmd;
	}

	public MoveRowUpCmd getMoveRowUpCommand() {
		return d_moveRowUpCmd;
	}

	public MoveRowDownCmd getMoveRowDownCommand() {
		return d_moveRowDownCmd;
	}

	/**
	 * Returns a new array of [columns][rows] with tmp[j][i] = din[i][j], so a 2x3 input gives a
	 * 3x2 result. The column count comes from the first row, and a null array or a null first row
	 * is returned unchanged.
	 */
	public static double[][] transpose(double[][] din) {
		if (din == null || din[0] == null)
			return din;
		
		double[][] tmp = new double[din[0].length][din.length];

		for (int i = 0; i < din.length; i++) {
			for (int j = 0; j < din[0].length; j++) {
				tmp[j][i] = din[i][j];
			}
		}
		return tmp;
	}

	/**
	 * Inserts a blank row before the selected row. When the add row is selected with pending
	 * values or an open editor, it instead commits that row through validateData and inserts
	 * nothing else.
	 */
	class InsertRowCmd extends AbstractCommand {
		public InsertRowCmd() {
			super(Intl.intl("Insert Row"), "graphics/RowInsertBefore16.gif");
		}

		public boolean isEnabled() {
			return leanGuiTable.this.isEnabled();
		}

		public void execute() {
			if (!isEnabled())
				return;
			
			requestFocus();

			if (!d_canResize)
				return;

			int insertRow = getSelectedRow();

			if (isAddRow(insertRow) &&
				(d_addRowModified || isEditing())) {
				validateData(false, true);
				insertRow = getRowCount() - 1;
			} else {
				// With nothing selected, a blank row goes before the last row; when the add row is
				// present that index equals the model size, so 3 model rows and an add row give
				// index 3, an append.
				if (insertRow < 0) {
					if (getRowCount() == 0)
						insertRow = 0;
					else {
						insertRow = getRowCount() - 1;
					}
				}
				
				// Make sure to stop editing the cells.
				TableCellEditor e = leanGuiTable.this.getCellEditor();
				// Editing is stopped before the insert so the pending value is written to the row
				// it was typed into, before the rows below shift down.
				if (e != null)
					leanGuiTable.this.getCellEditor().stopCellEditing();

				((ResizableTableModel) d_baseModel).insertRow(insertRow, allocateRow());

				// The new blank row becomes the selection, ready for input.
				setRowSelectionInterval(insertRow, insertRow);
			}
		}
	}

	/**
	 * Removes every selected row through removeRows, which does nothing on a non-resizable model
	 * and only resets a selected add row.
	 */
	class RemoveRowCmd extends AbstractCommand {
		public RemoveRowCmd() {
			super(Intl.intl("Remove Row"), "graphics/RowDelete16.gif");
		}

		@Override
		public boolean isEnabled() {
			return leanGuiTable.this.isEnabled();
		}

		@Override
		public void execute() {
			if (!isEnabled())
				return;
			
			requestFocus();

			// Model should already be resizeable, but let's double check.
			removeSelectedRows();
		}
	}
	
	/**
	 * Removes every row, including a reset of the add row, through clearRows.
	 */
	class RemoveAllCmd extends AbstractCommand {
		public RemoveAllCmd() {
			super(Intl.intl("Remove All"), null);
		}

		@Override
		public boolean isEnabled() {
			return leanGuiTable.this.isEnabled();
		}

		@Override
		public void execute() {
			if (!isEnabled())
				return;
			
			requestFocus();
			clearRows();
		}
	}
	
	/**
	 * Shifts the selected rows one place up through moveRows.
	 */
	class MoveRowUpCmd extends AbstractCommand {
		public MoveRowUpCmd() {
			super(Intl.intl("Move Up"), "graphics/Up16.gif");
		}

		@Override
		public boolean isEnabled() {
			return leanGuiTable.this.isEnabled();
		}

		@Override
		public void execute() {
			if (!isEnabled())
				return;
			
			requestFocus();
			moveRows(ROW_UP);
		}
	}
	
	/**
	 * Nothing happens when no row is selected, when moving up from row 0, or when moving down with
	 * the last selected row at the bottom or directly above the add row. Otherwise the selected
	 * rows are taken out of the model bottom-up and reinserted top-down at index + direction. For
	 * example, rows 2 and 4 of a,b,c,d,e moved up give a,c,b,e,d. A non-resizable model gets a
	 * RuntimeException.
	 */
	public void moveRows(int direction) {
		int[] rows = getSelectedRows();
		if (rows.length == 0)
			return; // nothing to do
		
		int lastRow = rows.length - 1;
		Object[][] rowData = new Object[rows.length][];
		Arrays.sort(rows);

		// requires that getRowCount() have at least 1 row
		if ((direction == ROW_UP && rows[0] == 0) ||
			(direction == ROW_DOWN && (rows[lastRow] == getRowCount() - 1 ||
										isAddRow(rows[lastRow] + 1))))
			return; // nothing to do
	
		if (d_canResize) {
			ResizableTableModel mod = (ResizableTableModel) d_baseModel;
	
			// When moving up with the add row selected, it is left out of the move because its
			// values are not in the model.
			if (isAddRow(rows[lastRow]))
				-- lastRow;
	
			// Removing from the highest index down keeps the lower saved indices valid.
			for (int currRow = lastRow; currRow >= 0; currRow--) {
				rowData[currRow] = getRowData(rows[currRow]);
				mod.removeRow(rows[currRow]);
			}
	
			// Reinserting from the lowest index up makes each target index account for rows
			// already put back above it.
			for (int currRow = 0; currRow <= lastRow; currRow++)
				mod.insertRow(rows[currRow] + direction, rowData[currRow]);
	
			// The selection is moved with the rows in a way that fits the current selection mode.
			ListSelectionModel lsm = getSelectionModel();
			int mode = lsm.getSelectionMode();
			
			if (mode == ListSelectionModel.SINGLE_SELECTION)
				setRowSelectionInterval(rows[0] + direction, rows[0] + direction);
			else if (mode == ListSelectionModel.SINGLE_INTERVAL_SELECTION)
				setRowSelectionInterval(rows[0] + direction, rows[lastRow] + direction);
			else if (mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
				for (int i = 0; i <= lastRow; i++)
					lsm.addSelectionInterval(rows[i] + direction, rows[i] + direction);
			}
		} else
			throw new RuntimeException("It should be possible to move rows on a non-resizable guiTable, " +
									"but that option is not currently implemented.");
	}
	
	class MoveRowDownCmd extends AbstractCommand {
		public MoveRowDownCmd() {
			super(Intl.intl("Move Down"), "graphics/Down16.gif");
		}

		@Override
		public boolean isEnabled() {
			return leanGuiTable.this.isEnabled();
		}

		@Override
		public void execute() {
			if (!isEnabled())
				return;
			
			requestFocus();
			moveRows(ROW_DOWN);
		}
	}
	
	/**
	 * Holds the target table and a replaceable action. actionPerformed ignores calls while the
	 * table is disabled, shows a wait cursor while the action runs, and gives focus back to the
	 * table afterwards; the finally block restores the cursor even when the action throws.
	 */
	protected static abstract class TableCommand extends CommandAction {
		private final leanGuiTable d_table;
		private BiConsumer<ActionEvent, leanGuiTable> d_action;
		
		public TableCommand(leanGuiTable table, String title, String icon,
				KeyStroke accel, BiConsumer<ActionEvent, leanGuiTable> action) {
			super(title, icon);
			this.d_table = table;
			// The table's constructor reads this value back under "AcceleratorKey", the value of
			// ACCELERATOR_KEY, to fill its input map.
			this.putValue(ACCELERATOR_KEY, accel);
			d_action = action;
		}
		
		public leanGuiTable getTable() {
			return d_table;
		}
		
		public void setAction(BiConsumer<ActionEvent, leanGuiTable> action) {
			d_action = action;
		}
		
		public BiConsumer<ActionEvent, leanGuiTable> getAction() {
			return d_action;
		}
		
		@Override
		public boolean isEnabled() {
			return d_table.isEnabled();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!isEnabled())
				return;
			
			WaitCursorMgr wcursor = new WaitCursorMgr(d_table);
			wcursor.beginWaitCursor();
			try {
				d_action.accept(e, d_table);
				d_table.requestFocus();
			} finally {
				wcursor.endWaitCursor();
			}
		}
	}
	
	/**
	 * The default action clears the selected cells through delete; setDeleteAction replaces it.
	 */
	public static class DeleteCmd extends TableCommand {
		public DeleteCmd(leanGuiTable table) {
			super(table, Intl.intl("Delete"), "graphics/RowDelete16.gif",
					DELETE_ACCEL, (e, t) -> t.delete());
		}
	}
	
	public static class CutCmd extends TableCommand {
		public CutCmd(leanGuiTable table) {
			super(table, Intl.intl("Cut"), "graphics/Cut16.gif", CUT_ACCEL,
					(e, t) -> t.cut());
		}
	}

	public static class CopyCmd extends TableCommand {
		public CopyCmd(leanGuiTable table) {
			super(table, Intl.intl("Copy"), "graphics/Copy16.gif", COPY_ACCEL,
					(e, t) -> t.copy());
		}
	}

	/**
	 * Uses a PasteAction object rather than a lambda, so paste behaviour can be changed by
	 * overriding tryPaste in a subclass.
	 */
	public static class PasteCmd extends TableCommand {
		public PasteCmd(leanGuiTable table) {
			super(table, Intl.intl("Paste"), "graphics/Paste16.gif", PASTE_ACCEL,
					new PasteAction());
		}
	}

	/**
	 * The system clipboard throws IllegalStateException while it is unavailable; that case is
	 * reported in an error dialog instead of reaching the caller.
	 */
	public static class PasteAction implements BiConsumer<ActionEvent, leanGuiTable> {
		@Override
		public void accept(ActionEvent t, leanGuiTable u) {
			paste(u);
		}

		public void paste(leanGuiTable table) {
			try {	
				tryPaste(table);
			} catch (IllegalStateException e) {
				guiUtil.showError(Application.getApp(), Intl.intl("Clipboard Unavailable."),
						Intl.intl("The clipboard is unavailable."), e);
			}
		}

		/**
		 * The pasted block is anchored at the selected cell, or at row 0 and column 0 when nothing
		 * is selected. Each source cell keeps its offset from the first row and first column of
		 * the clipboard data: clip cells at rows 5-6 and columns 2-3 pasted at (0,1) put source
		 * cell (6,3) at (1,2). Cells past the table's end or not editable are skipped silently.
		 * Cells whose handler refuses the value are listed, sorted, in a warning dialog.
		 */
		protected void tryPaste(leanGuiTable t) {
			int pasteRow = t.getSelectedRow();
			int pasteCol = t.getSelectedColumn();

			if (pasteRow < 0)
				pasteRow = 0;
			if (pasteCol < 0)
				pasteCol = 0;

			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			TableObjectSelection objSel = getClipboardContents(
				clipboard.getContents(this));

			if (objSel == null)
				return;

			Set<Integer> rows = objSel.getAvailableRows();
			if (rows.isEmpty())
				return;

			Collection<Integer[]> noPasteCells = new Vector<Integer[]>();

			// The TreeMaps keep keys ascending, so these are the smallest row and the smallest
			// column of that row.
			int firstRow = rows.iterator().next();
			int firstCol = objSel.getObjectsForRow(firstRow).keySet().iterator().next();
			for (int row : rows) {
				Map<Integer, Serializable> colMap = objSel.getObjectsForRow(row);
				// Keys and values come from the same TreeMap, so stepping both iterators together
				// pairs each value with its column.
				Iterator<Integer> colIt = colMap.keySet().iterator();
				for (Serializable obj : colMap.values()) {
					int col = colIt.next();
					int curPasteRow = row - firstRow + pasteRow;
					int curPasteCol = col - firstCol + pasteCol;

					if (curPasteRow < t.getRowCount() &&
						curPasteCol < t.getColumnCount() &&
						t.isCellEditable(curPasteRow, curPasteCol)) {
						boolean pasted = pasteData(t, obj, curPasteRow, curPasteCol);
						if (!pasted)
							noPasteCells.add(new Integer[] { curPasteRow, curPasteCol });
					}
				}
			}

			t.revalidate();
			t.repaint();

			if (!noPasteCells.isEmpty()) {
				String[] messages = new String[noPasteCells.size()];
				int index = 0;
				for (Integer[] cell : noPasteCells) {
					assert (cell.length == 2);
					messages[index++] = t.formatCellName(cell[0], cell[1]);
				}
				Arrays.sort(messages);
				StringBuilder message = new StringBuilder(Intl.intl("The copied values could not be pasted " +
															"into the following cells:") + "\n");
				for (String mes : messages) {
					message.append(mes);
					message.append("\n");
				}

				Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, t);
				JOptionPane.showMessageDialog(parent, message.toString(),
						Intl.intl("Paste Warning"), JOptionPane.WARNING_MESSAGE);
			}
		}

		/**
		 * On a non-resizable model a cell outside the table counts as pasted, so it is not listed
		 * in the warning; otherwise the column's handler decides.
		 */
		private boolean pasteData(leanGuiTable t, Object data, int row, int col) {
			if (!t.d_canResize &&
				!t.isInTable(row, col))
				return true;

			ILeanGuiTableClipBoard cb = t.getClipboard(col);
			return cb.pasteObject(t, data, row, col);
		}
	}

	public interface FormattedParser<T> {
		public T apply(String str);
	}

	/**
	 * Looks up the TableColumn now at that view position; the range assertion runs only when
	 * assertions are enabled.
	 */
	public ILeanGuiTableClipBoard getClipboard(int viewColumn) {
		assert (viewColumn >= 0 &&
				viewColumn < this.getColumnCount());
		TableColumn column = getColumnModel().getColumn(viewColumn);
		ILeanGuiTableClipBoard cb = d_clipboards.get(column);
		if (cb == null)
			return d_defaultClipboard;
		else
			return cb;
	}

	/**
	 * Installs the same handler on each column whose getColumnClass equals the given class
	 * exactly; subclasses do not match.
	 */
	@SuppressWarnings("rawtypes")
	public void setClipboard(Class columnClass, ILeanGuiTableClipBoard cb) {
		for (int m = 0; m < getColumnCount(); ++m)
			if (this.getColumnClass(m).equals(columnClass))
				this.setClipboard(m, cb);
	}

	public void setClipboard(int viewColumn, ILeanGuiTableClipBoard cb) {
		assert (viewColumn >= 0 &&
				viewColumn < this.getColumnCount());
		TableColumn column = getColumnModel().getColumn(viewColumn);
		d_clipboards.put(column, cb);
	}

	@SuppressWarnings("unchecked")
	public <T> void setColumnOptions(int column, T... options) {
		setColumnOptions(column, Arrays.asList(options));
	}

	/**
	 * Pairs a combo box renderer and editor with a LimitedLeanTableClipboard over the same
	 * options, so a paste into the column is accepted only when it equals one of them.
	 */
	public <T> void setColumnOptions(int column, Collection<T> options) {
		ComboBoxTableCell<T> cell = new ComboBoxTableCell<T>(options);
		this.setClipboard(column, new LimitedLeanTableClipboard(options));
		getColumnModel().getColumn(column).setCellRenderer(cell);
		getColumnModel().getColumn(column).setCellEditor(cell);
	}

	/**
	 * The renderer and editor share toString for display, and the editor parses user input back
	 * with fromString.
	 */
	public <T> void setColumnToFormattedNumber(int column, Function<T, String> toString,
				guiTable.FormattedParser<T> fromString) {
		getColumnModel().getColumn(column).setCellRenderer(
			new guiTable.FormattedNumberRenderer<T>(toString));
		getColumnModel().getColumn(column).setCellEditor(
			new guiTable.FormattedNumberEditor<T>(toString, fromString));
	}
	
	/**
	 * Sparse map from row to column to value, with TreeMaps keeping both levels ascending; null
	 * values can be stored. Copied data keeps the source table's view coordinates, while parsed
	 * text starts at row 0, column 0.
	 */
	protected static class TableObjectSelection implements Serializable {
		static final long serialVersionUID = 1L;
		
		private final TreeMap<Integer, Map<Integer, Serializable>> d_rowMap;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public TableObjectSelection() {
			d_rowMap = new TreeMap();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void setObject(int row, int col, Serializable obj) {
			Map<Integer, Serializable> colMap = d_rowMap.get(row);
			if (colMap == null) {
				colMap = new TreeMap();
				d_rowMap.put(row, colMap);
			}
			colMap.put(col, obj);
		}

		/**
		 * Returns the live key set of the row map, in ascending order.
		 */
		public Set<Integer> getAvailableRows() {
			return d_rowMap.keySet();
		}

		/**
		 * Returns null for a row that has no stored cells.
		 */
		public Map<Integer, Serializable> getObjectsForRow(int row) {
			return d_rowMap.get(row);
		}
	}

	/**
	 * Prefers the object form; on UnsupportedFlavorException it parses the plain-text form
	 * instead. Returns null when neither form can be read, after printing the exception.
	 */
	protected static TableObjectSelection getClipboardContents(Transferable contents) {
		TableObjectSelection data = null;
		try {
			data = (TableObjectSelection) contents.getTransferData(GUITABLE_DATA_FLAVOR);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (UnsupportedFlavorException udfe) {
			try {
				String clipboardText = (String) contents.getTransferData(DataFlavor.stringFlavor);
				data = parsePastedString(clipboardText);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (UnsupportedFlavorException udfe2) {
				udfe2.printStackTrace();
			}
		}
		return data;
	}
	
	private static TableObjectSelection parsePastedString(String str) {
		TableObjectSelection objSel = new TableObjectSelection();
		int rowIx = 0;
		// String.split drops trailing empty strings, so the newline that copy writes after the
		// last row adds no row: "1\t2\n3\t4\n" yields rows 0 and 1.
		for (String row : str.split(ROW_SEPARATOR)) {
			parsePastedRowString(objSel, row, rowIx);
			++rowIx;
		}
		return objSel;
	}
	
	/**
	 * StringTokenizer also returns each tab as a token; a tab stores the text before it, or ""
	 * when it directly follows another tab, and moves to the next column. Text after the last tab
	 * becomes the final cell. "a\t\tb" gives "a", "" and "b" in columns 0 to 2, while "a\t", the
	 * form copy writes, gives just "a".
	 */
	private static void parsePastedRowString(TableObjectSelection objSel, String str, int row) {
		int col = 0;
		String lastColToken = "", currColToken = "";
		StringTokenizer columns = new StringTokenizer(str, COL_SEPARATOR, true);
		while (columns.hasMoreTokens()) {
			currColToken = columns.nextToken();
			if (currColToken.equals(COL_SEPARATOR)) {
				if (lastColToken.equals(COL_SEPARATOR)) {
					objSel.setObject(row, col, "");
				} else {
					objSel.setObject(row, col, lastColToken);
				}
				++col;
			}
			lastColToken = currColToken;
		}
		
		if (!lastColToken.equals(COL_SEPARATOR)) 
			objSel.setObject(row, col, lastColToken);
	}

	/**
	 * The object is serialized into a discarded in-memory buffer only so that a value that cannot
	 * be serialized raises an exception here, before anything reaches the clipboard.
	 */
	private void checkSerializable(Serializable obj) 
		throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream serializer = new ObjectOutputStream(baos);
		serializer.writeObject(obj);
	}

	/**
	 * Builds two forms of the selection. The object form holds only the selected cells, at their
	 * own coordinates. The text form covers the whole rectangle from the first to the last
	 * selected row and column, so selecting rows 1 and 3 also writes row 2; every cell ends with a
	 * tab and every row with a newline. Returns false when nothing is selected or when
	 * serialization or the clipboard fails, after showing an error.
	 */
	public boolean copy() {
		int[] selCols = getSelectedColumns();
		int[] selRows = getSelectedRows();

		if (selCols.length == 0 || selRows.length == 0)
			return false;

		Arrays.sort(selRows);
		Arrays.sort(selCols);

		final TableObjectSelection objRep = new TableObjectSelection();

		for (int row : selRows)
			for (int col : selCols) {
				Object value = getValueAt(row, col);
				// Values that are not Serializable are left out of the object form but still
				// appear in the text form through toString.
				if (value instanceof Serializable || value == null)
					objRep.setObject(row, col, (Serializable) value);
			}

		StringBuilder strRep = new StringBuilder();
		final int firstRow = selRows[0];
		final int lastRow = selRows[selRows.length - 1];
		final int firstCol = selCols[0];
		final int lastCol = selCols[selCols.length - 1];

		// Null cells still get their tab, so later cells keep their column position when the text
		// is pasted.
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				Object value = getValueAt(row, col);
				if (value != null)
					strRep.append(value);
				strRep.append(COL_SEPARATOR);
				// Append the missing values too, so
				// that pasting will be properly
				// aligned
			}
			strRep.append(ROW_SEPARATOR);
		}

		try {
			// Verify that objRep is serializable.
			// Throw exception if not.
			checkSerializable(objRep);
			ObjectSelection sel = new ObjectSelection(objRep, strRep.toString(),
					GUITABLE_DATA_FLAVOR);
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			cb.setContents(sel, sel);
			return true;
		} catch (Exception e) {
			guiUtil.showError(getTopLevelAncestor(), Intl
					.intl("Copy Error"), Intl.intl(e.getMessage()), e);
			return false;
		}
	}

	/**
	 * Cells are cleared only when the copy succeeded, so a failed copy loses no data.
	 */
	public boolean cut() {
		if (!copy())
			return false;
		delete();
		return true;
	}

	/**
	 * An exception while reading the header, for example when the column index is out of range,
	 * falls back to a numeric column label.
	 */
	private String formatCellName(int row, int col) {
		try {
			Object headerVal = getColumnModel().getColumn(col).getHeaderValue();
			return String.format(Intl.intl("Column \"%s\", Row %d"),
					headerVal, row + 1); // 0-based vs 1-based numbers
		}
		catch (Exception e) {
			return String.format(Intl.intl("Column %1$d, Row %2$d"),
					col + 1, row + 1); // 0-based vs 1-based numbers
		}
	}

	/**
	 * getRowCount includes the add row, so the add row counts as inside the table.
	 */
	private boolean isInTable(int row, int col) {
		return row >= 0 && row < getRowCount() && col >= 0 && col < getColumnCount();
	}
	
	public DeleteCmd getDeleteCommand() {
		return d_deleteCmd;
	}
	
	public CutCmd getCutCommand() {
		return d_cutCmd;
	}
	
	public CopyCmd getCopyCommand() {
		return d_copyCmd;
	}
	
	public TableCommand getPasteCommand() {
		return d_pasteCmd;
	}
	
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition,
			boolean pressed) {
		/*
		 * - Whenever the Enter key or Tab key is pressed on the table, then 1.
		 * If the row of the "add row" is selected, 2. And the table is edited
		 * on the "add row", 3. Then commit the modification.
		 */
		if (((e.getKeyCode() == KeyEvent.VK_ENTER) ||
			(e.getKeyCode() == KeyEvent.VK_TAB &&
			 getSelectedColumn() == getColumnCount() - 1)) &&
			!ks.isOnKeyRelease() &&
			isAddRow(getSelectedRow()) &&
			(addRowIsModified() || isEditing())) {
			// Returning true consumes the keystroke, so JTable's usual move to the next cell is
			// not also performed. Key releases and any other key go to JTable unchanged.
			validateData(false, true);
			return true;
		} else {
			return super.processKeyBinding(ks, e, condition, pressed);
		}
	}
	
	/**
	 * Goes through setValueAt, so add-row cells are cleared in the temporary array. Editable cells
	 * that are already null are not written at all.
	 */
	public void delete() {
		requestFocus();
		int[] selRows = getSelectedRows();
		int[] selCols = getSelectedColumns();

		for (int r : selRows)
			for (int c : selCols)
				if (isCellEditable(r, c)) {
					Object existing = getValueAt(r, c);
					if (existing != null) {
						setValueAt(null, r, c);
					}
				}
	}

	/**
	 * col is a view column index, matching the check in isCellEditable.
	 */
	public void setColumnEditable(int col, boolean editable) {
		if (!editable)
			d_uneditableCols.add(col);
		else
			d_uneditableCols.remove(col);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return super.isCellEditable(row, column)
				&& !d_uneditableCols.contains(column);
	}

	private boolean addRowIsModified() {
		return d_addRowModified;
	}

	/**
	 * The open editor is removed without saving its value; every row index, including the add row,
	 * is then passed to removeRows, which resets the add row instead of removing it.
	 */
	public void clearRows() {
		if (isEditing())
			removeEditor();
		
		int[] rowIxs = IntStream.range(0, getRowCount()).toArray();
		removeRows(rowIxs);
	}
	
	/**
	 * Example: row 2 with inclusive false on 5 rows removes rows 3 and 4; an add row at the end is
	 * reset rather than removed.
	 */
	public void removeRowsGreaterThan(int row, boolean inclusive) {
		int start = inclusive ? row : row + 1;
		int numRows = getRowCount();
		int[] rowIxs = IntStream.range(start, numRows).toArray();
		removeRows(rowIxs);
	}

	/**
	 * Sorts the caller's array in place. Does nothing on a non-resizable model or for an empty
	 * array. After removal, the row now at the first removed index is selected, if one exists:
	 * removing rows 2 and 3 from 6 selects the new row 2.
	 */
	public void removeRows(int[] rows) 
	{
		if (!d_canResize)
			return;

		if (rows.length == 0)
			return;
		
		ResizableTableModel mod = (ResizableTableModel) d_baseModel;
		Arrays.sort(rows);
		int currRow = rows.length - 1;
		int editingRow = getEditingRow();

		// After sorting, the add row can only be the last index; it is not in the model, so its
		// values are reset and it is dropped from the removal.
		if (isAddRow(rows[currRow])) {
			allocateTempRowValues();
			repaint();

			--currRow;
		}

		// Map the selected view rows to model rows, since their
		// indices differ when the rows are sorted.
		int[] modelRows = new int[currRow+1];
		for (int i = 0; i < modelRows.length; ++i) {
			modelRows[i] = convertRowIndexToModel(rows[i]);

			// An edit on a row being removed is cancelled, so its editor does not write back into
			// a row that no longer exists or has moved.
			if (rows[i] == editingRow) {
				getCellEditor().cancelCellEditing();
			}
		}
		// Sort again after mapping to model coordinates.
		// This makes sure that removal of rows later
		// in the list doesn't affect/throw off
		// the index of the previous row
		// (because it's already been removed).
		Arrays.sort(modelRows);


		for (; currRow >= 0; currRow--) {
			mod.removeRow(modelRows[currRow]);
		}
		
		// Move the selection index to the first row that is still
		// there. Else the selection may be empty.
		if (rows[0] >= 0 && rows[0] < getRowCount())
			setRowSelectionInterval(rows[0], rows[0]);
	}

	public void removeSelectedRows() {
		removeRows(getSelectedRows());
	}
	
	/**
	 * With allowModify, an open editor must accept its value, or the cell is flagged and false is
	 * returned. A pending add row is then inserted into the model, and the null check runs last,
	 * reporting only the first blank cell. Without allowModify, only the null check runs.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (allowModify) {
			TableCellEditor ed = getCellEditor();

			if (ed != null && !ed.stopCellEditing()) {
				// Can't close the editor, value is invalid.
				int r = getEditingRow();
				int c = getEditingColumn();

				String msg = String.format(
					Intl.intl("Invalid value in cell, [%s]."),
					formatCellName(r, c));
				flagInvalidCell(r, c, showWarn, allowModify, msg);
				return false;
			}

			if (d_canAddRow &&
				d_canResize &&
				d_addRowModified) {
				ResizableTableModel mod = (ResizableTableModel) d_baseModel;
				// getRowCount() - 1 is the add row's index, which equals the model size, so the
				// pending values are appended. Example: 2 model rows put the add row at index 2,
				// and the values become model row 2.
				mod.insertRow(getRowCount() - 1, d_tempRowValues);
				allocateTempRowValues();

				// After the insert, getRowCount has grown by one, so this selects the fresh add
				// row when there is still room, or the last real row otherwise.
				setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
				
				// When the last column was selected, the selection wraps to column 0, so a Tab
				// from the last column continues at the start of the new row.
				if (this.getSelectedColumn() == getColumnCount() - 1)
					setColumnSelectionInterval(0, 0);
			}
		}

		// Rows are scanned in model order and converted to view rows for the message and the
		// selection, so sorting does not change which cell is reported.
		if (!d_nullValuesAllowed) {
			TableModel model = getModel();
			for (int row = 0; row < model.getRowCount(); ++row) {
				for (int col = 0; col < model.getColumnCount(); ++col) {
					if (model.getValueAt(row, col) == null) {
						String msg = String.format(
							Intl.intl("Error: Blank value in cell, [%s]."),
							formatCellName(convertRowIndexToView(row), col));
						flagInvalidCell(convertRowIndexToView(row), col, showWarn, allowModify, msg);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * A HEADER_ROW event signals a structure change, which discards pending add-row values and
	 * resizes the array. Every event marks the table modified, including the one fired while
	 * JTable's constructor installs the model.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			allocateTempRowValues();
		// d_rowHeader is still null while JTable's constructor runs, hence the check.
		if (d_rowHeader != null)
			updateRowHeaders();

		d_isModified = true;
	}

	public void updateRowHeaders() {
		d_rowHeader.revalidate();
		d_rowHeader.repaint();
	}

	@Override
	public void setRowSelectionInterval(int index0, int index1) {
		super.setRowSelectionInterval(index0, index1);
	}

	/**
	 * A text editor starts with all its text selected, so typing replaces the value; every editor
	 * follows the table's enabled state.
	 */
	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		Component c = super.prepareEditor(editor, row, column);
		
		if (c instanceof JTextComponent)
			((JTextComponent) c).selectAll();
		
		c.setEnabled(isEnabled());
		return c;
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row,
			int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		c.setEnabled(isEnabled());
		return c;
	}

	/**
	 * Keystroke-started edits hand focus to the editor component only when that component is a
	 * JComboBox; with no editor open this returns false.
	 */
	@Override
	public boolean getSurrendersFocusOnKeystroke(){
		return getEditorComponent() instanceof JComboBox;
	}
	
	/**
	 * With allowModify, this brings the enclosing tab to the front, takes focus and selects the
	 * offending cell; -1 selects the whole row range or column range, and any other out-of-range
	 * index changes nothing. With showWarn, it also shows a dialog.
	 */
	public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg)
	{
		if (allowModify) {
			Pair<JTabbedPane, Component> tabPane = guiUtil.findTab(this);
			if (tabPane != null) {
				tabPane.v1.setSelectedComponent(tabPane.v2);
			}
			requestFocus();

			if (this.getRowSelectionAllowed()) {
				if (row == -1)
					setRowSelectionInterval(0, this.getRowCount() - 1);
				else if (row >= 0 && row < this.getRowCount())
					setRowSelectionInterval(row, row);
			}
			
			if (this.getColumnSelectionAllowed()) {
				if (col == -1)
					setColumnSelectionInterval(0, this.getColumnCount() - 1);
				else if (col >= 0 && col < this.getColumnCount())
					setColumnSelectionInterval(col, col);
			}
		}

		if (showWarn) {
			Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
			guiDialog.showInvalidEntryMessage(parent, msg);
		}
	}
	
	/**
	 * firePropertyChange always fires when the old and new values are null, so every model event
	 * reaches the listeners. The listener stays on the current model and is not carried over by a
	 * later setModel.
	 */
	public void addValueChangedListener(String prop) {
		getModel().addTableModelListener(e -> firePropertyChange(prop, null, null));
	}
	
	@Override
	public boolean isModified() {
		return d_isModified;
	}
	
	@Override
	public void setModified(boolean modified) {
		d_isModified = modified;
	}
	
	// Embedded Classes
	// ====================================================================

	public static class guiRowHeader extends JTable {
		private static final long serialVersionUID = 8301730042279810807L;
		private final leanGuiTable d_mainTable;
		private TableColumn d_column;
		private TableColumnModel d_columnModel;
		private final Dimension d_size;
		private final RowHeaderSelectionListener d_rowHeaderSelList;
		private final MainTableSelectionListener d_mainTableSelList;

		/**
		 * A one-column JTable whose rows follow the main table's getRowCount, add row included. It
		 * shows numbers in header style, never takes focus, and keeps its selection in step with
		 * the main table's through two listeners.
		 */
		public guiRowHeader(leanGuiTable mainTable) {
			// The model is installed before d_mainTable is assigned; until then its getRowCount
			// returns 0 through the null check.
			super.setModel(new guiRowHeaderModel());

			d_mainTable = mainTable;
			// getColumn creates the single shared column on first use.
			d_size = new Dimension(getColumn().getPreferredWidth(), getRowHeight());

			// The header does not listen to its own model; the main table refreshes it through
			// updateRowHeaders whenever its model changes.
			getModel().removeTableModelListener(this);
			setDefaultRenderer(Object.class, getTableHeader().getDefaultRenderer());

			// Cells reuse the column header's renderer so they look like header cells, with a 3 px
			// left inset, and are greyed while the header is disabled.
			setDefaultRenderer(Object.class, (table, value, isSelected, hasFocus, row,
					column) -> {
				JComponent b = (JComponent) getTableHeader().getDefaultRenderer()
						.getTableCellRendererComponent(table, value, isSelected,
								hasFocus, row, column);
				
				b.setBorder(new EmptyBorder(0,3,0,0));
				b.setEnabled(isEnabled());
				return b;
			});
			
			// Make sure that when a row header cell gains focus,
			// any table editor stops its edits.
			addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent event) {
					TableCellEditor e = d_mainTable.getCellEditor();
					if (e != null)
						e.stopCellEditing();
				}
			});

			// A right-click on the row header opens the main table's context menu.
			addMouseListener(new ContextMenuListener(d_mainTable));

			d_rowHeaderSelList = new RowHeaderSelectionListener();
			d_mainTableSelList = new MainTableSelectionListener();
			// Both the row and the column selection models are watched on each table, so any
			// change in either direction is mirrored.
			getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
			getColumnModel().getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
			d_mainTable.getSelectionModel().addListSelectionListener(d_mainTableSelList);
			d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(d_mainTableSelList);
		}
		
		/**
		 * Selecting header rows selects those rows across all columns of the main table. The main
		 * table's listener is detached meanwhile, so these changes do not come back and clear the
		 * header selection being mirrored.
		 */
		private class RowHeaderSelectionListener implements ListSelectionListener {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				d_mainTable.getSelectionModel().removeListSelectionListener(d_mainTableSelList);
				d_mainTable.getColumnModel().getSelectionModel().removeListSelectionListener(d_mainTableSelList);
				
				d_mainTable.clearSelection();
				int[] selectedRows = getSelectedRows();
				for (int row : selectedRows)
					d_mainTable.addRowSelectionInterval(row, row);

				d_mainTable.setColumnSelectionInterval(0, d_mainTable.getColumnCount() - 1);
				
				d_mainTable.getSelectionModel().addListSelectionListener(d_mainTableSelList);
				d_mainTable.getColumnModel().getSelectionModel().addListSelectionListener(d_mainTableSelList);
			}
		}
		
		/**
		 * Any selection change inside the main table clears the header selection. The header
		 * listener is detached meanwhile, so the clearing does not push a selection back into the
		 * main table.
		 */
		private class MainTableSelectionListener implements ListSelectionListener {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
				getColumnModel().getSelectionModel().removeListSelectionListener(d_rowHeaderSelList);
				
				clearSelection();
				
				getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
				getColumnModel().getSelectionModel().addListSelectionListener(d_rowHeaderSelList);
			}
		}

		@Override
		public void tableChanged(TableModelEvent e) {
			super.tableChanged(e);
		}

		/**
		 * Never taking focus keeps keyboard focus, and so the main table's key bindings, on the
		 * main table.
		 */
		@Override
		public boolean isFocusable() {
			return false;
		}

		private TableColumn getColumn() {
			if (d_column == null)
				d_column = new guiRowHeaderColumn();
			return d_column;
		}

		/**
		 * Created on first call; whatever index is asked for, it returns the one shared column.
		 */
		@Override
		public TableColumnModel getColumnModel() {
			if (d_columnModel == null) {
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

		/**
		 * The width follows the digit-based width from guiRowHeaderColumn.getWidth, and the height
		 * is one row; the same Dimension object is reused on each call.
		 */
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			d_size.setSize(getColumn().getWidth(), getRowHeight());
			return d_size;
		}

		/**
		 * Delete removes the main table's selected rows, which mirror the header selection, and
		 * then returns focus to the main table.
		 */
		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition,
				boolean pressed) {
			// Process the "Delete" key from a row selection.
			if (e.getKeyCode() == KeyEvent.VK_DELETE &&
				pressed &&
				!ks.isOnKeyRelease()) {
				System.out.println("Delete.");
				d_mainTable.removeSelectedRows();
				d_mainTable.requestFocus();
				e.consume();
				return true;
			} else
				return super.processKeyBinding(ks, e, condition, pressed);
		}

		/**
		 * Values are 1-based row numbers with "*" for the add row: 3 model rows plus an add row
		 * show 1, 2, 3 and *.
		 */
		class guiRowHeaderModel extends AbstractTableModel {
			private static final long serialVersionUID = -9169880044918888910L;

			@Override
			public int getRowCount() {
				if (d_mainTable == null)
					return 0;
				else
					return d_mainTable.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public Object getValueAt(int row, int column) {
				if (d_mainTable.isAddRow(row))
					return "*"; // marker for the add row
				else
					return row + 1;
			}
		}

		/**
		 * Sizes the header column to the widest row number.
		 */
		class guiRowHeaderColumn extends TableColumn {
			private static final long serialVersionUID = 6667182627447620391L;

			private final TableCellRenderer d_cellRenderer;

			private final Component d_componentRenderer = new JButton();

			public guiRowHeaderColumn() {
				d_cellRenderer = new TableCellRenderer() {
					@Override
					public Component getTableCellRendererComponent(JTable table,
							Object value, boolean isSelected, boolean hasFocus, int row,
							int column) {
						((JButton) d_componentRenderer).add(new JLabel(Integer.toString(row)));
						return d_componentRenderer;
					}
				};
			}

			/**
			 * Example: 120 model rows plus an add row give a count of 121, reduced to 120, so the
			 * width is the pixel width of "120" plus 8. Before the header can be painted there are
			 * no Graphics, and a fixed 10 px is used.
			 */
			@Override
			public int getWidth() {
				// notice that this setup depends on getWidth() being called -after- d_mainTable
				// has been setup(i.e. its constructor has been called)
				Graphics g = guiRowHeader.this.getGraphics();
				if (g != null) {
					// d_mainTable.getRowCount() may fail if table model not set
					int longestRowNumber = guiRowHeader.this.getRowCount();
					// the guiRowHeader includes the number of the add row, but the get column code for
					// that is a little asymmetric. Therefore, disregard the extra row count.
					if (d_mainTable.canAddRow() && longestRowNumber > 0)
						longestRowNumber -= 1;
					return guiRowHeader.this.getGraphics().getFontMetrics().stringWidth(
							Integer.toString(longestRowNumber)) + 8; // padding
				} else {
					return 10;
				}
			}
		}
	}

	public interface ILeanGuiTableClipBoard {
		/**
		 * Pastes an object into a table at a given row & column.
		 *
		 * @param table - Table object where pasting takes place.
		 * @param obj -  object to paste into a cell.
		 * @param viewRow - view row where the object is pasted (not converted to model)
		 * @param viewCol - view column where the object is pasted (not converted to model)
		 * @return Returns true if the paste was successfully completed.
		 */
		public boolean pasteObject(leanGuiTable table, Object obj, int viewRow, int viewCol);
	}

	/**
	 * Null data is written as null, which clears the cell. Other data is first converted to the
	 * column's class and then adjusted by checkData, and a null result from either step refuses
	 * the paste. Any exception also counts as a refusal, so the cell is listed in the paste
	 * warning.
	 */
	public static class DefaultLeanTableClipboard implements ILeanGuiTableClipBoard {
		public DefaultLeanTableClipboard() {
		}

		@Override
		public boolean pasteObject(leanGuiTable table, Object data, int pasteRow, int pasteCol) {
			try {				
				if (data != null) {
					data = formatData(table, data, pasteRow, pasteCol);
					if (data == null)
						return false;
					
					data = checkData(table, data, pasteRow, pasteCol);
					if (data == null)
						return false;
				}
				
				// Writes to the model with converted indices, so leanGuiTable.setValueAt is
				// bypassed: there is no mapping of "" to null and no add-row handling.
				table.getModel().setValueAt(data,
					table.convertRowIndexToModel(pasteRow),
					table.convertColumnIndexToModel(pasteCol));
				
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		/**
		 * Data already of the column's class passes unchanged. Otherwise, when the cell's editor
		 * is a text component, the text goes through that editor, so a pasted value is parsed the
		 * same way as a typed one. If the editor refuses it or is not textual, fixed fallbacks
		 * apply by column class; null means the value cannot be used.
		 */
		@SuppressWarnings("rawtypes")
		private Object formatData(leanGuiTable table, Object data,
					int row, int column) {
			Class columnClass = table.getColumnClass(column);
			
			if (columnClass.isInstance(data)) {
				return data;
			} else {
				TableCellEditor editor = table.getCellEditor(row, column);
				if (editor != null) {
					Component c = table.prepareEditor(editor, row, column);
					if (c instanceof JTextComponent) {
						JTextComponent tc = (JTextComponent) c;
						tc.setText(data.toString());
						if (editor.stopCellEditing()) {
							return editor.getCellEditorValue();
						} else {
							editor.cancelCellEditing();
						}
					}
				}
				
				// isAssignableFrom also holds for an Object column, so such a column receives the
				// String form.
				if (columnClass.isAssignableFrom(String.class)) {
					return data.toString();
				} else if (Number.class.isAssignableFrom(columnClass)) {
					if (data instanceof Number) {
						return castNumberToDesiredNumberType(columnClass, (Number) data);
					} else {
						try {
							return getStringAsNumber(columnClass, data.toString());
						} catch (NumberFormatException e) {
							return null;
						}
					}
				} else if (columnClass.isAssignableFrom(UnitDouble.class)) {
					try {
						return Global.parseUnitDouble(data.toString(), null);
					} catch (ParseException e) {
						return null;
					}
				} else {
					return null;
				}
			}
		}
		
		/**
		 * A UnitDouble pasted into a cell edited by a UnitDoubleEditor is passed through
		 * reinterpret with that editor's default unit; every other value is returned unchanged.
		 */
		private Object checkData(leanGuiTable table, Object data,
					int pasteRow, int pasteCol) {
			if (data instanceof UnitDouble) {
				CellEditor editor = table.getCellEditor(pasteRow, pasteCol);
				if (editor instanceof guiTable.UnitDoubleEditor) {
					UnitDouble ud = (UnitDouble) data;
					Unit unit = ((guiTable.UnitDoubleEditor) editor).getDefaultUnit();
					return ud.reinterpret(unit);
				}
			}
			return data;
		}
		
		/**
		 * The branches test isAssignableFrom, so a column declared as Number takes the first
		 * branch and gets a Double. Double parsing tries Global.parseDouble first and
		 * Double.valueOf on ParseException. Other types use valueOf, and its NumberFormatException
		 * is caught in formatData.
		 */
		@SuppressWarnings("rawtypes")
		private Object getStringAsNumber(Class numberType, String string) 
						throws NumberFormatException {
			if (numberType.isAssignableFrom(Double.class)) {
				try {
					return Global.parseDouble(string);
				} catch (ParseException e) {
					return Double.valueOf(string);
				}
			} else if (numberType.isAssignableFrom(Float.class)) {
				return Float.valueOf(string);
			} else if (numberType.isAssignableFrom(Integer.class)) {
				return Integer.valueOf(string);
			} else if (numberType.isAssignableFrom(Long.class)) {
				return Long.valueOf(string);
			} else if (numberType.isAssignableFrom(Short.class)) {
				return Short.valueOf(string);
			} else if (numberType.isAssignableFrom(Byte.class)) {
				return Byte.valueOf(string);
			} else {
				assert(false);
				return null;
			}
		}
		
		/**
		 * Narrowing uses Java's primitive conversions, so 3.7 into an Integer column gives 3 and
		 * 300 into a Byte column gives 44.
		 */
		@SuppressWarnings("rawtypes")
		public Object castNumberToDesiredNumberType(Class desiredNumberType, Number number) {
			if (desiredNumberType.isAssignableFrom(Double.class)) {
				return number.doubleValue();
			} else if (desiredNumberType.isAssignableFrom(Float.class)) {
				return number.floatValue();
			} else if (desiredNumberType.isAssignableFrom(Integer.class)) {
				return number.intValue();
			} else if (desiredNumberType.isAssignableFrom(Long.class)) {
				return number.longValue();
			} else if (desiredNumberType.isAssignableFrom(Short.class)) {
				return number.shortValue();
			} else if (desiredNumberType.isAssignableFrom(Byte.class)) {
				return number.byteValue();
			} else {
				assert(false);
				return null;
			}
		}
	}

	/**
	 * Accepts only data equal to one of the options, and pastes the stored option instance rather
	 * than the incoming object. Pasted text arrives as a String, so it matches only options that
	 * equal that String.
	 */
	public static class LimitedLeanTableClipboard extends DefaultLeanTableClipboard {
		private Collection<Object> d_values;

		public LimitedLeanTableClipboard(Collection<?> values) {
			setValues(values);
		}

		public void setValues(Collection<?> values) {
			d_values = new ArrayList<Object>(values);
		}

		@Override
		public boolean pasteObject(leanGuiTable table, Object data,
				int pasteRow, int pasteCol) {
			// The first option equal to the data wins, and refusals from the parent class still
			// apply.
			for (Object existing : d_values)
			{
				if (existing.equals(data))
					return super.pasteObject(table, existing, pasteRow, pasteCol);
			}
			
			return false;
		}
	}
	
	/**
	 * Creates a leanGuiTable having a fixed number of columns & the passed-in column headers & classes.
	 * @param colHeaders - names of columns
	 * @param colClasses - classes of each column (Double, Boolean, UnitDouble, String, LocalDate, etc)
	 * @return A leanGuiTable with the aforementioned properties and row headers shown.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static leanGuiTable fixedColumnTable(String[] colHeaders, Class[] colClasses) {
		// Both arrays supply one entry per column, so their lengths must match.
		if (colHeaders.length != colClasses.length)
			throw new IllegalArgumentException("Must have same number of column headers as column classes.");
		
		guiDefaultTableModel model = new guiDefaultTableModel(0, colHeaders.length,
				false, Integer.MAX_VALUE, false, colHeaders.length);
		// Only SHOW_ROW_HEADERS is set, so the table has no add row and does not offer the add-row
		// commands.
		leanGuiTable table = new leanGuiTable(model, SHOW_ROW_HEADERS);
		// needed to trigger update of column header data
		table.setModel(model);
		TableColumnModel tcm = table.getColumnModel();
		
		// View and model indices coincide here, because the model is new and column reordering is
		// off, so index i names the same column in both calls.
		for (int i = 0; i < colHeaders.length; ++i) {
			tcm.getColumn(i).setHeaderValue(colHeaders[i]);
			model.setColumnClass(i, colClasses[i]);
		}
		
		return table;
	}
	
}

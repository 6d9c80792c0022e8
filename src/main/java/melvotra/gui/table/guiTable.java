package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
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
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.Pair;

/** The guiTable class is a sortable table which remaps row numbers based on the selected sort 
 * column and direction
 * @see javax.swing.JTable
 * @see melvotra.gui.table.guiDefaultTableModel
 */
public class guiTable extends JTable implements ContextMenuModel, Modifiable, Validateable
{
    private static final long serialVersionUID = 1639939847636895425L;
    /** Header for columns which are sorted ascending */
    public static final CustomHeader HEADER_UP = new CustomHeader("graphics/SpinUp.gif");
    /** Header for columns which are sorted descending */
    public static final CustomHeader HEADER_DOWN = new CustomHeader("graphics/SpinDown.gif");

    /**
     * Keys that link the focused input map to the action map entries registered in the
     * constructor.
     */
    public static final String COMMIT_ADD_ROW_ACTION = "CommitAddRow";
    public static final String CUT_ACTION = "Cut";
    public static final String COPY_ACTION = "Copy";
    public static final String PASTE_ACTION = "Paste";
    public static final String DELETE_ACTION = "Delete";

    /**
     * Ctrl-based accelerators stored on the cut, copy and paste commands; the constructor reads
     * them back from each command to build its key bindings, so a command's accelerator and its
     * binding always match.
     */
    public static final KeyStroke PASTE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke COPY_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke CUT_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);

    /**
     * The plain Delete key, with no modifier, bound to the delete command.
     */
    public static final KeyStroke DELETE_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);


    /** Indicates a move up */
    private static final int ROW_UP = -1;
    /** Indicates a move down */
    private static final int ROW_DOWN = 1;

    /** Table should not be sortable */
    public static final int CAN_SORT_NONE = 1;
    /** Table should be sortable in ascending order */
    public static final int CAN_SORT_ASCENDING = 2;
    /** Table should be sortable in descending order */
    public static final int CAN_SORT_DESCENDING = 4;
    /** Table may be unsorted, or sorted in ascending or descending order */
    public static final int CAN_SORT_ALL = CAN_SORT_NONE|CAN_SORT_ASCENDING|CAN_SORT_DESCENDING;
    /** Table should have an add row */
    public static final int CAN_ADD_ROW = 8;
    /** Table should have rowheader column displayed */
    public static final int SHOW_ROW_HEADERS = 16;
    /** Allow context menu to remove row.
     * @see #getRemoveRowCommand()
     */
    public static final int CAN_REMOVE_ROW = 32;

    /** Data is sorted in ascending order */
    public static final int ASCENDING = 1;
    /** Data is sorted in descending order */
    public static final int DESCENDING = 2;
    /** Data is not sorted */
    public static final int NONE = 0;
    /**
     * Object flavor whose representation class is TableObjectSelection, so copy and paste between
     * guiTables carry the cell objects themselves; other applications fall back to the plain text
     * built by copy.
     */
    private static final DataFlavor GUITABLE_DATA_FLAVOR = new DataFlavor(TableObjectSelection.class, "guiTable Object Selection");
    /**
     * Commands are built once in the constructor and reused by every context menu and key binding;
     * each overrides isEnabled, so its state is computed at the moment of use rather than stored.
     */
    private final RemoveRowCmd d_removeRowCmd;
    private final RemoveAllCmd d_removeAllCmd;
    private final InsertRowCmd d_insertRowCmd;
    private final MoveRowUpCmd d_moveRowUpCmd;
    private final MoveRowDownCmd d_moveRowDownCmd;
    private final EnableSortCmd d_enableSortCmd;
    private final CutCmd d_cutCmd;
    private final CopyCmd d_copyCmd;
    private final PasteCmd d_pasteCmd;
    private final DeleteCmd d_deleteCmd;
    /** Base table model */
    private TableModel d_baseModel;
    /** Sort model */
    private SortMod d_sortMod;
    /**
     * Per-column clipboard handlers keyed by the TableColumn object rather than its index; columns
     * without an entry use d_defaultClipboard.
     */
    private final HashMap<TableColumn, guiTableClipboard> d_clipboards;
    /**
     * Handler used by getClipboard for any column that has no entry in d_clipboards.
     */
    private final guiTableClipboard d_defaultClipboard;
    /** Can additional rows be added */
    private final boolean d_canAddRow;
    /** Show rowheaders, or not */
    private final boolean d_showRowHeaders;
    /**
     * Separate table that mirrors this one's row heights and margins; it is created whether or not
     * SHOW_ROW_HEADERS is set, but only placed in a scroll pane when it is.
     */
    private final JTable d_rowHeader;
    /** Whether the model is resizable or not */
    private boolean d_canResize;
    /** Temporary row values */
    private Object[] d_tempRowValues;
    /** Whether Add Row is modified or not */
    private boolean d_addRowModified;
    /** Sort options */
    private int d_sortOptions;
    /**
     * Model index of the previous sort column, kept so updateColumnHeaders can remove its arrow
     * before drawing the new one.
     */
    private int d_lastSortColumn;
    /** If this variable is true, don't sort on table modification - temporarily used with cut/paste*/
    private boolean d_delaySort;
    /** Maximum row to allow creation of */
    private int d_rowLimit = Integer.MAX_VALUE;
    /** Allow context menu */
    private boolean d_popup;
    /**
     * When false, validateData rejects any null cell in the model.
     */
    private boolean d_nullValuesAllowed;
    /**
     * Set by every model event in tableChanged and cleared only through setModified.
     */
    private boolean d_isModified;
    /**
     * The raw constructor flags; read later for CAN_REMOVE_ROW when building the context menu.
     */
    private final BitOptions d_options;
    /**
     * View column indexes that isCellEditable reports as read-only regardless of what the model
     * says.
     */
    private final Set<Integer> d_uneditableCols;
    /**
     * Separators shared by the text copy writes and the parser paste reads: each cell is followed
     * by a tab and each row by a newline.
     */
    public static final String COL_SEPARATOR = "\t";
    public static final String ROW_SEPARATOR = "\n";

    /**
     * Uses a guiDefaultTableModel with ascending and descending sort allowed, but no add row, no
     * row header, and no unsorted state reachable by clicking.
     */
    public guiTable()
    {
        this(new guiDefaultTableModel(), CAN_SORT_ASCENDING|CAN_SORT_DESCENDING);
    }

    /**
     * options is a bit set of the CAN_SORT_*, CAN_ADD_ROW, SHOW_ROW_HEADERS and CAN_REMOVE_ROW
     * flags.
     */
    public guiTable(TableModel model, int options)
    {
        // JTable's constructor calls the overridden setModel, which sets d_baseModel and
        // d_canResize before the rest of this constructor runs; fields such as d_rowHeader are
        // still null then, which is why the overrides below test them for null.
        super(model);
        // Replaces the SortMod that setModel had to create during super(model), so sorting starts
        // from a fresh SortMod.
        d_sortMod = new SortMod();
        d_options = new BitOptions(options);
        d_nullValuesAllowed = true;
        d_uneditableCols = new HashSet<Integer>();
        getTableHeader().setReorderingAllowed(false);
        // Together with the default row selection this lets the user select individual cells,
        // which copy, paste and delete work on.
        setColumnSelectionAllowed(true);
        
        // d_canResize was already set by setModel during super(model), so a CAN_ADD_ROW table
        // built on a model that is not a ResizableTableModel is rejected here; isAddRow's cast
        // relies on this rule.
        d_canAddRow = (options&CAN_ADD_ROW) > 0;
        //the base model must be a resizable table model
        if (d_canAddRow && !(d_canResize))
            throw new IllegalArgumentException("model must implement ResizableTableModel if canAddRow==true");
        //disable column re-ordering if the user can add a row
        if (d_canAddRow)
        {
            getTableHeader().setReorderingAllowed(false);
        }

        // The row header holds a reference to this table, so it must be created after super(model)
        // has installed the model.
        d_rowHeader = new guiRowHeader(this);
        //only allow header if requested
        d_showRowHeaders = (options&SHOW_ROW_HEADERS) > 0;
        //allow sorting
        d_sortOptions = options&CAN_SORT_ALL;
        // Header clicks cycle the sort only when at least one sort bit was given; with options 0
        // no listener is added and updateColumnHeaders does nothing.
        if (d_sortOptions > 0)
        {
            getTableHeader().addMouseListener(new SortListener(this));
        }
        //allow context menu
        addMouseListener(new ContextMenuListener(this));
        //initialize clipboard
        d_clipboards = new HashMap();
        // The per-column map starts empty, so every column initially uses this default handler.
        d_defaultClipboard = new DefaultTableClipboard();
        //initially, allocate space for the add row
        allocateTempRowValues();

        d_popup = true;

        // Default editors and renderers apply by column class, so any column reporting Double,
        // UnitDouble or Color uses these unless a column-specific one is set.
        setDefaultEditor(Double.class,new guiDoubleEditor());
        setDefaultRenderer(Double.class,new guiDoubleRenderer());
        setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
        // One ColorTableCell instance acts as both renderer and editor for Color columns.
        ColorTableCell colorCell = new ColorTableCell();
        setDefaultRenderer(Color.class,colorCell);
        setDefaultEditor(Color.class, colorCell);

        d_removeRowCmd = new RemoveRowCmd();
        d_removeAllCmd = new RemoveAllCmd();
        d_insertRowCmd = new InsertRowCmd();
        d_moveRowUpCmd = new MoveRowUpCmd();
        d_moveRowDownCmd = new MoveRowDownCmd();
        // EnableSortCmd reads d_sortOptions in its constructor, so it must be created after
        // d_sortOptions is set above.
        d_enableSortCmd = new EnableSortCmd();
        // The clipboard commands receive this table so their actions can be called with it.
        d_cutCmd = new CutCmd(this);
        d_copyCmd = new CopyCmd(this);
        d_pasteCmd = new PasteCmd(this);
        d_deleteCmd = new DeleteCmd(this);

        // Starts from NONE and picks the first allowed of ASCENDING then DESCENDING; with the
        // default options this gives ASCENDING. If neither is allowed the result is NONE, and
        // setSortOrder ignores it unless CAN_SORT_NONE is set.
        setSortOrder(getNextAllowedSortOption(true));

        // getInputMap without an argument returns the WHEN_FOCUSED map, so these keys act only
        // while the table has focus.
        InputMap im = getInputMap();
        ActionMap am = getActionMap();
        
        //Ctrl-V
        im.put((KeyStroke)getPasteCommand().getValue(javax.swing.Action.ACCELERATOR_KEY),PASTE_ACTION);
        // Binds the accelerator read from the command to the command itself; setPasteAction and
        // the other setters change the command's action without rebinding.
        am.put(PASTE_ACTION, getPasteCommand());
        //Ctrl-C
        im.put((KeyStroke)getCopyCommand().getValue(javax.swing.Action.ACCELERATOR_KEY),COPY_ACTION);
        am.put(COPY_ACTION, getCopyCommand());
        //Ctrl-X
        im.put((KeyStroke)getCutCommand().getValue(javax.swing.Action.ACCELERATOR_KEY),CUT_ACTION);
        am.put(CUT_ACTION, getCutCommand());
        //Delete
        im.put((KeyStroke)getDeleteCommand().getValue(javax.swing.Action.ACCELERATOR_KEY),DELETE_ACTION);
        am.put(DELETE_ACTION, getDeleteCommand());
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // Refreshes the sort arrow on the header once the table joins a container.
        updateColumnHeaders();
    }
    /**
     * Refreshes the sort arrow and calls JTable's own scroll-pane setup, which does not install
     * the row header view.
     */
    public void forceColumnUpdate()
    {
        updateColumnHeaders();
        super.configureEnclosingScrollPane();
    }
    public void setNullValuesAllowed(boolean allowed)
    {
        d_nullValuesAllowed = allowed;
    }
    public boolean getNullValuesAllowed()
    {
        return d_nullValuesAllowed;
    }
    /** Sets the command executed by clicking the Paste button in this table.
     * 
     * @param cmd the command to execute when Paste is clicked.
     */
    public void setPasteAction(BiConsumer<ActionEvent, guiTable> cmd)
    {
        // Replaces the action run by the Paste command; by default it is a PasteAction reading the
        // system clipboard.
        d_pasteCmd.setAction(cmd);
    }
    /** Sets the command executed by clicking the Copy button in this table.
     * 
     * @param cmd the command to execute when Copy is clicked.
     */
    public void setCopyAction(BiConsumer<ActionEvent, guiTable> cmd)
    {
        // The default copy action calls copy() on the table.
        d_copyCmd.setAction(cmd);
    }
    /** Sets the command executed by clicking the Cut button in this table.
     * 
     * @param cmd the command to execute when Cut is clicked.
     */
    public void setCutAction(BiConsumer<ActionEvent, guiTable> cmd)
    {
        // The default cut action calls cut(), which copies and then deletes.
        d_cutCmd.setAction(cmd);
    }
    /** Sets the command executed by clicking the Delete button in this table.
     * 
     * @param cmd the command to execute when Delete is clicked.
     */
    public void setDeleteAction(BiConsumer<ActionEvent, guiTable> cmd)
    {
        // The default delete action calls delete(), which nulls the selected editable cells.
        d_deleteCmd.setAction(cmd);
    }

    /**
     * Discards any pending add-row values and marks the add row unmodified.
     */
    private void allocateTempRowValues() {
        d_tempRowValues = allocateRow();
        d_addRowModified = false;
    }

    private Object[] allocateRow() {
        // Sized to the current column model, which is why a structure change in tableChanged
        // reallocates the add row.
        int numCols = getColumnModel().getColumnCount();
        return new Object[numCols];
    }

    /** Auto-sizes columns based on their contents */
    public int autoSizeColumns()
    {
        // Measures header and cell contents and keeps the current preferred viewport height.
        return autoSizeColumns(true, getPreferredScrollableViewportSize().height);
    }
    /**Auto-sizes columns based on their contents.
     * @param preferredScrollHeight The height the table should reside at, i.e. <code>getPreferredScrollableViewportSize().height</code> in most cases. 
     * @return the preferred width of the table
     */
    public int autoSizeColumns(int preferredScrollHeight) {
        return autoSizeColumns(true, preferredScrollHeight);
    }
    public int autoSizeColumns(boolean includeTableValues) {
        return autoSizeColumns(includeTableValues, getPreferredScrollableViewportSize().height);
    }
    public int autoSizeColumns(boolean includeTableValues, int preferredScrollHeight) {
        return autoSizeColumns(includeTableValues, preferredScrollHeight, null);
    }
    /**
     * Hook for adjusting the measured width of each column before it is applied.
     */
    public static interface AutoSizeColumnModifier
    {
        /** Padds the preferred column width by tweaking the width provided. Return the preferred with for the column 
         * 
         * @param column the ViewPort index of the column being modified
         * @param currWidth the current width assigned to the column, modify this value and pass it back
         * @return the preferred width for the column
         */
        int preferredWidth(int column, int currWidth);
    }
    /**
     * For each view column the preferred width is the largest of the header width and, when
     * includeTableValues is true, every row's renderer and editor widths; the hook may then change
     * it. Example: header text 60 pixels wide gives 80, a cell rendered at 100 pixels gives 120,
     * so the column gets 120 unless the hook returns another value.
     */
    public int autoSizeColumns(boolean includeTableValues, int preferredScrollHeight, AutoSizeColumnModifier mod) {

        // One reusable label measures plain String headers that have no renderer.
        JLabel tempLabel = new JLabel();

        //change column widths to preferred widths
        for (int col = 0; col < getColumnCount(); col++) {

            //get a reference to the table column
            TableColumn tc = getColumnModel().getColumn(col);

            TableCellRenderer headerRenderer = tc.getHeaderRenderer();
            Object headerObject = tc.getHeaderValue();

            int preferredWidth = 0;
            if (headerRenderer != null) {
                // Header renderers are called with a null table and row 0, column 0, so a custom
                // header renderer here must accept a null table.
                Component c = headerRenderer.getTableCellRendererComponent(null, tc.getHeaderValue(), false, false, 0, 0);
                preferredWidth = c.getPreferredSize().width;
            } else if (headerObject instanceof String) {
                tempLabel.setText((String) headerObject);
                // Twenty pixels of padding are added to the text width, the same padding used for
                // cell contents below.
                preferredWidth = tempLabel.getPreferredSize().width + 20;
            }

            if (includeTableValues) {
                //loop over every row and find the max width 
                for (int row = 0; row < getRowCount(); row++) {
                    // Includes the add row, since getRowCount counts it and getValueAt reads its
                    // pending values.
                    Object value = getValueAt(row, col);
                    TableCellRenderer renderer = getCellRenderer(row, col);
                    if (renderer != null) {
                        Component c = renderer.getTableCellRendererComponent(guiTable.this, value, false, false, row, col);
                        if (c != null) {
                            preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);
                        }
                    }

                    // Editor components are measured too, so a column fits its widest editor such
                    // as a combo box even when the rendered text is narrower.
                    TableCellEditor editor = getCellEditor(row, col);
                    if (editor != null) {
                        Component c = editor.getTableCellEditorComponent(guiTable.this, value, false, row, col);
                        if (c != null) {
                            preferredWidth = Math.max(preferredWidth, c.getPreferredSize().width + 20);
                        }
                    }
                }
            }
            if (mod!=null)
            {
                // The hook receives the view column index and the measured width and returns the
                // width to use.
                preferredWidth = mod.preferredWidth(col, preferredWidth);
            }

            tc.setPreferredWidth(preferredWidth);
        }
        
        // The viewport is sized to the table's new preferred width and the height given by the
        // caller; that width is also returned.
        setPreferredScrollableViewportSize(new Dimension(getPreferredSize().width,preferredScrollHeight));
        return getPreferredSize().width;
    }

    /**
     * Returns the values of one view row across all view columns, or null when the row is outside
     * the table.
     */
    public Object[] getRowData(int row) {
        if (isAddRow(row))
        {
            // The add row returns the pending array itself, not a copy, so writing into the result
            // changes the pending values.
            return d_tempRowValues;
        }
        else if (row >= 0 && row < getRowCount())
        {
            // Each value comes from getValueAt, so the row is read in view order through the sort
            // map.
            Object result[] = new Object[getColumnCount()];
            for (int i = 0; i < result.length; i++) {
                result[i] = getValueAt(row, i);
            }
            return result;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * The add row is the view row just past the model rows, and only exists when adding is on, the
     * model has room below getMaxRows, and the row is below d_rowLimit. Example: 5 model rows with
     * getMaxRows 10 make row 5 the add row and getRowCount 6; with getMaxRows 5 there is no add
     * row.
     */
    public boolean isAddRow(int row)
    {
        // super.getRowCount counts only the model rows, avoiding the recursion that this class's
        // getRowCount, which itself calls isAddRow, would cause.
        int modelRows = super.getRowCount();
        return (d_canAddRow
                && row == modelRows
                && ((ResizableTableModel)d_baseModel).getMaxRows() > modelRows
                && row < d_rowLimit);
    }
    
    /**
     * Caps the view row index at which an add row may appear; isAddRow requires the row to be
     * below this limit.
     */
    public void setRowLimit(int rowLimit)
    {
        d_rowLimit = rowLimit;
    }

    /**
     * Keeps the given model as the base model, records whether it can resize, sorts it, and only
     * then hands it to JTable.
     */
    public void setModel(TableModel model) {
        // JTable's constructor calls this method before the d_sortMod field is assigned, so it is
        // created here on first use.
        if (d_sortMod == null) {
            d_sortMod = new SortMod();
        }
        d_baseModel = model;
        d_canResize = d_baseModel instanceof ResizableTableModel;
        // Sorting happens before JTable installs the model, so the sort map matches the new model
        // when JTable's own tableChanged call resorts.
        resort();
        super.setModel(d_baseModel);
    }

    @Override
    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();
        if (!d_showRowHeaders) {
            return;
        }
        Container p = getParent();
        if (p instanceof JViewport) {
            Container gp = p.getParent();
            if (gp instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) gp;
                // Make certain we are the viewPort's view and not, for
                // example, the rowViewport of a JTable
                JViewport viewport = scrollPane.getViewport();
                // Only acts when this table is the viewport's view, not when it sits in some other
                // viewport of the scroll pane.
                if (viewport == null || viewport.getView() != this) {
                    return;
                }
                scrollPane.setRowHeaderView(getRowHeader());
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        // Enabling or disabling also applies to the row header and the column header so all three
        // parts look and react the same.
        if (d_rowHeader != null)
        {
            d_rowHeader.setEnabled(enabled);
        }
        if (getTableHeader() != null)
        {
            getTableHeader().setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public Color getBackground()
    {
        // A disabled table takes its parent's background, or none when it has no parent.
        if (isEnabled()) return super.getBackground();

        Container parent = getParent();

        return parent != null ? parent.getBackground() : null;
    }

    @Override
    public void setRowHeight(int row, int rowHeight)
    {
        super.setRowHeight(row, rowHeight);
        // Row heights and margins are mirrored to the row header so its rows stay aligned with the
        // table's rows.
        if (d_rowHeader != null)
        {
            d_rowHeader.setRowHeight(row, rowHeight);
        }
    }

    @Override
    public void setRowHeight(int rowHeight)
    {
        super.setRowHeight(rowHeight);
        if (d_rowHeader != null)
        {
            d_rowHeader.setRowHeight(rowHeight);
        }
    }

    @Override
    public void setRowMargin(int rowMargin)
    {
        super.setRowMargin(rowMargin);
        if (d_rowHeader != null)
        {
            d_rowHeader.setRowMargin(rowMargin);
        }
    }

    
    /**
     * Returns null when the table is disabled or popups are turned off, so no menu is shown.
     */
    public JPopupMenu getContextMenu(MouseEvent e)
    {
        if (isEnabled() && d_popup)
        {
            int row = rowAtPoint(e.getPoint());
            int col = columnAtPoint(e.getPoint());
            // Right-clicking outside the current selection moves the selection to the clicked
            // cell, so the commands act on that cell; clicking inside a selection keeps it.
            if (row >= 0 && col >= 0 && !isCellSelected(row, col))
            {
                setRowSelectionInterval(row,row);
                setColumnSelectionInterval(col,col);
            }

            List<Command> commands = new ArrayList<Command>();
            
            // Cut, copy and paste are always offered; the row commands depend on the construction
            // flags.
            commands.add(d_cutCmd);
            commands.add(d_copyCmd);
            commands.add(d_pasteCmd);
            
            // With an add row the full set of row commands is shown; without one, only Remove Row
            // and only when CAN_REMOVE_ROW was given.
            if (canAddRow())
            {
                commands.add(d_insertRowCmd);
                commands.add(d_removeRowCmd);
                commands.add(d_moveRowUpCmd);
                commands.add(d_moveRowDownCmd);
            }
            else if (d_options.get(CAN_REMOVE_ROW))
            {
                commands.add(d_removeRowCmd);
            }
            
            // The command objects are shared, so the menu reflects each command's live isEnabled.
            return ContextMenu.menuFromCommands(commands.toArray(new Command[commands.size()]));
        }
        return null;
    }

    /**
     * Turns the context menu on or off for this table.
     */
    public void setAllowPopup(boolean b)
    {
        d_popup = b;
    }

    /** Can the user add new rows, but virtue of clicking the
     * last row in the table, they can enter text
     * @return true, if this guiTable has an "Add Row" row
     */
    public boolean canAddRow() {
        return d_canAddRow;
    }

    /** Get the rowheader for this table
     * @return the rowheader component for this table
     */
    public Component getRowHeader() {
        return d_rowHeader;
    }

    /**
     * Adds one row for the add row when it exists, so JTable paints and navigates to it like a
     * normal row.
     */
    public int getRowCount() {
        int numRows = super.getRowCount();
        if (isAddRow(numRows))
            numRows++;
        return numRows;
    }

    public Object getValueAt(int row, int col) {
        // Pending add-row values are indexed by view column, matching how setValueAt stores them.
        if (isAddRow(row))
        {
            return d_tempRowValues[col];
        } else {
            // JTable maps the view row through convertRowIndexToModel, which is overridden to use
            // the sort map.
            return super.getValueAt(row, col);
        }
    }

    /**
     * An empty String is stored as null so that empty text and cleared cells look the same to
     * validateData and delete.
     */
    public void setValueAt(Object value, int row, int col) {
        //Treat an empty String as a null value.
        if ("".equals(value))
        {
            value = null;
        }
        if (isAddRow(row)) {
            d_tempRowValues[col] = value;
            // The add row counts as modified while any pending value is non-null; clearing every
            // cell returns it to unmodified, so Enter then does not commit an empty row.
            d_addRowModified = Arrays.stream(d_tempRowValues).anyMatch(v -> v != null);
            // No model event fires for the add row, so its cell is repainted here.
            repaint(getCellRect(row, col, true));
        } else {
            super.setValueAt(value, row, col);
        }
    }

    /** Converts a view column index to a model index. Indices beyond
     * the column model are returned unchanged if the model is resizable.
	 * @return view index if not present, model index if present
	 * @see javax.swing.JTable#convertColumnIndexToModel(int)
	 */
    public int convertColumnIndexToModel(int viewColumnIndex) {
        // For a resizable model, an index past the column model is returned as given instead of
        // being passed to JTable, which indexes the column model with it.
        if (viewColumnIndex >= getColumnModel().getColumnCount() && d_canResize) {
            return viewColumnIndex;
        } else {
            return super.convertColumnIndexToModel(viewColumnIndex);
        }
    }

    /** Gets the command object for the Remove Row command on this table.
     */
    public RemoveRowCmd getRemoveRowCommand() {
        return d_removeRowCmd;
    }

    /** Gets the command object for the Remove All command on this table.
     */
    public RemoveAllCmd getRemoveAllCommand() {
        return d_removeAllCmd;
    }

    /** Gets the command object for the Insert Row  command on this table.
     */
    public InsertRowCmd getInsertRowCommand() {
        return d_insertRowCmd;
    }

    /** Gets the command object for the Move Row Up command on this table.
     */
    public MoveRowUpCmd getMoveRowUpCommand() {
        return d_moveRowUpCmd;
    }

    /** Gets the command object for the Move Row Down command on this table.
     */
    public MoveRowDownCmd getMoveRowDownCommand() {
        return d_moveRowDownCmd;
    }

    /** Gets the command object for the Enable Sort command on this table.
     */
    public EnableSortCmd getEnableSortCommand() {
        return d_enableSortCmd;
    }
    /** Transposes a double table.
     * @param dArr the table to transpose, or null if no table is provided.
     * @return dArr transposed.
     */
    public static double[][] transpose(double[][] dArr) {
        // Input with a null array or a null first row is returned unchanged. Rows are assumed to
        // match the first row's length. Example: a 2 by 3 array {{1,2,3},{4,5,6}} becomes the 3 by
        // 2 array {{1,4},{2,5},{3,6}}.
        if (dArr == null || dArr[0] == null)
            return dArr;
        double[][] tmp = new double[dArr[0].length][dArr.length];
        for (int i = 0; i < dArr.length; i++) {
            for (int j = 0; j < dArr[0].length; j++) {
                tmp[j][i] = dArr[i][j];
            }
        }
        return tmp;
    }

    /**
     * While locked, tableChanged does not resort, so rows keep their view positions during a batch
     * of cell writes; freeSort unlocks but does not resort by itself.
     */
    protected void lockSort()
    {
        d_delaySort = true;
    }
    protected void freeSort()
    {
        d_delaySort = false;
    }

    /**
     * Inserts an empty row at the selected row, or commits the add row when the selection is on a
     * pending add row.
     */
    class InsertRowCmd extends AbstractCommand {
        public InsertRowCmd() {
            super(Intl.intl("Insert Row"), "graphics/RowInsertBefore16.gif");
        }

        public boolean isEnabled() 
        {
            // Only available while unsorted, since the view row index is used directly as the base
            // model index.
            return guiTable.this.isEnabled() && getSortOrder() == NONE;
        }

        public void execute() {
            if (!isEnabled()) {
                return;
            }
            requestFocus();
            // Models that cannot resize are left unchanged, though focus has already moved to the
            // table.
            if (!d_canResize) {
                return;
            }
            // insert the new row at the selected row index.
            int insertRow = getSelectedRow();

            // On a pending add row the pending values are committed through validateData instead
            // of inserting a blank row above them.
            if (isAddRow(insertRow) && (d_addRowModified
                    || isEditing())) {
                validateData(false, true);
                insertRow = getRowCount() - 1;
            } else {
                // Without a selection the row goes at index 0 in an empty table, otherwise at
                // getRowCount() - 1; with an add row that index equals the model row count, so the
                // new row is appended.
                if (insertRow < 0) {
                    if (getRowCount() == 0) {
                        insertRow = 0;
                    } else {
                        insertRow = getRowCount() - 1;
                    }
                }

                // Any open edit is stopped first so its value is written before rows shift under
                // it.
                TableCellEditor e = getCellEditor();
                if (e != null) {
                    getCellEditor().stopCellEditing();
                }
                ((ResizableTableModel) d_baseModel).insertRow(insertRow, allocateRow());
                // The inserted row becomes the selection.
                setRowSelectionInterval(insertRow, insertRow);
            }
        }
    }

    /**
     * Removes the selected rows; enabled in any sort order because removeRows converts view rows
     * to model rows itself.
     */
    class RemoveRowCmd extends AbstractCommand {
        public RemoveRowCmd() {
            super(Intl.intl("Remove Row"), "graphics/RowDelete16.gif");
        }

        public boolean isEnabled() 
        {
            return guiTable.this.isEnabled();
        }

        public void execute() {
            if (!isEnabled()) {
                return;
            }
            requestFocus();
            removeSelectedRows();
        }
    }

    /**
     * Removes every row, including any pending add-row values.
     */
    class RemoveAllCmd extends AbstractCommand {
        public RemoveAllCmd() {
            super(Intl.intl("Remove All"), null);
        }

        public boolean isEnabled() 
        {
            return guiTable.this.isEnabled();
        }

        public void execute() {
            if (!isEnabled()) {
                return;
            }
            requestFocus();
            clearRows();
        }
    }

    /**
     * Moves the selected rows up one place; only while unsorted, since a sort would immediately
     * reorder them.
     */
    class MoveRowUpCmd extends AbstractCommand {
        public MoveRowUpCmd() {
            super(Intl.intl("Move Up"), "graphics/Up16.gif");
        }

        public boolean isEnabled() 
        {
            return guiTable.this.isEnabled() && getSortOrder() == NONE;
        }

        public void execute() {
            if (!isEnabled()) {
                return;
            }
            requestFocus();
            moveRows(ROW_UP);
        }
    }
    /**
     * direction is ROW_UP (-1) or ROW_DOWN (1) and is added to each selected index.
     */
    public void moveRows(int direction)
    {
        int rows[] = getSelectedRows();
        if (rows.length==0)
            return;

        // lastRow is an index into the selected rows array, not a table row.
        int lastRow = rows.length - 1;
        // Sorting lets the first and last entries be the topmost and bottommost selected rows.
        Arrays.sort(rows);
        //check to see if we are selecting rows too high or too low
        if ((direction == ROW_UP && rows[0] == 0) ||
                (direction == ROW_DOWN && (
                rows[lastRow] == getRowCount() - 1 ||
                isAddRow(rows[lastRow]+1)))) {
            // Nothing moves when the block would pass the top, the last row, or into the add row.
            return;
        }

        if (d_canResize)
        {
            //don't move the add-row!
            if (isAddRow(rows[lastRow]))
                lastRow--;

            // A model that implements IRowMoveable moves the rows itself, given the sorted rows,
            // the direction and the index of the last row to move.
            if (d_baseModel instanceof IRowMoveable) {
                ((IRowMoveable) d_baseModel).moveRows(rows, direction, lastRow);
            } else if (d_baseModel instanceof ResizableTableModel) {
                // Otherwise each selected row is removed and reinserted one place over. Example:
                // rows A B C D E with C and D selected and moved up: removing D then C leaves A B
                // E; inserting C at 1 and D at 2 gives A C D B E.
                ResizableTableModel resizeMod = (ResizableTableModel) d_baseModel;
                //remove the selected rows, then re-insert them shifted by direction
                Object rowData[][] = new Object[rows.length][];
                // Removal runs from the bottom up so the indices of rows not yet removed stay
                // valid.
                int currRow = lastRow;
                while (currRow >= 0) {
                    rowData[currRow] = getRowData(rows[currRow]);
                    resizeMod.removeRow(rows[currRow]);
                    --currRow;
                }
                // Reinsertion runs top down, each at its old index plus direction.
                currRow = 0;
                while (currRow <= lastRow) {
                    resizeMod.insertRow(rows[currRow] + direction, rowData[currRow]);
                    currRow++;
                }
            } else 
            {
                throw new RuntimeException("It should be possible to move rows on a non-resizable guiTable, but that option is not currently implemented.");
            }

            // The selection is moved with the rows in a way that depends on the selection mode:
            // one row, one interval, or each moved row added to the selection.
            ListSelectionModel lsm = getSelectionModel();
            int mode = lsm.getSelectionMode();
            if (mode == ListSelectionModel.SINGLE_SELECTION) {
                setRowSelectionInterval(rows[0] + direction,
                        rows[0] + direction);
            } else if (mode == ListSelectionModel.SINGLE_INTERVAL_SELECTION) {
                setRowSelectionInterval(rows[0] + direction, rows[lastRow] + direction);
            } else if (mode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
                int i = 0;
                while (i <= lastRow) {
                    lsm.addSelectionInterval(rows[i] + direction, rows[i] + direction);
                    i++;
                }
            }
        } else {
            //table model can't resize
            throw new RuntimeException("It should be possible to move rows on a non-resizable guiTable, but that option is not currently implemented.");
        }
        
    }

    /**
     * Moves the selected rows down one place; only while unsorted.
     */
    class MoveRowDownCmd extends AbstractCommand {
        public MoveRowDownCmd() {
            super(Intl.intl("Move Down"), "graphics/Down16.gif");
        }

        public boolean isEnabled() 
        {
            return guiTable.this.isEnabled() && getSortOrder() == NONE;
        }

        public void execute() {
            if (!isEnabled()) {
                return;
            }
            requestFocus();
            moveRows(ROW_DOWN);
        }
    }

    /**
     * Toggles between no sorting and every sort order being allowed.
     */
    class EnableSortCmd extends AbstractCommand {
        private boolean d_sortAllowed;

        public EnableSortCmd() {
            super("Sort", null);
            // Starts as selected when ascending or descending sorting was allowed at construction.
            d_sortAllowed = (d_sortOptions & (CAN_SORT_ASCENDING | CAN_SORT_DESCENDING)) > 0;
        }

        public boolean isSelected() {
            return d_sortAllowed;
        }

        public boolean isEnabled() {
            return guiTable.this.isEnabled();
        }

        public void execute() {
            if (!isEnabled()) {
                return;
            }
            requestFocus();
            //toggle; either make it so sort is not allowed,
            //or allow sort
            if (d_sortAllowed) {
                // Turning sort off leaves only the NONE order allowed and applies it, so rows
                // return to the unsorted view.
                d_sortAllowed = false;
                d_sortOptions = CAN_SORT_NONE;
                setSortOrder(NONE);
            } else {
                d_sortAllowed = true;
                // Turning sort on allows NONE, ASCENDING and DESCENDING, whatever was allowed at
                // construction.
                d_sortOptions |= CAN_SORT_ALL;
            }
            repaint();
        }
    }
    
    /**
     * Base for the clipboard commands: holds the table, its accelerator and a replaceable action
     * given the event and the table.
     */
    protected static abstract class TableCommand extends CommandAction
    {
        private final guiTable d_table;
        private BiConsumer<ActionEvent,guiTable> d_action;
        public TableCommand(guiTable table, String title, String icon, KeyStroke accel, BiConsumer<ActionEvent,guiTable> action)
        {
            super(title, icon);
            d_table = table;
            // The accelerator is stored as the Action's ACCELERATOR_KEY, where the guiTable
            // constructor reads it to bind the key.
            putValue(javax.swing.Action.ACCELERATOR_KEY, accel);
            d_action = action;
        }
        
        public guiTable getTable()
        {
            return d_table;
        }
        
        public void setAction(BiConsumer<ActionEvent,guiTable> action)
        {
            d_action = action;
        }
        public BiConsumer<ActionEvent,guiTable> getAction()
        {
            return d_action;
        }
        
        public boolean isEnabled()
        {
            return d_table.isEnabled();
        }

        /**
         * Does nothing while the table is disabled.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (!isEnabled()) {
                return;
            }
            // The action runs under a wait cursor on the table; endWaitCursor sits in finally, so
            // the cursor is restored even when the action throws.
            WaitCursorMgr wcursor = new WaitCursorMgr(d_table);
            wcursor.beginWaitCursor();
            try
            {
                d_action.accept(e, d_table);
                // Focus returns to the table only when the action completes without throwing.
                d_table.requestFocus();
            }
            finally
            {
                wcursor.endWaitCursor();
            }
        }
    }
    
    /**
     * Bound to Delete; clears the selected editable cells.
     */
    public static class DeleteCmd extends TableCommand
    {
        public DeleteCmd(guiTable table)
        {
            super(table, Intl.intl("Delete"), "graphics/RowDelete16.gif", DELETE_ACCEL, (e,t)->{t.delete();});
        }

    }
    
    /**
     * Bound to Ctrl-X; copies, then clears the copied cells only when the copy succeeded.
     */
    public static class CutCmd extends TableCommand
    {
        public CutCmd(guiTable table)
        {
            super(table, Intl.intl("Cut"), "graphics/Cut16.gif", CUT_ACCEL, (e,t)->{t.cut();});
        }

    }

    /**
     * Bound to Ctrl-C; copies the selected cells to the system clipboard.
     */
    public static class CopyCmd extends TableCommand
    {
        public CopyCmd(guiTable table)
        {
            super(table, Intl.intl("Copy"), "graphics/Copy16.gif", COPY_ACCEL, (e,t)->{t.copy();});
        }

    }

    /**
     * Bound to Ctrl-V; pastes from the system clipboard through a PasteAction.
     */
    public static class PasteCmd extends TableCommand
    {
        public PasteCmd(guiTable table)
        {
            super(table, Intl.intl("Paste"), "graphics/Paste16.gif", PASTE_ACCEL, new PasteAction());
        }
    }
    
    /**
     * Default paste action; subclasses can override tryPaste to change how data is placed.
     */
    public static class PasteAction implements BiConsumer<ActionEvent,guiTable>
    {
        public void accept(ActionEvent t, guiTable u)
        {
            paste(u);
        }
        /**
         * A clipboard that cannot be accessed raises IllegalStateException, which is reported to
         * the user in an error dialog instead of being thrown.
         */
        public void paste(guiTable table) {
            try
            {
                tryPaste(table);
            } catch (IllegalStateException e)
            {
                guiUtil.showError(Application.getApp(),Intl.intl("Clipboard Unavailable."),Intl.intl("The clipboard is unavailable."), e);
            }
        }
        
        /**
         * Pastes the clipboard block so that its top-left cell lands on the selected cell,
         * skipping cells beyond the table or not editable, and lists any cells whose handler
         * refuses the value.
         */
        protected void tryPaste(guiTable t) {
            try {
                int pasteRow = t.getSelectedRow();
                int pasteCol = t.getSelectedColumn();
                // With no selection the block is pasted at the top-left cell.
                if (pasteRow < 0) {
                    pasteRow = 0;
                }
                if (pasteCol < 0) {
                    pasteCol = 0;
                }
                // Sorting is held off until every cell is written, so rows do not move beneath
                // later pastes.
                t.lockSort();
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // Returns early when the clipboard holds neither the object flavor nor text.
                TableObjectSelection objSel = getClipboardContents(clipboard.getContents(this));
                if (objSel == null) 
                {
                    return;
                }
                Set<Integer> rows = objSel.getAvailableRows();
                if (rows.isEmpty()) 
                {
                    return;
                }
                
                Collection<Integer[]>noPasteCells = new Vector<Integer[]>();
                // The first row and its first column are the smallest keys, since both levels of
                // TableObjectSelection are TreeMaps; they anchor the offsets.
                int firstRow = rows.iterator().next();
                int firstCol = objSel.getObjectsForRow(firstRow).keySet().iterator().next();
                for (int row:rows)
                {
                    Map<Integer,Serializable> colMap = objSel.getObjectsForRow(row);
                    // Keys and values of the same column map are iterated in the same key order,
                    // so each value is paired with its column.
                    Iterator<Integer> colIt = colMap.keySet().iterator();
                    for (Serializable obj:colMap.values())
                    {
                        int col = colIt.next();
                        // Offsets keep the copied shape. Example: a block copied from rows 3-4 and
                        // columns 2-3 and pasted at row 0, column 5 puts cell (3,2) at (0,5) and
                        // cell (4,3) at (1,6).
                        int curPasteRow = row - firstRow + pasteRow;
                        int curPasteCol = col - firstCol + pasteCol;
                        // Cells past the last row or column, or not editable, are skipped without
                        // being reported.
                        if (curPasteRow < t.getRowCount()
                                && curPasteCol < t.getColumnCount()
                                && t.isCellEditable(curPasteRow, curPasteCol))
                        {
                            // Cells whose handler refuses the value are collected for one warning
                            // at the end.
                            boolean pasted = pasteData(t, obj, curPasteRow, curPasteCol);
                            if (!pasted) {
                                noPasteCells.add(new Integer[]{curPasteRow,curPasteCol});
                            }
                        }
                    }
                }
                // The table is revalidated and repainted once for the whole paste rather than per
                // cell.
                t.revalidate();
                t.repaint();
                
                if (!noPasteCells.isEmpty())
                {
                    String messages[] = new String[noPasteCells.size()];
                    int index = 0;
                    for (Integer cell[]:noPasteCells)
                    {
                        assert cell.length==2;
                        // Each refused cell is named by its column header and one-based row, and
                        // the names are sorted before being listed.
                        messages[index++]=t.formatCellName(cell[0], cell[1]);
                    }
                    Arrays.sort(messages);
                    StringBuilder message = new StringBuilder(Intl.intl("The copied values could not be pasted into the following cells:")+"\n");
                    for (String mes:messages)
                    {
                        message.append(mes);
                        message.append("\n");
                    }
                    // The warning is modal over the window that contains the table.
                    Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, t);
                    JOptionPane.showMessageDialog(parent, message.toString(), Intl.intl("Paste Warning"), JOptionPane.WARNING_MESSAGE);

                }

                // Sorting resumes and runs once after all values are in place.
                t.freeSort();
                t.resort();
            } finally
            {
                // The finally block also unlocks sorting on an early return or an exception, so
                // the table is never left unable to resort.
                t.freeSort();
            }
        }

        /**
         * Returns whether the cell accepted the value; the column's clipboard handler does the
         * conversion and writing.
         */
        private boolean pasteData(guiTable t, Object data, int row, int col) {
            // For a model that cannot resize, a cell outside the table counts as pasted, so it is
            // not listed in the warning.
            if (!t.d_canResize && !t.isInTable(row, col))
            {
                return true;
            }
            guiTableClipboard cb = t.getClipboard(col);
            return cb.pasteObject(t,data,row,col);
        }

    }
    /** Parses text to an object, according to a set of formatting rules.
     * @param <T> the data element the parser generates.
     */
    public interface FormattedParser<T>
    {
        /** Takes a string input and parses it to a data element using formatting rules.
         * 
         * @param data the data stream to parse.
         * @return the data element the string was parsed into.
         */
        T apply(String data) throws ParseException;
    }
    
    
    /**
     * Returns the handler set for this view column, or the default handler when none was set.
     */
    public guiTableClipboard getClipboard(int viewColumn)
    {
        assert viewColumn >= 0 && viewColumn < getColumnCount();
        TableColumn column = getColumnModel().getColumn(viewColumn);
        guiTableClipboard cb = d_clipboards.get(column);
        if (cb == null)
            return d_defaultClipboard;
        return cb;
    }
    /**
     * Assigns the handler to every view column whose class equals columnClass exactly; subclasses
     * of that class do not match.
     */
    public void setClipboard(Class columnClass, guiTableClipboard cb)
    {
        for (int m = 0; m < getColumnCount(); m++) 
        {
            if (getColumnClass(m).equals(columnClass))
            {
                setClipboard(m,cb);
            }
        }
    }
    /**
     * Stores the handler against the TableColumn object at this view index.
     */
    public void setClipboard(int viewColumn, guiTableClipboard cb)
    {
        assert viewColumn >= 0 && viewColumn < getColumnCount();
        TableColumn column = getColumnModel().getColumn(viewColumn);
        d_clipboards.put(column, cb);
    }
    /**
     * Varargs form of the Collection overload below.
     */
    public <T> void setColumnOptions(int column, T ... options)
    {
        setColumnOptions(column, Arrays.asList(options));
    }
    /**
     * Makes the column a drop-down limited to options: one ComboBoxTableCell serves as renderer
     * and editor, and pasted values go through a LimitedTableClipboard built from the same
     * options.
     */
    public <T> void setColumnOptions(int column, Collection<T> options)
    {
        ComboBoxTableCell<T> cell = new ComboBoxTableCell(options);
        setClipboard(column,new LimitedTableClipboard(options));
        getColumnModel().getColumn(column).setCellRenderer(cell);
        getColumnModel().getColumn(column).setCellEditor(cell);
    }
    /** Sets a column to a formatted interpretation of a value.
     * 
     * @param column the column to change.
     * @param toString a formatter that converts the value to text.
     * @param fromString a parser that converts text to a value.
     */
    public <T> void setColumnToFormattedNumber(int column, Function<T,String> toString, FormattedParser<T> fromString)
    {
        // The renderer and editor share the same formatter, so edited text starts as the displayed
        // text.
        getColumnModel().getColumn(column).setCellRenderer(new FormattedNumberRenderer(toString));
        getColumnModel().getColumn(column).setCellEditor(new FormattedNumberEditor(toString,fromString));
    }
    
    /**
     * Sparse holder for copied cells, mapping row to column to value; only cells actually copied
     * are present, and the keys are the view indexes of the source table.
     */
    protected static class TableObjectSelection implements Serializable 
    {
        static final long serialVersionUID = 1L;
        /**
         * TreeMaps at both levels keep rows and columns in ascending order, which tryPaste uses to
         * find the top-left cell.
         */
        private final TreeMap<Integer, Map<Integer,Serializable>> d_rowMap;

        public TableObjectSelection() {
            d_rowMap = new TreeMap();
        }

        /**
         * A row's column map is created the first time any cell in that row is set; a repeated
         * cell replaces the earlier value.
         */
        public void setObject(int row, int col, Serializable obj) {
            Map<Integer,Serializable> colMap = d_rowMap.get(row);
            if (colMap == null) 
            {
                colMap = new TreeMap();
                d_rowMap.put(row, colMap);
            }
            colMap.put(col, obj);
        }

        /**
         * Rows in ascending order; the set is backed by the map, not copied.
         */
        public Set<Integer> getAvailableRows() {
            return d_rowMap.keySet();
        }

        /**
         * Returns null for a row that has no copied cells.
         */
        public Map<Integer, Serializable> getObjectsForRow(int row) {
            return d_rowMap.get(row);
        }
    }

    /**
     * Prefers the guiTable object flavor and falls back to the clipboard's text; returns null when
     * neither can be read, printing the reason.
     */
    protected static TableObjectSelection getClipboardContents(Transferable contents) {
        TableObjectSelection data = null;
        try {
            data = (TableObjectSelection) contents.getTransferData(GUITABLE_DATA_FLAVOR);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (UnsupportedFlavorException udfe) {
            // Text from other applications is split into cells by the same tab and newline rules
            // that copy writes.
            try {
                String clipboardText = (String)contents.getTransferData(DataFlavor.stringFlavor);
                data = parsePastedString(clipboardText);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (UnsupportedFlavorException udfe2) {
                udfe2.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Splits the text into rows on newlines; String.split drops trailing empty strings, so the
     * final newline written by copy does not create an extra row.
     */
    private static TableObjectSelection parsePastedString(String str) {
        TableObjectSelection objSel = new TableObjectSelection();
        int rowIx = 0;
        for (String row:str.split(ROW_SEPARATOR))
        {
            parsePastedRowString(objSel,row,rowIx);
            rowIx++;
        }
        return objSel;
    }

    /**
     * Cells are the text between tabs; tabs are returned as tokens so empty cells can be seen.
     * Example: "a\t\tb" gives "a", "" and "b" in columns 0 to 2, while "a\t" gives only "a", since
     * the tab copy writes after each cell does not start a new cell.
     */
    private static void parsePastedRowString(TableObjectSelection objSel, String str, int row) {
        int col = 0;
        String lastColToken = "";
        String currColToken = "";
        // Returning the delimiters as tokens is what lets two adjacent tabs be told apart from a
        // single one.
        StringTokenizer columns = new StringTokenizer(str, COL_SEPARATOR, true);
        while (columns.hasMoreTokens())
        {
            currColToken = columns.nextToken();
            if (currColToken.equals(COL_SEPARATOR)) 
            {
                // A tab right after a tab closes an empty cell.
                if (lastColToken.equals(COL_SEPARATOR)) 
                {
                    objSel.setObject(row, col, "");
                } else 
                {
                    // A tab closes the text seen before it; a leading tab also closes an empty
                    // cell, since lastColToken starts as "".
                    objSel.setObject(row, col, lastColToken);
                }
                col++;
            }
            lastColToken = currColToken;
        }
        // Text after the last tab forms a final cell.
        if (!lastColToken.equals(COL_SEPARATOR))
        {
            objSel.setObject(row, col, lastColToken);
        }
    }

    /**
     * Writes the object into an in-memory stream so serialization failures appear before anything
     * reaches the clipboard; a non-serializable value inside throws NotSerializableException, a
     * kind of IOException.
     */
    private void checkSerializable(Serializable obj) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream serializer = new ObjectOutputStream(baos);
        // this will throw an IOException if it is not serializable
        serializer.writeObject(obj);
    }

    /**
     * Puts the selected cells on the system clipboard both as a TableObjectSelection and as
     * tab-separated text; returns false when nothing is selected or serialization fails.
     */
    public boolean copy() {
        int selCols[] = getSelectedColumns();
        int selRows[] = getSelectedRows();
        if (selCols.length == 0 || selRows.length == 0) {
            return false;
        }
        // Sorted indexes give the first and last selected row and column for the text rectangle.
        Arrays.sort(selRows);
        Arrays.sort(selCols);
        TableObjectSelection objRep = new TableObjectSelection();
        for (int row:selRows)
        {
            for (int col:selCols)
            {
                Object value = getValueAt(row, col);
                // Null cells are kept so pasting them clears the target; values that are not
                // Serializable are left out of the object form but still appear in the text.
                if (value instanceof Serializable || value == null)
                {
                    objRep.setObject(row, col, (Serializable)value );
                }
            }
        }
        StringBuilder strRep = new StringBuilder();
        int firstRow = selRows[0];
        int lastRow = selRows[selRows.length-1];
        int firstCol = selCols[0];
        int lastCol = selCols[selCols.length-1];
        // The text covers the whole rectangle from the first to the last selected row and column,
        // so with columns 1 and 3 selected column 2 is included as well.
        for (int row = firstRow; row <= lastRow; row++)
        {
            for (int col = firstCol; col <= lastCol; col++)
            {
                Object value = getValueAt(row, col);
                if (value !=null)
                {
                    strRep.append(value);
                }
                // Every cell, the last in a row included, ends with a tab, and every row ends with
                // a newline.
                strRep.append(COL_SEPARATOR);
            }
            strRep.append(ROW_SEPARATOR);
        }
        
        try {
            checkSerializable(objRep);
            ObjectSelection sel = new ObjectSelection(objRep, strRep.toString(), GUITABLE_DATA_FLAVOR);
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection is given as both the contents and its own clipboard owner.
            cb.setContents(sel, sel);
        } catch (Exception e) {
            // Any failure is shown in an error dialog over the top-level window and reported as a
            // failed copy.
            guiUtil.showError(getTopLevelAncestor(), Intl.intl("Copy Error"), Intl.intl(e.getMessage()), e);
            return false;
        }
        return true;
    }
    
    public boolean cut()
    {
        // Cells are cleared only after a successful copy, so a failed copy leaves the data in
        // place.
        if (!copy())
        {
            return false;
        }
        delete();
        return true;
    }
    /**
     * Names a cell for messages by its view column header and one-based row. Example: header
     * "Mass" and row index 4 give Column "Mass", Row 5.
     */
    protected String formatCellName(int row, int col)
    {
        try
        {
            Object headerVal = getColumnModel().getColumn(col).getHeaderValue();
            return String.format(Intl.intl("Column \"%s\", Row %d"),headerVal,row+1);
        }
        catch (Exception e)
        {
            // Any failure, such as a column index the model does not have, falls back to one-based
            // column and row numbers.
            return String.format(Intl.intl("Column %1$d, Row %2$d"),col+1,row+1);
        }
    }
    /**
     * Bounds check against view rows, the add row included, and view columns.
     */
    private boolean isInTable(int row, int col)
    {
        return row >= 0 && row < getRowCount() && col >= 0 && col < getColumnCount();
    }
    /** Gets the command that clears the values of the selected editable cells in the table.
     * @return the command to delete the contents of the selected cells.
     */
    public DeleteCmd getDeleteCommand()
    {
        return d_deleteCmd;
    }
    public CutCmd getCutCommand()
    {
        return d_cutCmd;
    }
    public CopyCmd getCopyCommand()
    {
        return d_copyCmd;
    }
    public TableCommand getPasteCommand()
    {
        return d_pasteCmd;
    }

    /**
     * Replaces JTable's row mapping with the sort map; JTable's own cell access calls these
     * conversions, so every cell read and write follows the sort.
     */
    public int convertRowIndexToView(int modelRowIndex) 
    {
        return d_sortMod.getSortIndex(modelRowIndex);
    }

    public int convertRowIndexToModel(int viewRowIndex) 
    {
        return d_sortMod.getModelIndex(viewRowIndex);
    }

    /** Gets the sort order
     */
    public int getSortOrder() 
    {
        return d_sortMod.getSortOrder();
    }

    /**
     * Applies the order only when the current options allow it, then redraws the header arrow.
     */
    public void setSortOrder(int sortOrder) 
    {
        if (isSortOrderAllowed(sortOrder)) 
        {
            resortDir(sortOrder);
            updateColumnHeaders();
        }
    }
    /** Whether or not a particular sort order is allowed
     * @param sortOrder sort order to check. <code>NONE</code>, <code>ASCENDING</code>, and <code>DESCENDING</code> are the only valid orders.
     * @return Whether or not this sort order is allowed.
     * @see #NONE
     * @see #ASCENDING
     * @see #DESCENDING
     */
    public boolean isSortOrderAllowed(int sortOrder)
    {
        // Each order is allowed by its own bit: NONE by CAN_SORT_NONE (1), ASCENDING by
        // CAN_SORT_ASCENDING (2), DESCENDING by CAN_SORT_DESCENDING (4).
        return (sortOrder == NONE && (d_sortOptions & CAN_SORT_NONE) > 0)
                || (sortOrder == ASCENDING && (d_sortOptions & CAN_SORT_ASCENDING) > 0)
                || (sortOrder == DESCENDING && (d_sortOptions & CAN_SORT_DESCENDING) > 0);
    }
    
    /** Attempts to set the sort column, returns success status
     * @param colIndex the column number to set the sort column to
     * @return true on success, false if the column cannot be sorted
     */
    public boolean setSortColumn(int colIndex) 
    {
        // Columns whose class is not Comparable are refused and the sort stays as it was.
        if (!getCanSortColumn(colIndex))
            return false;
        // The outgoing sort column is remembered so its header arrow can be removed.
        d_lastSortColumn = d_sortMod.getSortColumn();
        // Resorts by the new column in the current direction.
        resortCol(colIndex);
        updateColumnHeaders();
        return true;
    }
    
    /** Checks to see if the current column can be sorted
     * @param colIndex the colIndex to check
     * @return true if the column's class is Comparable
     */
    public boolean getCanSortColumn(int colIndex)
    {
        // getColumnClass takes a view column index.
        Class<?> clazz = getColumnClass(colIndex);
        return Comparable.class.isAssignableFrom(clazz);
    }

    /** Gets the sort column
     */
    public int getSortColumn() 
    {
        return d_sortMod.getSortColumn();
    }

    /**
     * Removes the arrow from the previous sort column's header and draws one on the current sort
     * column for ASCENDING or DESCENDING; with NONE no arrow is drawn.
     */
    private void updateColumnHeaders() {
        // With no sort options the header renderers are never changed.
        if (d_sortOptions == 0) {
            //do nothing
            return;
        }

        if (getTableHeader() == null) {
            System.out.println("Warning: null TableHeader, can't update.");
            return;
        }
        // Sort columns are kept as model indexes and converted to view indexes here; a negative
        // index stays negative and is skipped.
        int oldViewCol = convertColumnIndexToView(d_lastSortColumn);
        int viewCol = convertColumnIndexToView(d_sortMod.getSortColumn());
        if (oldViewCol >= 0) {
            TableColumn column = getColumnModel().getColumn(oldViewCol);
            // When the old and new sort columns are the same, its renderer is cleared and then set
            // again below.
            column.setHeaderRenderer(null);
        }
        if (viewCol >= 0) {
            TableColumn column = getColumnModel().getColumn(viewCol);
            if (d_sortMod.getSortOrder() == ASCENDING) {
                column.setHeaderRenderer(HEADER_UP);
            } else if (d_sortMod.getSortOrder() == DESCENDING) {
                column.setHeaderRenderer(HEADER_DOWN);
            }
        }
        getTableHeader().repaint();
    }

    /**
     * The resort overloads differ only in whether the column, the direction, or neither is
     * replaced.
     */
    private void resort() 
    {
        resort(d_baseModel, d_sortMod.getSortColumn(), d_sortMod.getSortOrder());
    }

    private void resortCol(int col) 
    {
        resort(d_baseModel, col, d_sortMod.getSortOrder());
    }

    private void resortDir(int dir) 
    {
        resort(d_baseModel, d_sortMod.getSortColumn(), dir);
    }

    /**
     * Sorts the model through the sort map and keeps the same model row selected at its new view
     * position.
     */
    private void resort(TableModel mod, int column, int dir) 
    {
        //reset the selected row, if needed
        int oldSelection = getSelectedRow();
        // The selection is converted to a model index before sorting so it can be found again
        // afterwards.
        oldSelection = convertRowIndexToModel(oldSelection);

        //sort the model
        d_sortMod.sort(mod, column, dir);

        // Reselection happens only when there was a selection, its row still maps into the view,
        // and the table has rows.
        if (oldSelection >= 0) {
            int newRow = convertRowIndexToView(oldSelection);
            if (newRow >= 0) {
                //update affected rows
                if (getRowCount() > 0) {
                    super.setRowSelectionInterval(newRow, newRow);
                }
            }
        }
    }
    
    /**
     * Returns the next allowed order in the cycle NONE, ASCENDING, DESCENDING; with reset the
     * search starts from NONE. Example: with only ascending and descending allowed and the current
     * order DESCENDING, NONE is skipped and ASCENDING is returned.
     */
    private int getNextAllowedSortOption(boolean reset) 
    {
        //cycle through the sort options to the next allowed one
        int currOption = getSortOrder();
        if (reset) {
            currOption = NONE;
        }
        int nextOption = getNextSortOption(currOption);
        // The search stops on returning to the starting order, so it never returns that order
        // itself; if nothing else is allowed the result is NONE.
        while (nextOption != currOption) {
            if (isSortOrderAllowed(nextOption)) {
                return nextOption;
            }
            nextOption = getNextSortOption(nextOption);
        }
        //no other sort order is allowed
        return NONE;
    }

    /**
     * NONE goes to ASCENDING, ASCENDING to DESCENDING, and anything else back to NONE.
     */
    private int getNextSortOption(int currOption) {
        if (currOption == NONE) {
            return ASCENDING;
        }
        if (currOption == ASCENDING) {
            return DESCENDING;
        }
        return NONE;
    }
    /** Commits the add row when Enter, or Tab in the last column, is pressed
     * while the add row is modified or being edited.
     */
    protected boolean processKeyBinding(final KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // Only key presses count, not releases, and only on the add row with pending values or an
        // open editor.
        if ((e.getKeyCode() == KeyEvent.VK_ENTER ||
                (e.getKeyCode() == KeyEvent.VK_TAB
                && getSelectedColumn() == getColumnCount() - 1)) &&
                !ks.isOnKeyRelease() &&
                isAddRow(getSelectedRow()) && (addRowIsModified() || isEditing())) {
            // Commits the add row and reports the key as handled, so JTable's usual Enter or Tab
            // movement does not run as well.
            validateData(false, true);
            return true;
        } else {
            return super.processKeyBinding(ks, e, condition, pressed);
        }
    }
    
    /** Delete the selected cells of data. See {@link #getDeleteCommand()} for more information.
     */
    public void delete()
    {
        // Focus is taken first so the table, not another component, stays the target of later
        // keys.
        requestFocus();
        // Each setValueAt may fire a model event, and tableChanged would otherwise resort and move
        // rows while the loop still uses the old view indexes.
        lockSort();
        boolean modified = false;
        int selRows[] = getSelectedRows();
        int selCols[] = getSelectedColumns();
        for (int r:selRows)
        {
            for (int c:selCols)
            {
                // Only editable cells that hold a value are cleared; on the add row this nulls
                // pending values.
                if (isCellEditable(r, c))
                {
                    Object existing = getValueAt(r, c);
                    if (existing != null)
                    {
                        modified = true;
                        setValueAt(null, r, c);
                    }
                }
            }
        }
        // Sorting is unlocked and runs once, only when at least one cell changed.
        freeSort();
        if (modified)
        {
            resort();
        }
    }
    /**
     * Indexes are view columns, since isCellEditable checks the view column it receives.
     */
    public void setColumnEditable(int col, boolean editable)
    {
        if (!editable)
        {
            d_uneditableCols.add(col);
        }
        else
        {
            d_uneditableCols.remove(col);
        }
    }
    @Override
    public boolean isCellEditable(int row, int column)
    {
        // A column marked read-only here stays read-only even when the model would allow editing.
        return super.isCellEditable(row, column) && !d_uneditableCols.contains(column);
    }

    private boolean addRowIsModified() {
        return d_addRowModified;
    }

    /** clears all rows in the table
     * and the contents of any add row
     */
    public void clearRows()
    {
        // An open editor is removed first so it cannot write into a row that is about to
        // disappear.
        if (isEditing())
        {
            removeEditor();
        }
        // The range ends at getRowCount, so the add row is included and its pending values are
        // cleared too.
        int rowIxs[] = IntStream.range(0, getRowCount()).toArray();
        removeRows(rowIxs);
    }
    public void removeRowsGreaterThan(int row, boolean inclusive)
    {
        // Removes view rows from row onward, or from row + 1 when not inclusive. Example: in 10
        // rows, row 3 inclusive removes rows 3 to 9; exclusive removes 4 to 9.
        int start = (inclusive)?row:row+1;
        int numRows = getRowCount();
        int rowIxs[] = IntStream.range(start, numRows).toArray();
        removeRows(rowIxs);
    }
    
    /** Remove the rows from the table, and re-sort it
     * @param rows the rows of the table to remove.
     */
    public void removeRows(int rows[])
    {
        //don't allow this if the model doesn't allow it
        if (!d_canResize)
        {
            // Models that cannot resize are left unchanged.
            return;
        }
        ResizableTableModel mod = (ResizableTableModel)d_baseModel;
        //don't do anything if no rows are selected
        if (rows.length == 0)
            return;
        // Sorts the caller's array in place so the add row, if included, is the last entry.
        Arrays.sort(rows);

        int currRow = rows.length-1;
        // stop the edit on the row that is about to dissappear
        int editingRow = getEditingRow();
        // clear the addRow and repaint
        if (isAddRow(rows[currRow]))
        {
            // The add row is cleared rather than removed, since it is not a model row.
            allocateTempRowValues();
            repaint();
            currRow--;
        }
        // The remaining view rows are converted to model rows, and an edit on any of them is
        // cancelled, discarding its text.
        int modelRows[] = new int[currRow+1];
        for (int i = 0; i < modelRows.length; i++) {
            modelRows[i] = convertRowIndexToModel(rows[i]);
            if (rows[i] == editingRow) {
                getCellEditor().cancelCellEditing();
            }
        }
        //remove from the highest model index down
        Arrays.sort(modelRows);
        // Model rows are removed from the highest index down so the lower indexes stay valid.
        while (currRow >= 0) {
            mod.removeRow(modelRows[currRow]);
            currRow--;
        }

        //re-select the first removed row index, if still in the table
        if (rows[0] >= 0 && rows[0] < getRowCount())
        {
            // The selection goes to the first removed view index when that index still exists.
            setRowSelectionInterval(rows[0], rows[0]);
        }
        resort();
    }
    
    /**
     * Removes whatever rows are selected, including the add row if selected.
     */
    public void removeSelectedRows()
    {
        removeRows(getSelectedRows());
    }
    /**
     * With allowModify, stops any open edit and commits a pending add row; then, when nulls are
     * disallowed, checks every model cell. Returns false and flags the cell at the first problem,
     * showing a dialog when showWarn is true.
     */
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (allowModify)
        {
            TableCellEditor ed = getCellEditor();
            // An editor that refuses to stop holds invalid text; that cell is flagged and nothing
            // is committed.
            if (ed!=null && !ed.stopCellEditing())
            {
                int r = getEditingRow();
                int c = getEditingColumn();
                String msg = String.format(Intl.intl("Invalid value in cell, [%s]."),formatCellName(r, c));
                flagInvalidCell(r, c, showWarn, allowModify, msg);
                return false;
            }
            // commit the entry in the AddLine
            if (d_canAddRow && d_canResize && d_addRowModified) 
            {
                // The add row index equals the model row count, so inserting at getRowCount() - 1
                // appends the pending values as the last model row.
                ResizableTableModel mod = ((ResizableTableModel) d_baseModel);
                mod.insertRow(getRowCount()-1, d_tempRowValues);
                allocateTempRowValues();
                // After the insert the last view row is the fresh add row, if the model still has
                // room, otherwise the row just added. Example: 3 rows plus the add row at index 3;
                // after commit the table has 5 rows and row 4, the new empty add row, is selected.
                setRowSelectionInterval(getRowCount()-1, getRowCount()-1);
                if (getSelectedColumn() == getColumnCount()-1)
                {
                    // When the commit came from the last column, the column selection wraps to the
                    // first column for the next entry.
                    setColumnSelectionInterval(0, 0);
                }
            }
        }
        // The scan runs over model rows and columns; the reported row is converted to its view
        // position.
        if (!d_nullValuesAllowed)
        {
           TableModel model = getModel();
            for (int row = 0; row < model.getRowCount(); row++)
            {
                for (int col = 0; col < model.getColumnCount(); col++)
                {
                    if (model.getValueAt(row, col) == null)
                    {
                        String msg = String.format(Intl.intl("Error: Blank value in cell, [%s]."),formatCellName(convertRowIndexToView(row),col));
                        flagInvalidCell(convertRowIndexToView(row), col, showWarn, allowModify, msg);
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Besides JTable's handling, resets the add row on structure changes, resorts unless locked,
     * refreshes the row header, and marks the table modified.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        //this will happen in response to an external call to clear the table,
        //allocate temp rows again
        if (e.getFirstRow() == -1) 
        {
            // A first row of -1 is TableModelEvent.HEADER_ROW, carried by structure changes; the
            // pending add row is discarded and resized to the current column count.
            allocateTempRowValues();
        }
        // Paste and delete lock sorting so they can resort once at the end.
        if (!d_delaySort) 
        {
            resort();
        }
        // The row header is null while JTable's constructor delivers its first event.
        if (d_rowHeader != null) 
        {
            d_rowHeader.revalidate();
            d_rowHeader.repaint();
        }
        d_isModified = true;

    }
    @Override
    public void setRowSelectionInterval(int index0, int index1) {
        super.setRowSelectionInterval(index0, index1);
    }

    /**
	 * Overridden to select all contents of cell when editing starts.
	 *
	 */
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        // The whole text is selected when editing starts, so typing replaces the old value.
        Component c = super.prepareEditor(editor, row, column);
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).selectAll();
        }
        // The editor matches the table's enabled state.
        c.setEnabled(isEnabled());
        return c;
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        Component c = super.prepareRenderer(renderer, row, column);
        // Cells paint as disabled while the table is disabled.
        c.setEnabled(isEnabled());
        return c;
    }

    /**
     * Overridden so that the editor component receives focus on a keystroke
     * only when it is a JComboBox.
     *
     */
    public boolean getSurrendersFocusOnKeystroke() {
        // Focus moves into the editor on a keystroke only when it is a combo box; when nothing is
        // being edited the editor component is null and the result is false.
        return (getEditorComponent() instanceof JComboBox);
    }
    /**
     * Text editor for Double cells that parses with Global.parseDouble and formats with
     * Global.format.
     */
    public static class guiDoubleEditor extends DefaultCellEditor
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = -3453259879275435486L;
        /**
         * Last parsed or loaded value; getCellEditorValue returns this rather than the raw text.
         */
        Object value;
        public guiDoubleEditor()
        {
            super(new JTextField());
            ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }
        public boolean stopCellEditing()
        {
            // The raw text is read from DefaultCellEditor before being parsed.
            String s = (String)super.getCellEditorValue();
            // Empty text ends editing with a null value.
            if ("".equals(s))
            {
                value = null;
                return super.stopCellEditing();
            }
            try
            {
                // On a parse failure the border turns red and false is returned, so the editor
                // stays open until the text is fixed.
                value = Global.parseDouble(s);
            } catch (ParseException e)
            {
                ((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
                return false;
            }
            return super.stopCellEditing();
        }
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            JTextField c = (JTextField)getComponent();
            // The border is reset to black each time editing starts, clearing a red one left by an
            // earlier failed edit.
            this.value = value;
            c.setText(value != null
                    ? Global.format(((Double)value).doubleValue())
                    : "");
            c.setBorder(new LineBorder(Color.black));
            return c;
        }
        public Object getCellEditorValue()
        {
            return value;
        }
    }
    /**
     * Right-aligned Double renderer using the same Global.format as guiDoubleEditor, so shown and
     * edited text agree.
     */
    public static class guiDoubleRenderer extends DefaultTableCellRenderer
    {
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = -7565187547415165998L;
        public guiDoubleRenderer()
        {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
        public void setValue(Object value)
        {
            setText(
                    value == null
                    ? ""
                    : Global.format(((Double)value).doubleValue()));
        }
    }

    /**
     * Text editor for Integer cells using Integer.parseInt.
     */
    public static class guiIntegerEditor extends DefaultCellEditor
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = -6098131720716973144L;
        Object value;
        public guiIntegerEditor()
        {
            super(new JTextField());
            ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }
        public boolean stopCellEditing()
        {
            String s = (String)super.getCellEditorValue();
            if ("".equals(s))
            {
                value = null;
                return super.stopCellEditing();
            }
            try
            {
                // Text that is not a whole number or does not fit in an int is refused. Example:
                // "12a" and "3000000000" both fail, turning the border red and keeping the editor
                // open.
                value = Integer.parseInt(s);
            } catch (NumberFormatException e)
            {
                ((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
                return false;
            }
            return super.stopCellEditing();
        }
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            JTextField c = (JTextField)getComponent();
            this.value = value;
            c.setText(value != null
                    ? value.toString()
                    : "");
            c.setBorder(new LineBorder(Color.black));
            return c;
        }
        public Object getCellEditorValue()
        {
            return value;
        }
    }
    /**
     * Only right-aligns; the text comes from DefaultTableCellRenderer.
     */
    public static class guiIntegerRenderer extends DefaultTableCellRenderer
    {
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = -7080960511277329637L;
        public guiIntegerRenderer()
        {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }
    /**
     * Text editor for Boolean cells that accepts only the words true and false.
     */
    public static class guiBooleanEditor extends DefaultCellEditor
    {
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 8066416641801885602L;
        Object value;
        public guiBooleanEditor()
        {
            super(new JTextField());
            ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }
        public boolean stopCellEditing()
        {
            // Lower-casing makes the check case-insensitive, so "TRUE" gives true.
            String s = ((String)super.getCellEditorValue()).toLowerCase();
            if ("".equals(s))
            {
                value = null;
                return super.stopCellEditing();
            }
            // Any other word, such as "yes", turns the border red and keeps the editor open.
            if (!s.equals("true") && !s.equals("false")){
                ((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
                return false;
            }
            value = Boolean.parseBoolean(s);
            return super.stopCellEditing();
        }
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            JTextField c = (JTextField)getComponent();
            this.value = value;
            c.setText(value != null
                    ? value.toString()
                    : "");
            c.setBorder(new LineBorder(Color.black));
            return c;
        }
        public Object getCellEditorValue()
        {
            return value;
        }
    }
    /**
     * Only right-aligns; the text comes from DefaultTableCellRenderer.
     */
    public static class guiBooleanRenderer extends DefaultTableCellRenderer
    {
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = -2097252165073015140L;
        public guiBooleanRenderer()
        {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }
    /**
     * Renders a UnitDouble as the plain number returned by getValue for the configured unit,
     * formatted with Global.format.
     */
    public static class UnitDoubleAsDoubleRenderer extends DefaultTableCellRenderer
    {
        /**
         * The unit to display values in
         */
        private final Unit d_renderUnit;
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 1L;
        public UnitDoubleAsDoubleRenderer(Unit renderUnit)
        {
            d_renderUnit=renderUnit;
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
        public void setValue(Object value)
        {
            setText(
                    value == null
                    ? ""
                    : Global.format(((UnitDouble)value).getValue(d_renderUnit)));
        }
    }
    
    /**
     * Renderer whose text comes entirely from the given function, right-aligned.
     */
    public static class FormattedNumberRenderer<T> extends DefaultTableCellRenderer
    {
        /**
         * The formatter that converts a value to text
         */
        private final Function<T,String> d_toString;
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 1L;
        public FormattedNumberRenderer(Function<T,String> toString)
        {
            setHorizontalAlignment(SwingConstants.RIGHT);
            d_toString=toString;
        }
        @Override
        protected void setValue(Object value)
        {
            // Null cells are passed to the function as null, so the function decides how empty
            // cells look.
            setText(
                    d_toString.apply((T) value));
        }
    }
    /**
     * Text editor that shows values through one function and reads them back through a
     * FormattedParser.
     */
    public static class FormattedNumberEditor<T> extends DefaultCellEditor
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 1L;
        private final Function<T,String> d_toString;
        private final FormattedParser<T> d_fromString;
        private T d_value;
        public FormattedNumberEditor(Function<T,String> toString, FormattedParser<T> fromString)
        {
            super(new JTextField());
            d_toString=toString;
            d_fromString=fromString;
            ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }
        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            // The loaded value is kept so getCellEditorValue returns it unchanged if editing is
            // cancelled; null is passed to the formatter as-is.
            T ud = (T) value;
            d_value = ud;
            String text = d_toString.apply(ud);
            // DefaultCellEditor is given the formatted text, so the text field starts with it.
            JComponent c= (JComponent) super.getTableCellEditorComponent(table, text, isSelected, row, column);
            c.setBorder(new LineBorder(Color.black));
            c.setToolTipText(null);
            return c;
        }
        @Override
        public boolean stopCellEditing()
        {
            // Each attempt first clears a red border and tooltip left by the previous one.
            JComponent c = (JComponent)getComponent();
            c.setBorder(new LineBorder(Color.black));
            c.setToolTipText(null);
            String s = (String)super.getCellEditorValue();
            try
            {
                // Empty text is passed to the parser too, so the parser decides whether an empty
                // cell is allowed.
                T ud = d_fromString.apply(s);
                d_value=ud;
            } catch (Throwable t)
            {
                ((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
                c.setToolTipText(t.getLocalizedMessage());
                return false;
            }
            return super.stopCellEditing();
        }
        @Override
        public Object getCellEditorValue()
        {
            return d_value;
        }
    }
    /**
     * Right-aligned UnitDouble renderer; without a display unit Global.format gets the value
     * alone, otherwise the unit too.
     */
    public static class UnitDoubleRenderer extends DefaultTableCellRenderer
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 6533844388992502808L;

        /**
         * The unit to display
         */
        private final Unit d_displayUnit;
        public UnitDoubleRenderer()
        {
            this(null);
        }
        public UnitDoubleRenderer(Unit displayUnit)
        {
            setHorizontalAlignment(SwingConstants.RIGHT);
            d_displayUnit = displayUnit;
        }
        @Override
        protected void setValue(Object value)
        {
            String text = 
            (value == null) ? "" :
                (d_displayUnit != null) ?
                    Global.format((UnitDouble)value, d_displayUnit):
                    Global.format((UnitDouble)value);
            setText(text);
        }
    }
    
    /**
     * Text editor that parses with a FormattedParser, then checks the value against a null rule
     * and a predicate before accepting it.
     */
    public static class ValidatedEditor<T> extends DefaultCellEditor
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 5639580496675301286L;
        private T d_value;
        private Predicate<T> d_filter;
        private boolean d_nullAllowed;
        private final Function<T,String> d_format;
        private final FormattedParser<T> d_parse;
        /**
         * Accepts every value and allows empty cells.
         */
        public ValidatedEditor(Function<T,String> format, FormattedParser<T> parse)
        {
            this(format,parse,Filters.acceptAll(),true);
        }
        public ValidatedEditor(Function<T,String> format, FormattedParser<T> parse, Predicate<T> filter, boolean nullAllowed)
        {
            super(new JTextField());
            d_filter=filter;
            d_format=format;
            d_parse=parse;
            d_nullAllowed=nullAllowed;
        }
        public void setNullAllowed(boolean allowed)
        {
            d_nullAllowed=allowed;
        }
        public void setFilter(Predicate<T> filter)
        {
            d_filter=filter;
        }
        @Override
        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            T ud = (T)value;
            d_value=ud;
            // A null value shows as empty text without calling the formatter.
            String text = (ud==null)?"":d_format.apply(ud);
            JComponent c= (JComponent) super.getTableCellEditorComponent(table, text, isSelected, row, column);
            c.setBorder(new LineBorder(Color.black));
            c.setToolTipText(null);
            return c;
        }
        /**
         * Null fails only when nulls are disallowed; a non-null value fails when the filter
         * rejects it, with the filter's toString as the message.
         */
        public void validate(T val) throws ParseException
        {
            if (val==null && !d_nullAllowed)
            {
                throw new ParseException(Intl.intl("Empty values are not allowed."),0);
            }
            if (val!=null && !d_filter.test(val))
            {
                throw new ParseException(d_filter.toString(),0);
            }
        }
        @Override
        public boolean stopCellEditing()
        {
            JComponent c = (JComponent)getComponent();
            c.setBorder(new LineBorder(Color.black));
            c.setToolTipText(null);
            String s = (String)super.getCellEditorValue();
            try
            {
                T ud;
                // Empty text becomes null instead of going to the parser.
                if ("".equals(s))
                {
                    ud=null;
                }
                else
                {
                    ud=d_parse.apply(s);
                }
                // Example with an Integer parser, the filter i > 0 and nulls disallowed: "0"
                // parses but fails the filter, "" fails the null rule, and "x" fails in the
                // parser; each leaves a red border with the message as tooltip.
                validate(ud);
                d_value=ud;
            } catch (Throwable e)
            {
                ((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
                c.setToolTipText(e.getLocalizedMessage());
                return false;
            }
            return super.stopCellEditing();
        }
        @Override
        public Object getCellEditorValue()
        {
            return d_value;
        }
    }
    /**
     * ValidatedEditor with right-aligned text for numbers.
     */
    public static class ValidatedNumberEditor<T> extends ValidatedEditor<T>
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 1L;

        public ValidatedNumberEditor(Function<T, String> format, FormattedParser<T> parse, Predicate<T> filter, boolean nullAllowed)
        {
            super(format, parse, filter, nullAllowed);
            ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }

    }

    /**
     * Builds a number editor using the toString and parse methods of the boxed type; a type with
     * no matching branch, such as BigDecimal, throws IllegalArgumentException.
     */
    public static <T extends Number> ValidatedNumberEditor<T> newNumberEditor(Class<T> type, Predicate<T> filter, boolean nullAllowed)
    {
        Function<T,String> format;
        FormattedParser<T> parse;
        // Branches are tested in order with isAssignableFrom, so the first boxed class the
        // requested type can hold wins; passing Number.class selects the Integer branch.
        if (type.isAssignableFrom(Integer.class))
        {
            format=i->Integer.toString((Integer)i);
            parse=s->(T)Integer.valueOf(Integer.parseInt(s));
            
        }
        else if (type.isAssignableFrom(Byte.class))
        {
            format=i->Byte.toString((Byte)i);
            parse=s->(T)Byte.valueOf(Byte.parseByte(s));
            
        }
        else if (type.isAssignableFrom(Short.class))
        {
            format=i->Short.toString((Short)i);
            parse=s->(T)Short.valueOf(Short.parseShort(s));
            
        }
        else if (type.isAssignableFrom(Long.class))
        {
            format=i->Long.toString((Long)i);
            parse=s->(T)Long.valueOf(Long.parseLong(s));
            
        }
        else if (type.isAssignableFrom(Float.class))
        {
            format=i->Float.toString((Float)i);
            parse=s->(T)Float.valueOf(Float.parseFloat(s));
            
        }
        else if (type.isAssignableFrom(Double.class))
        {
            format=i->Double.toString((Double)i);
            parse=s->(T)Double.valueOf(Double.parseDouble(s));
            
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return new ValidatedNumberEditor<>(format, parse, filter, nullAllowed);
    }
    
    /**
     * Number editor for UnitDouble values tied to one unit, used to format and to parse.
     */
    public static class UnitDoubleEditor extends ValidatedNumberEditor<UnitDouble>
    {

        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 5639580496675301286L;
        private final Unit d_unit;
        public UnitDoubleEditor(Unit unit)
        {
            this(unit,Filters.acceptAll(),true);
        }
        public UnitDoubleEditor(Unit unit, Predicate<UnitDouble> filter, boolean nullAllowed)
        {
            // Values are converted to the unit before formatting, and the unit is passed to
            // Global.parseUnitDouble when reading text back.
            super(ud->Global.format(ud.convert(unit)),s->Global.parseUnitDouble(s,unit),filter, nullAllowed);
            d_unit=unit;
        }
        public Unit getDefaultUnit()
        {
            return d_unit;
        }
    }
    /**
     * Renderer that keeps DefaultTableCellRenderer's colors and borders but replaces the text with
     * the function's result.
     */
    public static class FormattedRenderer<T> extends DefaultTableCellRenderer
    {
        /**
         * The serialization UID
         */
        private static final long serialVersionUID = 1L;
        private final Function<T,String> d_toString;
        public FormattedRenderer(Function<T,String> toString)
        {
            d_toString=toString;
        }
        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The component is set up by the superclass first; setText then overwrites its text,
            // with null shown as empty.
            Component comp=super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setText((value==null)?"":d_toString.apply((T) value));
            return comp;
        }
    }
    
    /**
     * With allowModify, brings the table into view and selects the cell, where -1 selects every
     * row or column and other out-of-range indexes change nothing; with showWarn, shows msg in a
     * dialog over the containing window.
     */
    public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg)
    {
        if (allowModify)
        {
            // When the table sits in a tabbed pane, the returned pair's pane is switched to the
            // tab holding the table.
            Pair<JTabbedPane, Component> tabPane = guiUtil.findTab(this);
            if (tabPane != null) {
                tabPane.v1.setSelectedComponent(tabPane.v2);
            }
            requestFocus();
            if (getRowSelectionAllowed())
            {
                if (row == -1)
                {
                    setRowSelectionInterval(0, getRowCount()-1);
                }
                else if (row >= 0 && row < getRowCount())
                {
                    setRowSelectionInterval(row, row);
                }
            }
            if (getColumnSelectionAllowed())
            {
                if (col == -1)
                {
                    setColumnSelectionInterval(0, getColumnCount()-1);
                }
                else if (col >= 0 && col < getColumnCount())
                {
                    setColumnSelectionInterval(col, col);
                }
            }
        }
        if (showWarn)
        {
            Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
            guiDialog.showInvalidEntryMessage(parent, msg);
        }
    }
    /**
     * The mouse listener which listens for clicks on the table headers
     */
    class SortListener extends MouseAdapter
    {
        /**
         * The table whose header was clicked; the class also reaches the enclosing table directly
         * for validateData.
         */
        private final guiTable d_guiTable;
        public SortListener(guiTable table)
        {
            d_guiTable = table;
        }

        /**
         * Disabled tables ignore header clicks.
         */
        public void mouseClicked(MouseEvent e)
        {
            if (!d_guiTable.isEnabled())
            {
                return;
            }
            //make sure the table data is valid before sorting it
            if (!guiTable.this.validateData(true, true))
            {
                return;
            }
            // Data is validated first, committing any edit and pending add row; invalid data stops
            // the sort, after a warning.
            int sortColIndex = d_guiTable.getSortColumn();
            int viewCol = d_guiTable.getColumnModel().getColumnIndexAtX(e.getX());
            int modCol = d_guiTable.convertColumnIndexToModel(viewCol);
            if (d_guiTable.setSortColumn(modCol))
            {
                // A newly clicked column restarts the cycle from NONE, usually giving ASCENDING;
                // clicking the same column moves to its next allowed order.
                d_guiTable.setSortOrder(d_guiTable.getNextAllowedSortOption(modCol != sortColIndex));
                d_guiTable.repaint();
            }
        }
    }

    /**
     * Fires a property change named prop on every model event, with old and new values both null,
     * so it is not suppressed as an unchanged value.
     */
    public void addValueChangedListener(final String prop)
    {
        // The listener is attached to the current model only, so a later setModel does not carry
        // it over.
        getModel().addTableModelListener(e->
            {
                firePropertyChange(prop,null,null);
            }
        );
    }
    @Override
    public boolean isModified()
    {
        // True after any model event since the last setModified(false).
        return d_isModified;
    }
    @Override
    public void setModified(boolean modified)
    {
        d_isModified=modified;
    }
    
}

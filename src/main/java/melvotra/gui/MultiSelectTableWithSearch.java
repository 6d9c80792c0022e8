/*
 * Builds a filterable check-list editor: a search field, a two-column table and a bold label
 * counting the selected objects. The first column shows each object's state (0 unselected, 1
 * selected, 2 semi-selected), and the second shows the object through the format function. setObjs
 * stores the full object list. Each filter change and each setObjs call pushes the filtered
 * subset, plus the selection sets, into ObjTableModel, which keeps selected objects even while
 * they are filtered out. Clicks in the text column, edits in the state column and the header
 * checkbox all write into the model, and handleTableChanged then refreshes the count and the
 * header box. A one-permit semaphore keeps the header action and the header sync in
 * handleTableChanged from running inside each other.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import melvotra.Intl;
import melvotra.gui.table.guiTable;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

//should SearchField be parent of Table?
public class MultiSelectTableWithSearch<T>
{
    private final guiPanel d_component;
    private final SearchField<T> d_filter;
    private final guiTable d_table;
    private final BooleanRenderer d_enabledRend;
    private final guiLabel d_countLbl;
    /**
     * One permit, only ever taken with tryAcquire: the holder is either applying a bulk change
     * from the header box or syncing the header box, and the other side backs off instead of
     * waiting.
     */
    private final Semaphore d_lock;
    private final Function<T, String> d_format;
    /**
     * The full unfiltered list; setObjs replaces it and nothing here mutates it, and both the
     * search field's supplier and updateTable read it.
     */
    private List<T> d_availObjs;
    private final ObjTableModel<T> d_tableModel;

    public MultiSelectTableWithSearch(String desc, Function<T, String> format)
    {
        d_format = format;
        d_availObjs = Collections.emptyList();
        // The supplier re-reads d_availObjs on each call, so the field sees lists installed later
        // by setObjs.
        d_filter = new SearchField<>(() -> d_availObjs.stream(), obj -> d_format.apply(obj));
        // Any filter change rebuilds the rows from the current selection, so hidden objects stay
        // selected and reappear checked.
        d_filter.addObserver((fld, evt) -> updateTable(), false);
        d_lock = new Semaphore(1);

        // Placeholder text; the first handleTableChanged call replaces it with the count.
        d_countLbl = new guiLabel("test");
        d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));

        d_tableModel = new ObjTableModel<>();
        d_table = new guiTable(d_tableModel, 0);
        d_table.setRowSelectionAllowed(true);
        d_table.setColumnSelectionAllowed(false);
        d_table.setShowVerticalLines(false);

        d_enabledRend = new BooleanRenderer();

        TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
        // BooleanRenderer ignores this value; the header box's checked state lives in
        // d_enabledRend itself.
        enabledCol.setHeaderValue(Boolean.FALSE);
        enabledCol.setHeaderRenderer(d_enabledRend);
        enabledCol.setCellRenderer(new MultiStateRenderer());
        enabledCol.setCellEditor(new MultiStateCellEditor());

        TableColumn objCol = d_table.getColumnModel().getColumn(1);
        objCol.setHeaderValue(desc);

        // A left click in the text column toggles the row as if its checkbox had been clicked.
        MouseAdapter selColList = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (SwingUtilities.isLeftMouseButton(e))
                {
                    int col = d_table.columnAtPoint(e.getPoint());
                    if (col == 1)
                    {
                        int row = d_table.rowAtPoint(e.getPoint());
                        Integer val = (Integer) d_table.getValueAt(row, 0);
                        // 1 becomes 0, while 0, 2 or null become 1, so a semi-selected row (2)
                        // becomes fully selected. The value goes through the table to
                        // ObjTableModel.setValueAt, which fires a cell update.
                        val = val != null ? (val != 0 && val != 2 ? 0 : 1) : 1;
                        d_table.setValueAt(val, row, 0);
                    }
                }
            }
        };
        d_table.addMouseListener(selColList);
        objCol.setCellRenderer(new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, @SuppressWarnings("unchecked") Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The model returns the raw object for column 1, so the shown text comes from the
                // same format function the search field matches against.
                setText(d_format.apply((T) value));
                return this;
            }

        });

        // Runs when the header box toggles, through BooleanRenderer.doClick. It acts on the shown
        // rows only: checking adds every visible object to the selection and unchecking removes
        // them, while selections of rows hidden by the filter are left as they are.
        d_enabledRend.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Backs off while handleTableChanged holds the lock to set the header box.
                if (!d_lock.tryAcquire())
                    return;

                // Listeners are stripped so the row-update event from setSelObjs reaches neither
                // handleTableChanged nor the table partway through the bulk change.
                final IListenerStripper listeners = stripModelListeners(d_table);
                // A copy, since getSelObjs returns a read-only view.
                Set<T> allSel = new LinkedIdentityHashSet<>(getModel().getSelObjs());
                List<T> shownObjs = getModel().getAvailObjs();

                if (d_enabledRend.isSelected())
                    allSel.addAll(shownObjs);
                else
                    allSel.removeAll(shownObjs);
                // setSelObjs also drops the newly selected objects from the semi-selected set.
                getModel().setSelObjs(allSel);

                // The lock is released before handleTableChanged so that call can take it and sync
                // the header box. That single call then does the count, header and repaint work
                // for the whole bulk change.
                d_lock.release();
                listeners.restore();
                handleTableChanged();
            }
        });
        // Every model event, whether a cell edit, a row update or a data change, refreshes the
        // count label and the header box.
        d_table.getModel().addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                handleTableChanged();
            }
        });

        JScrollPane sp = new JScrollPane(d_table);
        sp.setPreferredSize(new Dimension(300, 150));

        d_component = new guiPanel();
        GridBagHelper gb = new GridBagHelper(d_component);
        gb.addFilledRow(d_filter);
        gb.addRow(sp, new double[] { 1.0, 1.0 });
        guiPanel gbpnl = new guiPanel();
        GridBagHelper gbcount = new GridBagHelper(gbpnl);
        gbcount.addRow(d_countLbl);
        gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, 0);
        // Run after the header renderer is installed, so the width fits the checkbox.
        enabledCol.sizeWidthToFit();
    }

    public JComponent getEditor()
    {
        return d_component;
    }

    private ObjTableModel<T> getModel()
    {
        return d_tableModel;
    }

    private void handleTableChanged()
    {
        // Counts every selected object, including those hidden by the filter. A count of 1 gives
        // "1 row selected", and 3 or 0 go through the "%d rows selected" format.
        int count = getModel().getEnabledCount();
        String text = (count == 1) ? Intl.intl("1 row selected") : String.format(Intl.intl("%d rows selected"), count);
        d_countLbl.setText(text);

        // The label always updates, but the header box is synced only when no bulk header change
        // is in progress.
        if (!d_lock.tryAcquire())
            return;

        // True only when at least one row is shown and every shown object is selected, so an empty
        // table leaves the box unchecked.
        boolean allEnabled = getModel().areAllEnabled();

        d_enabledRend.setSelected(allEnabled);
        // The box is drawn by the header renderer, so changing its state alone does not redraw the
        // header.
        d_table.getTableHeader().repaint();
        d_table.repaint();
        d_lock.release();
    }

    private IListenerStripper stripModelListeners(JTable table)
    {
        ObjTableModel<T> model = getModel();
        // Hands the model's add, get and remove listener methods to guiUtil.stripListeners; the
        // caller calls restore() on the result.
        return guiUtil.stripListeners(model::addTableModelListener, model::getTableModelListeners, model::removeTableModelListener);

    }

    public void setObjs(Collection<T> available, Collection<T> selected)
    {
        // The list is copied, so later changes to the caller's collection do not alter the rows;
        // the selection is rebuilt from selected.
        d_availObjs = new ArrayList<>(available);
        updateTable(new HashSet<T>(selected));
    }

    public void setObjs(Collection<T> available, Collection<T> selected, Collection<T> semiSelected)
    {
        d_availObjs = new ArrayList<>(available);
        // Semi-selected objects are installed after the selection and removed from it, so an
        // object passed in both ends up with state 2.
        updateTable(new HashSet<T>(selected), new HashSet<T>(semiSelected));
    }

    /**
     * Re-filters while keeping the current selection; the filter observer calls this.
     */
    private void updateTable()
    {
        Set<T> objs = getModel().getSelObjs();
        updateTable(objs);
    }

    private void updateTable(Set<T> objs)
    {
        // The rows are the filtered subset, but objs is stored whole, so selections outside the
        // filter survive.
        Collection<T> availObjs = theUtil.filter(d_availObjs, d_filter.getFilter());
        // ^-- TODO: have jtable filter objects on its own
        ObjTableModel<T> model = getModel();
        // A null objs is treated as an empty selection.
        model.setAvailObjs(new ArrayList<>(availObjs), (objs != null) ? objs : Collections.emptySet());
        handleTableChanged();
    }

    private void updateTable(Set<T> objs, Set<T> semiSelObjs)
    {
        // The order matters: the selection must be in place before setSemiSelObjs removes the
        // semi-selected objects from it.
        updateTable(objs);
        ObjTableModel<T> model = getModel();
        model.setSemiSelObjs(semiSelObjs);
        handleTableChanged();
    }

    public boolean isSelected(Object obj)
    {
        // Also true for objects currently hidden by the filter.
        return getModel().getSelObjs().contains(obj);
    }

    public boolean isDeselected(Object obj)
    {
        // True only when obj is neither selected nor semi-selected.
        return !getModel().getSelObjs().contains(obj) && !getModel().getSemiSelObjs().contains(obj);
    }

    /**
     * Holds the shown rows and two sets covering the full object list: selected and semi-selected.
     * setSelObjs, setSemiSelObjs and setValueAt each keep the two sets disjoint.
     */
    private static class ObjTableModel<T> extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        private List<T> d_availObjs;
        private Set<T> d_selObjs;
        private Set<T> d_semiSelObjs;

        public ObjTableModel()
        {
            this(Collections.<T> emptyList(), Collections.<T> emptySet(), Collections.<T> emptySet());
        }

        public ObjTableModel(List<T> availObjs, Collection<T> initSelObjs, Collection<T> initSemiSelObjs)
        {
            d_availObjs = availObjs;
            d_selObjs = new LinkedIdentityHashSet<>(initSelObjs);
            d_semiSelObjs = new LinkedIdentityHashSet<>(initSemiSelObjs);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Integer for column 0 lets the state renderer and editor receive 0, 1 or 2.
            switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
                return Object.class;
            default:
                return super.getColumnClass(columnIndex);
            }
        }

        public void setAvailObjs(List<T> objs, Collection<T> selObjs)
        {
            // Copies selObjs unless it is the model's own set instance. A full data-changed event
            // follows because the row count may change.
            d_availObjs = objs;
            if (selObjs != d_selObjs)
                d_selObjs = new LinkedIdentityHashSet<>(selObjs);
            fireTableDataChanged();
        }

        public void setSelObjs(Collection<T> selObjs)
        {
            d_selObjs = new LinkedIdentityHashSet<>(selObjs);
            d_semiSelObjs.removeAll(d_selObjs);
            // Marks every shown row as updated, since any of them may have changed state; nothing
            // fires when no rows are shown.
            if (!d_availObjs.isEmpty()) // FIXME: Changes should only affect observable selObjs
                fireTableRowsUpdated(0, d_availObjs.size() - 1);
        }

        public void setSemiSelObjs(Collection<T> semiSelObjs)
        {
            d_semiSelObjs = new LinkedIdentityHashSet<>(semiSelObjs);
            d_selObjs.removeAll(d_semiSelObjs);
            if (!d_availObjs.isEmpty())
                fireTableRowsUpdated(0, d_availObjs.size() - 1);
        }

        public List<T> getAvailObjs()
        {
            // Read-only views; callers copy them before changing anything.
            return Collections.unmodifiableList(d_availObjs);
        }

        public Set<T> getSelObjs()
        {
            return Collections.unmodifiableSet(d_selObjs);
        }

        public Set<T> getSemiSelObjs()
        {
            return Collections.unmodifiableSet(d_semiSelObjs);
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return column == 0;
        }

        @Override
        public int getRowCount()
        {
            return d_availObjs.size();
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object obj = d_availObjs.get(rowIndex);
            switch (columnIndex) {
            case 0:
                // Semi-selected takes precedence, so an object in both sets would show 2.
                return d_semiSelObjs.contains(obj) ? 2 : (d_selObjs.contains(d_availObjs.get(rowIndex))) ? 1 : 0;
            case 1:
                return d_availObjs.get(rowIndex);
            }
            return null;
        }

        public Boolean getBoolVal(Object aValue)
        {
            // Maps a written value to select or deselect: a Boolean as it is, Integer 1 to true,
            // other Integers such as 0 or 2 to false, and anything else, null included, to true.
            if (aValue instanceof Boolean)
                return (Boolean) aValue;
            if (aValue instanceof Integer)
                return aValue.equals(1);
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            switch (columnIndex) {
            case 0:
                Boolean bval = getBoolVal(aValue);
                // Selecting also clears the semi state; the else branch clears both, so writing 2
                // deselects rather than marking the row semi-selected.
                if (bval != null && bval) { // TODO: Change to support state
                                                        // (column 0 should receive IPostable, that allows state)
                    d_semiSelObjs.remove(d_availObjs.get(rowIndex));
                    d_selObjs.add(d_availObjs.get(rowIndex));
                }
                else {
                    d_selObjs.remove(d_availObjs.get(rowIndex));
                    d_semiSelObjs.remove(d_availObjs.get(rowIndex));
                }
                // The outer model listener receives this event and updates the count.
                fireTableCellUpdated(rowIndex, columnIndex);
                break;
            default:
                assert false;
            }
        }

        public boolean areAllEnabled()
        {
            return !d_availObjs.isEmpty() && d_selObjs.containsAll(d_availObjs);
        }

        public int getEnabledCount()
        {
            // The size of the whole selection, not only the shown rows.
            return d_selObjs.size();
        }
    }

    /**
     * A boolean renderer based on a checkbox. This may not work correctly with
     * all LAFs
     */
    private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener
    {
        private static final long serialVersionUID = 1L;

        public BooleanRenderer()
        {
            setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Each render re-registers this box as a header mouse listener; removing it first
            // leaves at most one registration from this path, however often the header repaints.
            if (table != null) {
                boolean enabled = table.isEnabled();
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    header.removeMouseListener(this);
                    header.addMouseListener(this);
                }
                setEnabled(enabled);
            }
            return this;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (e.getSource() instanceof JTableHeader) {
                JTableHeader header = (JTableHeader) e.getSource();
                int col = header.columnAtPoint(e.getPoint());
                // A header click counts only if it lands on the column this box renders.
                if (col < 0 || header.getColumnModel().getColumn(col).getHeaderRenderer() != this)
                    return;
            }
            // doClick toggles the box and fires its action listeners, which runs the bulk select.
            doClick(0);
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }
    }

    private static class MultiStateRenderer extends guiMultiStateCheckBox implements TableCellRenderer, MouseListener
    {
        private final static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        public MultiStateRenderer()
        {
            super();
            setHorizontalAlignment(JLabel.CENTER);
            setBorderPainted(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // A non-Integer value leaves whatever state the shared component last showed.
            if (value instanceof Integer)
                setState(((Integer) value).intValue());

            if (table != null) {
                boolean enabled = table.isEnabled();
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    header.removeMouseListener(this);
                    header.addMouseListener(this);
                }
                setEnabled(enabled);
            }

            // Follows the table's selection colours so the state cell matches the rest of the row.
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            }
            else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // The focus-highlight border marks the focused cell; other cells get a 1-pixel empty
            // border, so the content does not shift.
            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else {
                setBorder(noFocusBorder);
            }
            return this;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            doClick(0);
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }
    }

    private static class MultiStateCellEditor extends DefaultCellEditor implements TableCellEditor
    {
        private final guiMultiStateCheckBox d_checkBox;

        MultiStateCellEditor()
        {
            super(new guiMultiStateCheckBox());
            d_checkBox = ((guiMultiStateCheckBox) getComponent());
            d_checkBox.setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            // Reads the state back from the table rather than from value; ObjTableModel.getValueAt
            // returns an Integer for column 0.
            d_checkBox.setState(((Integer) table.getValueAt(row, column)).intValue());
            return d_checkBox;
        }

        @Override
        public Object getCellEditorValue()
        {
            // Whatever state the box ends in goes to ObjTableModel.setValueAt, where only 1
            // selects.
            return d_checkBox.getState();
        }
    }
}

/*
 * Shows a report's warnings in a read-only, sortable table, with a severity icon, a message, and
 * buttons that save the report to a file or copy it to the clipboard. The constructor copies the
 * report's warnings into a local list, builds one String-typed column per info type, and fills the
 * table model from that list with loadValues. Table rows map back to that list through
 * convertRowIndexToModel. Selection, removal and refresh work on the local list and the report
 * together. Before the report is written or copied, prepareForReport sorts the report to match the
 * table's current sort column and order.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import melvotra.Intl;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.FileFilters;
import melvotra.util.IWarning;
import melvotra.util.WarningReport;

/**
 * A dialog that shows the warnings of a WarningReport in a table.
 * 
 * To use: implement a WarningReport and wire to this to data items.
 */
public class WarningDlg<T extends IWarning> extends guiDialog {
    private static final long serialVersionUID = 637059642877479329L;

    /**
     * Chooses the icon beside the message: ERROR and WARNING use the look-and-feel option-pane
     * icons, and INFO shows no icon.
     */
    public static enum Severity { ERROR, WARNING, INFO };

    public static <T extends IWarning> WarningDlg create(Component parent,
            String title, String message, WarningReport<T> report)
    {
        // The owner is the window that contains parent when that window is a JDialog or JFrame;
        // otherwise the application's active frame is used.
        Window win = (Window) Utils.findParentWindow(parent);
        if (win instanceof JDialog)
            return new WarningDlg<T>((JDialog)win, title, message, report);
        else if (win instanceof JFrame)
            return new WarningDlg<T>((JFrame)win, title, message, report);
        else
            return new WarningDlg<T>(Application.getApp().getActiveFrame(),
                                     title, message, report);
    }

    private final WarningReport<T> d_report;
    /**
     * Model row i of the table shows element i of this list, so loadValues must run after any
     * change to it.
     */
    private final List<T> d_warnings;
    private final guiTableEditor d_editor;
    private final guiTable d_table;
    private final JButton d_saveReportToFileButton;
    private final JButton d_copyReportToClipBoardButton;
    private final MultiLineLabel d_messageLab;
    private final guiPanel d_actionPnl;
    
    public WarningDlg(Window owner,
                      String title, String message, WarningReport<T> report)
    {
        // Defaults dlgOptions to 1 and the severity to WARNING.
        this(owner, title, message, report, 1, Severity.WARNING);
    }
    
    public WarningDlg(Window owner,
                      String title, String message, WarningReport<T> report,
                      int dlgOptions, Severity severity)
    {
        super(owner, title, dlgOptions);
        d_report = report;
        // The table reads from this copy rather than from the report, so model row indices are
        // always resolved against this list.
        d_warnings = new ArrayList<T>(d_report.getWarnings());
        
        // There is one column per info type, and every column is declared as String even though
        // getObjectAt returns Comparable values.
        Class[] columnTypes = new Class[d_report.getInfoTypes().length];
        Arrays.fill(columnTypes, String.class);
        
        d_table = guiTableUtil.fixedColumnTable(
                                        d_report.getInfoDescriptions(),
                                        columnTypes, guiTable.CAN_SORT_ALL);
        // The table starts unsorted, so rows appear in the report's order until the user clicks a
        // header.
        d_table.setSortOrder(guiTable.NONE); // initial sort order
        // Columns keep the widths set by autoSizeColumns below instead of being shrunk to fit the
        // view.
        d_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        // add an editor
        d_editor = new guiTableEditor(d_table, guiTableEditor.NONE);
        
        // Selection works by whole rows, which getSelectedWarnings relies on through
        // getSelectedRows.
        d_table.setCellSelectionEnabled(false);
        d_table.setRowSelectionAllowed(true);
        CellRenderer cellRend = new CellRenderer();
        // The editor refuses every edit, so a double-click reaches MouseMessageListener instead of
        // starting a cell edit.
        CellEditor cellEd = new CellEditor();
        for (int i = 0; i < d_report.getInfoTypes().length; i++) {
            d_table.getColumnModel().getColumn(i).setCellRenderer(cellRend);
            d_table.getColumnModel().getColumn(i).setCellEditor(cellEd);
        }
        
        d_table.addMouseListener(new MouseMessageListener());

        d_saveReportToFileButton = new JButton(Intl.intl("Save to File..."));
        d_saveReportToFileButton.setToolTipText(
           Intl.intl("Save the list of errors to a file."));
        d_saveReportToFileButton.addActionListener(new SaveToFileAction());

        d_copyReportToClipBoardButton = new JButton(
                Intl.intl("Copy to Clipboard"));
        d_copyReportToClipBoardButton.setToolTipText(
           Intl.intl("Copy the list of errors to the clipboard."));
        d_copyReportToClipBoardButton.addActionListener(
                                        new CopyToClipboardAction());
        
        guiPanel mainPanel = getDialogPane();
        mainPanel.setLayout(new GridBagLayout());
        
        // Add the user's message and table of warnings
        Icon warningIcon = null;
        // For INFO the icon stays null, so the JLabel is empty but still takes its grid cell.
        switch (severity) {
        case ERROR:
            warningIcon = UIManager.getIcon("OptionPane.errorIcon");
            break;
        case WARNING:
            warningIcon = UIManager.getIcon("OptionPane.warningIcon");
            break;
        case INFO:
        default:
            // no icon
        }
        JLabel iconComp = new JLabel(warningIcon);
        d_messageLab = new MultiLineLabel(message);
        // The row counter places the icon and message on the first grid row, the table on the next
        // row across two columns, and the buttons below it.
        int row = 0;
        GridBagUtil.add(mainPanel, iconComp,
                        0, row, 1, 1, 0, 0,
                        12, 6,
                        GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.CENTER);
        GridBagUtil.add(mainPanel, d_messageLab,
                        1, row, 1, 1, 0, 0,
                        12, 0,
                        GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.CENTER);
        GridBagUtil.add(mainPanel, d_editor,
                        0, ++row, 2, 1, 0, 0,
                        12, 0,
                        GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);
        
        d_actionPnl = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        d_actionPnl.add(d_saveReportToFileButton);
        d_actionPnl.add(d_copyReportToClipBoardButton);
        
        GridBagUtil.add(mainPanel, d_actionPnl,
                        0, ++row, 2, 1, 0, 0,
                        0, 0,
                        GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.CENTER);
        
        loadValues();
        // This runs after loadValues so the rows already hold the warnings when the columns are
        // sized.
        d_table.autoSizeColumns(true);
        
        setResizable(true);
        setMinimumSizeEnabled(true);
        setPreferredSize(new Dimension(500, 300));
    }

    public guiTable getTable() {
        return d_table;
    }

    public void setMessage(String msg) {
        d_messageLab.setText(msg);
    }
    
    /** Return a panel to add custom GUI. By default it has a centered
     * FlowLayout.
     */
    public guiPanel getActionPanel() {
        // Holds the Save and Copy buttons, and callers may add further components beside them.
        return d_actionPnl;
    }

    /** Return the list of currently selected warnings (if any). Returns a
     * new list to enable modification. */
    public List<T> getSelectedWarnings() {
        // Selected view rows are converted to model rows, which index d_warnings. For example, if
        // sorting shows model row 3 first, selecting view row 0 returns d_warnings.get(3). An
        // empty selection yields an empty list.
        List<T> warnings = new ArrayList<T>();
        int[] selRows = d_table.getSelectedRows();
        for (int row : selRows) {
            int wix = d_table.convertRowIndexToModel(row);
            warnings.add(d_warnings.get(wix));
        }
        return warnings;
    }

    /** Cause any warnings that match a predicate to be removed from
     * the list of warnings. */
    public void removeIf(Predicate<? super T> filter) {
        // The report is changed and the table reloaded only when something matched in the local
        // list.
        if (d_warnings.removeIf(filter)) {
            // The report's list is copied before streaming so that removeWarning does not modify
            // the list being iterated.
            new ArrayList<T>(d_report.getWarnings()).stream().filter(filter).forEach(d_report::removeWarning);
            loadValues();
        }
    }

    /** Ensure the table redraws itself completely. */
    public void refresh() {
        EventQueue.invokeLater(() -> {
            // ensure that the data contained in a table is guaranteed to be on
            // the same thread as the event dispatching thread
            d_warnings.clear();
            // The local list is replaced wholesale by the report's current warnings, which picks
            // up warnings added to or removed from the report elsewhere.
            d_warnings.addAll(d_report.getWarnings());
            loadValues();
            repaint();
        });
    }

    /** Listener that displays a dialog containing a (possibly long) warning
     * message upon double-click.
     */
    private class MouseMessageListener extends MouseAdapter {
        @Override public void mouseClicked(MouseEvent e) {
            // Only double-clicks (click count 2 or more) open the detail dialog, so single clicks
            // keep normal selection.
            if (e.getClickCount() >= 2) {
                int row = d_table.rowAtPoint(e.getPoint());
                int col = d_table.columnAtPoint(e.getPoint());
                // rowAtPoint and columnAtPoint return -1 for points outside any cell, so clicks on
                // empty table area are ignored here.
                if ((row < 0) || (col < 0) ||
                        (row >= d_report.getWarnings().size()) ||
                        (col >= d_report.getInfoTypes().length))
                {
                    return;
                }
                
                // The clicked view row is converted to a model row first, because after sorting
                // the two differ.
                T warning = d_warnings.get(d_table.convertRowIndexToModel(row));
                String message = getMessageForWarning(warning);
                
                JOptionPane.showMessageDialog(WarningDlg.this,
                                              message, Intl.intl("Warning"),
                                              JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /** Returns a message that contains a summary of a particular warning. */
    private String getMessageForWarning(T warning) {
        // Builds one "description:  value" line per info type, in column order. For example, two
        // info types give a two-line message.
        String message = "";
        int[] infoTypes = d_report.getInfoTypes();
        String[] infoDescs = d_report.getInfoDescriptions();
        for (int i = 0; i < infoTypes.length; i++) {
            Object info = warning.getWarningInfo(infoTypes[i]);
            message += infoDescs[i] + ":  " + info.toString() + "\n";
        }
        return message;
    }

    private static class CellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = -7382160984570024612L;
        
        @Override public Component getTableCellRendererComponent(
                                            JTable table, Object value,
                                            boolean isSelected, boolean hasFocus,
                                            int row, int column)
        {
            // The "<html>" prefix makes the label render the value as HTML.
            Component c = super.getTableCellRendererComponent(
                                table, "<html>"+value,
                                isSelected, hasFocus, row, column);
            
            if (c instanceof JComponent) {
                // The tooltip carries the raw text without the prefix, so a full value can be read
                // when its column is narrow.
                if (value != null) {
                    ((JComponent)c).setToolTipText(""+value);
                } // if null, do nothing
            }
            return c;
        }
    }

    /** A class that implements a TableCellEditor that doesn't do anything.
     * This allows double-click to display the whole warning message.
     */
    private static class CellEditor implements TableCellEditor {
        @Override public Component getTableCellEditorComponent(
                                        JTable table, Object value,
                                        boolean isSelected,
                                        int row, int column)
        {
            // No component is ever requested, because isCellEditable always returns false.
            return null; // no editor component
        }

        @Override public Object getCellEditorValue() {
            return null;
        }

        @Override public boolean isCellEditable(EventObject anEvent) {
            return false;
        }

        @Override public boolean shouldSelectCell(EventObject anEvent) {
            // Returning true keeps the normal selection behaviour when a cell is clicked.
            return true;
        }

        @Override public boolean stopCellEditing() {
            return true;
        }

        @Override public void cancelCellEditing() {}

        @Override public void addCellEditorListener(CellEditorListener l) {}

        @Override public void removeCellEditorListener(CellEditorListener l) {}

    }

    /** Reload the table model from the current list of warnings. */
    private void loadValues() {
        // set the model data
        // create the rows based on the set of warnings
        int[] infoTypes = d_report.getInfoTypes();
        DefaultTableModel model = (DefaultTableModel)d_table.getModel();
        // setNumRows grows or truncates the model to the size of d_warnings, then every cell is
        // overwritten. For example, 5 warnings and 3 info types give 15 setValueAt calls.
        model.setNumRows(d_warnings.size());
        for (int row = 0; row < d_warnings.size(); row++) {
            for (int col = 0; col < infoTypes.length; col++) {
                model.setValueAt(getObjectAt(row ,col), row ,col);
            }
        }
    }

    /** Returns the info of the given column for the warning at the given row. */
    public Comparable getObjectAt(int row, int col) {
        // row is a model index into d_warnings, and col selects an info type by its position, the
        // same position as its column.
        T warning = d_warnings.get(row);
        return warning.getWarningInfo(d_report.getInfoTypes()[col]);
    }
    
    private class SaveToFileAction extends AbstractAction {
        private static final long serialVersionUID = -2956291905715241840L;
        SaveToFileAction() { }
        
        @Override public void actionPerformed(ActionEvent e) {
            // Suggests the file name warning_log.txt and offers a text-file filter.
            guiJFXFileChooser chooser = new guiJFXFileChooser(
                                    "warning_log.txt", // suggest filename 
                                    null,
                                    null,
                                    false, false, true,
                                    FileFilters.EXT_FILTER_TEXT);
            File f = chooser.showSaveDialog();
            // A null file means the user cancelled, and nothing is written.
            if (f == null) {
                return; // canceled
            }
            // Sorting first makes the file list the warnings in the order the table shows.
            prepareForReport();
            try {
                d_report.writeReport(f.getAbsolutePath());
            } catch (IOException e1) {
                // A write failure is reported in a message box, and the dialog stays open.
                showMessageBox(e1.getMessage());
            }
        }
    }
    
    private class CopyToClipboardAction extends AbstractAction {
        private static final long serialVersionUID = 8458139665739430064L;
        CopyToClipboardAction() { }
        
        @Override public void actionPerformed(ActionEvent e) {
            // Sorting first makes the copied text follow the table's current order.
            prepareForReport();
            String report = d_report.prepareReport();
            
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The report is placed as plain text on the system clipboard; the null owner means no
            // callback when another program replaces the contents.
            cb.setContents(new StringSelection(report), null);
        }
    }
    
    /** Topmost table header column sorted on determines the report sort order. */
    private void prepareForReport() {
        // Columns and info types share positions, so the sort column indexes the info types
        // directly. For example, a table sorted descending on column 1 leads to
        // sortWarnings(infoTypes[1], SORT_DESCENDING).
        int sortCol = d_table.getSortColumn();
        int sortType = d_report.getInfoTypes()[sortCol];
        // sync report to table sort
        int sortOrd = d_table.getSortOrder();
        int sortOrdReport;
        switch (sortOrd) {
        case guiTable.NONE:
            sortOrdReport = WarningReport.SORT_NONE; break;
        case guiTable.ASCENDING:
            sortOrdReport = WarningReport.SORT_ASCENDING; break;
        case guiTable.DESCENDING:
            sortOrdReport = WarningReport.SORT_DESCENDING; break;
        default:
            // An unknown order trips the assertion when assertions are enabled; otherwise it falls
            // back to SORT_NONE.
            assert(false);
            sortOrdReport = WarningReport.SORT_NONE;
        }
        d_report.sortWarnings(sortType, sortOrdReport);
    }
}

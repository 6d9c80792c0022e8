package melvotra.gui.table;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import melvotra.util.Pair;

public class guiTableUtil {


	public static <TRow> Pair<guiTable,ObjectTableModel<TRow>> objectTable(final Supplier<TRow> initializer, List<TableColProp<TRow>> colProps, int options) {
		// Integer.MAX_VALUE sets no practical row limit.
		return objectTable(initializer,colProps,Integer.MAX_VALUE,options);
	}
	public static <TRow> Pair<guiTable,ObjectTableModel<TRow>> objectTable(final Supplier<TRow> initializer, List<TableColProp<TRow>> colProps, int maxRows, int options) {
		ObjectTableModel<TRow> model = new ObjectTableModel<>(initializer, colProps, (options | 8) > 0, maxRows);
		guiTable table = new guiTable(model, options);
		TableColumnModel colModel = table.getColumnModel();
		// Assumes the table built a column for each colProps entry, in the same order.
		for (int i=0; i<colProps.size(); i++) {
			TableColumn column=colModel.getColumn(i);
			column.setHeaderValue(colProps.get(i).header);
			column.setCellEditor(colProps.get(i).editor);
			column.setCellRenderer(colProps.get(i).renderer);
		}
		table.setTableHeader(new ToolTipTableHeader(colModel,
				colProps.stream().map(prop -> prop.tooltip).toArray(String[]::new)));
		return new Pair<>(table,model);
	}

	/**
	 * Convenience method for creating and configuring a table without changing the number of columns in a row.
	 * @param columnHeaders the headers for the columns of the table
	 * @param columnClasses the class of data stored in each column
	 * @return the table created
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, @SuppressWarnings("rawtypes") Class[] columnClasses) {
		// By default the table starts with 0 rows, has no practical row limit, and shows row
		// headers with an add row.
		return  fixedColumnTable(columnHeaders,columnClasses,0,Integer.MAX_VALUE,guiTable.SHOW_ROW_HEADERS | guiTable.CAN_ADD_ROW);
	}

	/**
	 * Convenience method for creating and configuring empty table without changing the number of columns in a row.
	 * @param columnHeaders the headers for the columns
	 * @param columnClasses the class of data stored in each column
	 * @param table the table to configure
	 * @return the table passed in
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, @SuppressWarnings("rawtypes") Class[] columnClasses,
			guiTable table) {
		return  fixedColumnTable(columnHeaders,columnClasses,0,Integer.MAX_VALUE,
				guiTable.SHOW_ROW_HEADERS | guiTable.CAN_ADD_ROW, table);
	}
	
	/**
	 * Convenience method for creating and configuring a table without changing the number of columns in a row. 
	 * @param columnHeaders the headers for the columns of the table
	 * @param columnClasses the class of data stored in each column
	 * @param tableOptions the options for the table
	 * @return the table created
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, @SuppressWarnings("rawtypes") Class[] columnClasses, 
			int tableOptions)
	{
		return  fixedColumnTable(columnHeaders,columnClasses,0,Integer.MAX_VALUE,tableOptions);
	}
	
	/**
	 * Convenience method for creating and configuring a table without changing the number of columns in a row. 
	 * @param columnHeaders the headers for the columns of the table
	 * @param columnClasses the class of data stored in each column
	 * @param rows the initial number of rows in the table
	 * @param maxRows the maximum number of rows that can be added to the table
	 * @param tableOptions the options for the table
	 * @return the table created
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, @SuppressWarnings("rawtypes") Class[] columnClasses, 
			int rows, int maxRows, int tableOptions)
	{
		// Headers and classes are paired by index, so they must have equal lengths. Otherwise an
		// IllegalArgumentException is thrown before any model is built.
		if (columnHeaders.length != columnClasses.length)
			throw new IllegalArgumentException("Must have same number of column headers as column classes.");

		guiDefaultTableModel model = new guiDefaultTableModel(rows, columnHeaders.length, (tableOptions | 8) > 0, maxRows, false,
				columnHeaders.length);
		guiTable table = new guiTable(model, tableOptions);
		TableColumnModel tcm = table.getColumnModel();
		for (int i=0; i<columnHeaders.length; i++)
		{
			tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
			model.setColumnClass(i, columnClasses[i]);
		}
		return table;
	}

	/**
	 * Convenience method for creating and configuring empty table without changing the number of columns in a row.
	 * 
	 * @param columnHeaders the headers for the columns
	 * @param columnClasses the class of data stored in each column
	 * @param rows the initial number of rows in the table
	 * @param maxRows the maximum number of rows that can be added to the table
	 * @param tableOptions the options for the table
	 * @param table the table to configure
	 * @return the table passed in
	 */
	public static guiTable fixedColumnTable(String[] columnHeaders, @SuppressWarnings("rawtypes") Class[] columnClasses, 
			int rows, int maxRows, int tableOptions,
			guiTable table)
	{
		if (columnHeaders.length != columnClasses.length)
			throw new IllegalArgumentException("Must have same number of column headers as column classes.");

		guiDefaultTableModel model = new guiDefaultTableModel(rows, columnHeaders.length, (tableOptions | 8) > 0, maxRows, false,
				columnHeaders.length);
		// The passed table gets a new model. Headers are then set on whatever column model it
		// holds after the swap.
		table.setModel(model);
		TableColumnModel tcm = table.getColumnModel();
		for (int i=0; i<columnHeaders.length; i++)
		{
			tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
			model.setColumnClass(i, columnClasses[i]);
		}
		return table;
	}

	/**
	 * Get an entry from the table model and convert it to a double.
	 * @param model the table model
	 * @param row the row to try cast
	 * @param col the column to try cast
	 * @return the double value of the model entry.
	 * @throws NullPointerException if the entry is <code>null</code>.
	 * @throws ClassCastException if the class of the data does not support a cast to <code>Double.class</code>.
	 */
	public static double getDouble(TableModel model, int row, int col) {
		return (Double) model.getValueAt(row, col);
	}
	
	public static int rowWithNullEntry(TableModel model) {
		// Scans row by row and returns the first row containing any null cell. Returns -1 if there
		// is none, including for an empty model.
		for (int row=0; row < model.getRowCount(); row++)
			for (int col=0; col < model.getColumnCount(); col++)
				if (model.getValueAt(row, col) == null) return row;
		return -1;
	}
	
	public static boolean containsNull(TableModel model) {
		// Same scan as rowWithNullEntry. It is true exactly when that method would return
		// something other than -1.
		for (int row=0; row < model.getRowCount(); row++)
			for (int col=0; col < model.getColumnCount(); col++)
				if (model.getValueAt(row, col) == null) return true;
		return false;
	}
	
	public static void setColumnData(DefaultTableModel model, int columnIndex, double[] data)
	{
		if (model != null && data != null)
		{
			// The row count is set to data.length: trailing rows are dropped or null-filled rows
			// are added. An empty array removes every row. A null model or null data changes
			// nothing.
			model.setRowCount(data.length);
			for (int i=0; i< data.length; i++)
				model.setValueAt(data[i], i, columnIndex);			
		}
	}
}

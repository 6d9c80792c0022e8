package melvotra.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * DefaultTableModel with per column classes which grows when a value is set beyond its last row or column, if
 * rows or columns are resizable, up to the maximum number of rows or columns.
 */
public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel
{
	private static final long serialVersionUID = -5284103950412797386L;

	private final boolean d_rowsResizable;
	private final int d_maxRows;
	private final boolean d_colsResizable;
	private final int d_maxCols;
	private final Map<Integer, Class<?>> d_colClasses = new HashMap<Integer, Class<?>>();

	public guiDefaultTableModel()
	{
		this(0, 0, true, Integer.MAX_VALUE, true, Integer.MAX_VALUE);
	}

	public guiDefaultTableModel(int rows, int cols, boolean rowsResizable, int maxRows, boolean colsResizable, int maxCols)
	{
		super(rows, cols);
		d_rowsResizable = rowsResizable;
		d_maxRows = maxRows;
		d_colsResizable = colsResizable;
		d_maxCols = maxCols;
	}

	public void setColumnClass(int col, Class<?> columnClass)
	{
		d_colClasses.put(col, columnClass);
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		return d_colClasses.getOrDefault(col, Object.class);
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		if (row >= getRowCount() && d_rowsResizable && row < d_maxRows)
			setRowCount(row + 1);
		if (col >= getColumnCount() && d_colsResizable && col < d_maxCols)
			setColumnCount(col + 1);
		super.setValueAt(value, row, col);
	}

	@Override
	public int getMaxRows()
	{
		return d_rowsResizable ? d_maxRows : getRowCount();
	}
}

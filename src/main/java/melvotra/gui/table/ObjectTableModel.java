package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

/** Table model with one object per row, its columns read and written through {@link TableColProp}s. */
public class ObjectTableModel<R> extends AbstractTableModel implements ResizableTableModel, IRowMoveable
{
	private static final long serialVersionUID = -8931416213893733001L;

	private final Supplier<R> d_initializer;
	private final List<TableColProp<R>> d_cols;
	private final boolean d_resizable;
	private final int d_maxRows;
	private final List<R> d_rows = new ArrayList<R>();

	public ObjectTableModel(Supplier<R> initializer, List<TableColProp<R>> colProps, boolean resizable, int maxRows)
	{
		d_initializer = initializer;
		d_cols = colProps;
		d_resizable = resizable;
		d_maxRows = maxRows;
	}

	public List<R> getRows()
	{
		return Collections.unmodifiableList(d_rows);
	}

	public void setRows(Collection<? extends R> rows)
	{
		d_rows.clear();
		d_rows.addAll(rows);
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return d_rows.size();
	}

	@Override
	public int getColumnCount()
	{
		return d_cols.size();
	}

	@Override
	public String getColumnName(int col)
	{
		return d_cols.get(col).header;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		return d_cols.get(col).columnClass;
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		return d_cols.get(col).setter != null;
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		return d_cols.get(col).getter.apply(d_rows.get(row));
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		d_cols.get(col).setter.accept(d_rows.get(row), value);
		fireTableCellUpdated(row, col);
	}

	/** Inserts a new row object, initialized then given the non-null values of rowData. */
	@Override
	public void insertRow(int row, Object[] rowData)
	{
		R obj = d_initializer.get();
		for (int col = 0; col < d_cols.size() && col < rowData.length; col++)
			if (rowData[col] != null && d_cols.get(col).setter != null)
				d_cols.get(col).setter.accept(obj, rowData[col]);
		d_rows.add(row, obj);
		fireTableRowsInserted(row, row);
	}

	@Override
	public void removeRow(int row)
	{
		d_rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	@Override
	public int getMaxRows()
	{
		return d_resizable ? d_maxRows : d_rows.size();
	}

	@Override
	public void moveRows(int[] rows, int direction, int lastRow)
	{
		for (int i = 0; i <= lastRow; i++)
		{
			int r = rows[direction < 0 ? i : lastRow - i];
			Collections.swap(d_rows, r, r + direction);
		}
		fireTableRowsUpdated(Math.min(rows[0], rows[0] + direction), Math.max(rows[lastRow], rows[lastRow] + direction));
	}
}

package melvotra.gui.table;

import javax.swing.table.TableModel;

/** A table model rows can be added to and removed from, up to {@link #getMaxRows()} rows. */
public interface ResizableTableModel extends TableModel
{
	void insertRow(int row, Object[] rowData);

	void removeRow(int row);

	int getMaxRows();
}

package melvotra.gui.table;

import javax.swing.JTable;

/** Pastes values into the cells of one column of a table. */
public interface guiTableClipboard
{
	/**
	 * Pastes an object into a table at a given row & column.
	 *
	 * @param table table where pasting takes place
	 * @param obj object to paste into the cell
	 * @param viewRow view row where the object is pasted (not converted to model)
	 * @param viewCol view column where the object is pasted (not converted to model)
	 * @return true if the paste was completed
	 */
	boolean pasteObject(JTable table, Object obj, int viewRow, int viewCol);
}

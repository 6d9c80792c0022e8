package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JTable;

/** Pastes only values equal to one of a fixed set (pasting that value). */
public class LimitedTableClipboard extends DefaultTableClipboard
{
	private Collection<Object> d_values;

	public LimitedTableClipboard(Collection<?> values)
	{
		setValues(values);
	}

	public void setValues(Collection<?> values)
	{
		d_values = new ArrayList<Object>(values);
	}

	@Override
	public boolean pasteObject(JTable table, Object data, int pasteRow, int pasteCol)
	{
		for (Object existing : d_values)
			if (existing.equals(data))
				return super.pasteObject(table, existing, pasteRow, pasteCol);
		return false;
	}
}

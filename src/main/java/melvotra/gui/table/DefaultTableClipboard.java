package melvotra.gui.table;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.CellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * Pastes a value as it is if it is of the column's class, else as text through the cell's editor, else converted
 * to the column's class (text, numbers, unit doubles). Serves guiTable and leanGuiTable alike.
 */
public class DefaultTableClipboard implements guiTableClipboard, leanGuiTable.ILeanGuiTableClipBoard
{
	@Override
	public boolean pasteObject(leanGuiTable table, Object data, int pasteRow, int pasteCol)
	{
		return pasteObject((JTable) table, data, pasteRow, pasteCol);
	}

	@Override
	public boolean pasteObject(JTable table, Object data, int pasteRow, int pasteCol)
	{
		try
		{
			if (data != null)
			{
				data = formatData(table, data, pasteRow, pasteCol);
				if (data == null)
					return false;
				data = checkData(table, data, pasteRow, pasteCol);
			}
			table.setValueAt(data, pasteRow, pasteCol);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private Object formatData(JTable table, Object data, int row, int column)
	{
		Class<?> columnClass = table.getColumnClass(column);
		if (columnClass.isInstance(data))
			return data;
		TableCellEditor editor = table.getCellEditor(row, column);
		if (editor != null)
		{
			Component c = table.prepareEditor(editor, row, column);
			if (c instanceof JTextComponent)
			{
				((JTextComponent) c).setText(data.toString());
				if (editor.stopCellEditing())
					return editor.getCellEditorValue();
				editor.cancelCellEditing();
			}
		}
		if (columnClass.isAssignableFrom(String.class))
			return data.toString();
		if (Number.class.isAssignableFrom(columnClass))
		{
			try
			{
				return data instanceof Number ? castNumberToDesiredNumberType(columnClass, (Number) data)
					: getStringAsNumber(columnClass, data.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		if (columnClass.isAssignableFrom(UnitDouble.class))
		{
			try
			{
				return Global.parseUnitDouble(data.toString(), null);
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		return null;
	}

	private Object checkData(JTable table, Object data, int pasteRow, int pasteCol)
	{
		if (data instanceof UnitDouble)
		{
			CellEditor editor = table.getCellEditor(pasteRow, pasteCol);
			if (editor instanceof guiTable.UnitDoubleEditor)
			{
				Unit unit = ((guiTable.UnitDoubleEditor) editor).getDefaultUnit();
				return ((UnitDouble) data).reinterpret(unit);
			}
		}
		return data;
	}

	private Object getStringAsNumber(Class<?> numberType, String string) throws NumberFormatException
	{
		if (numberType.isAssignableFrom(Double.class))
		{
			try
			{
				return Global.parseDouble(string);
			}
			catch (ParseException e)
			{
				return Double.valueOf(string);
			}
		}
		return castNumberToDesiredNumberType(numberType, numberType.isAssignableFrom(Float.class)
			? (Number) Double.valueOf(string) : (Number) Long.valueOf(string));
	}

	public Object castNumberToDesiredNumberType(Class<?> desiredNumberType, Number number)
	{
		if (desiredNumberType.isAssignableFrom(Double.class))
			return number.doubleValue();
		if (desiredNumberType.isAssignableFrom(Float.class))
			return number.floatValue();
		if (desiredNumberType.isAssignableFrom(Integer.class))
			return number.intValue();
		if (desiredNumberType.isAssignableFrom(Long.class))
			return number.longValue();
		if (desiredNumberType.isAssignableFrom(Short.class))
			return number.shortValue();
		if (desiredNumberType.isAssignableFrom(Byte.class))
			return number.byteValue();
		return null;
	}
}

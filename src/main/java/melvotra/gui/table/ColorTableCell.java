package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import melvotra.gui.ColorIcon;
import melvotra.gui.colorscheme.ColorButton;

/** Renders a Color cell as a swatch and edits it with a {@link ColorButton} (colour chooser). */
public class ColorTableCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
	private static final long serialVersionUID = 6807063406733932025L;

	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();
	private final ColorButton d_button = new ColorButton(ColorIcon.OPT_BORDER);

	public ColorTableCell()
	{
		d_button.addObserver((o, arg) -> fireEditingStopped());
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		d_renderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		d_renderer.setIcon(value instanceof Color ? new ColorIcon((Color) value, 24, 10, ColorIcon.OPT_BORDER) : null);
		return d_renderer;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		d_button.setColor(value instanceof Color ? (Color) value : null);
		return d_button;
	}

	@Override
	public Object getCellEditorValue()
	{
		return d_button.getColor();
	}
}

package melvotra.gui.table;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** Cell choosing its value among a fixed set of options. */
public class ComboBoxTableCell<T> extends DefaultCellEditor implements TableCellRenderer
{
	private static final long serialVersionUID = -5722637094806617711L;

	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();

	public ComboBoxTableCell(Collection<T> options)
	{
		super(new JComboBox<Object>(options.toArray()));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		return d_renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}

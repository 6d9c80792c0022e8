package melvotra.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A column of an {@link ObjectTableModel}: header, tool tip, value class, how to read the value from a row object
 * and how to set it (null: read only), and optionally the cell editor and renderer (null: the table's default).
 */
public class TableColProp<TRow>
{
	public final String header;
	public final String tooltip;
	public final Class<?> columnClass;
	public final Function<TRow, ?> getter;
	public final BiConsumer<TRow, Object> setter;
	public final TableCellEditor editor;
	public final TableCellRenderer renderer;

	public TableColProp(String header, String tooltip, Class<?> columnClass, Function<TRow, ?> getter,
			BiConsumer<TRow, Object> setter)
	{
		this(header, tooltip, columnClass, getter, setter, null, null);
	}

	public TableColProp(String header, String tooltip, Class<?> columnClass, Function<TRow, ?> getter,
			BiConsumer<TRow, Object> setter, TableCellEditor editor, TableCellRenderer renderer)
	{
		this.header = header;
		this.tooltip = tooltip;
		this.columnClass = columnClass;
		this.getter = getter;
		this.setter = setter;
		this.editor = editor;
		this.renderer = renderer;
	}
}

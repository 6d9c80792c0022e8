package melvotra.gui.table;

import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/** Column header renderer showing an icon (relative to this class) after the header text. */
public class CustomHeader extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = -2245013712412386718L;

	private final String d_iconPath;
	private Icon d_icon;

	public CustomHeader(String iconPath)
	{
		d_iconPath = iconPath;
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	private Icon getHeaderIcon()
	{
		if (d_icon == null)
		{
			URL url = CustomHeader.class.getResource(d_iconPath);
			// without the image, the look and feel's sort arrow
			d_icon = url != null ? new ImageIcon(url)
				: UIManager.getIcon(d_iconPath.contains("Down") ? "Table.descendingSortIcon" : "Table.ascendingSortIcon");
		}
		return d_icon;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		JTableHeader header = table != null ? table.getTableHeader() : null;
		if (header != null)
		{
			setFont(header.getFont());
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setEnabled(header.isEnabled());
		}
		setText(value == null ? "" : value.toString());
		setIcon(getHeaderIcon());
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}

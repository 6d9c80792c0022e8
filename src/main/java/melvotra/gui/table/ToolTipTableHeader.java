package melvotra.gui.table;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** Table header showing a tool tip per (model) column. */
public class ToolTipTableHeader extends JTableHeader
{
	private static final long serialVersionUID = 3547006734640364466L;

	private final String[] d_toolTips;

	public ToolTipTableHeader(TableColumnModel model, String[] toolTips)
	{
		super(model);
		d_toolTips = toolTips;
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		int col = columnAtPoint(e.getPoint());
		if (col < 0)
			return null;
		int modelCol = getColumnModel().getColumn(col).getModelIndex();
		return modelCol < d_toolTips.length ? d_toolTips[modelCol] : null;
	}
}

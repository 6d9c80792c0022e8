/*
 * Lays a guiTable out in a scroll pane with an optional column of command buttons beside it,
 * choosing the buttons from an option bit mask. The constructor stores the table and then builds
 * everything once in initialize. Each button wraps a command object fetched from the table, so the
 * buttons act on that table and the panel keeps no table state of its own. Buttons are stacked in
 * grid column 1 in a fixed order, with extra spacing before the first button of each group that
 * follows another group.
 */
package melvotra.gui.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import melvotra.gui.CmdButton;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

public class guiTableEditor extends guiPanel
{

	private static final long serialVersionUID = 3116205787528558000L;

	/**
	 * Option flags are single bits combined with the | operator; NONE adds no buttons and leaves
	 * only the scrolled table.
	 */
	public static final int NONE = 0;
	public static final int REMOVE_ROW = 1 << 1;
	public static final int INSERT_ROW = 1 << 2;
	public static final int MOVE_ROW_UP_DOWN = 1 << 3;
	public static final int CUT_COPY_PASTE = 1 << 4;
	public static final int SORT_BOX = 1 << 5;
	public static final int REMOVE_ALL = 1 << 6;

	/**
	 * ALL leaves out REMOVE_ALL; only ALL2 adds the remove-all button as well.
	 */
	public static final int ALL = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE | SORT_BOX;
	public static final int ALL_NO_SORT = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE;
	public static final int ALL2 = ALL | REMOVE_ALL;

	private final guiTable d_table;
	/**
	 * Each button field stays null unless its option bit was given.
	 */
	private CmdButton d_removeRow;
	private CmdButton d_removeAll;
	private CmdButton d_insertRow;
	private CmdButton d_rowUp;
	private CmdButton d_rowDown;
	private guiCheckBox d_sortBox;

	public guiTableEditor(guiTable table, int options)
	{
		super();
		d_table = table;
		initialize(options);
	}

	private void initialize(int options)
	{
		setLayout(new GridBagLayout());

		// The scroll pane sits in column 0 over ten grid rows with weights of 1.0. With every
		// option set, the buttons use nine rows (1+1+1+2+3+1), so they all stay beside the table.
		JScrollPane sPane = new JScrollPane(d_table);
		GridBagUtil.add(this, sPane,  0,0, 1,10, 0,0,0,0, GridBagConstraints.BOTH, 1.0,1.0, GridBagConstraints.NORTHWEST);
		sPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

		boolean insert = (options & INSERT_ROW) != 0;
		boolean remove = (options & REMOVE_ROW) != 0;
		boolean removeAll = (options & REMOVE_ALL) != 0;
		boolean sort = (options & SORT_BOX) != 0;
		boolean upDown = (options & MOVE_ROW_UP_DOWN) != 0;
		boolean cutCopyPaste = (options & CUT_COPY_PASTE) != 0;

		// nextRow is the grid row for the next button. separationSpace is the extra spacing added
		// to the first button of a group that follows an earlier group.
		int nextRow = 0, separationSpace = 0;
		if (insert)
		{
			d_insertRow = new CmdButton(d_table.getInsertRowCommand());
			GridBagUtil.add(this, d_insertRow, 1,nextRow++,1,1,
					0,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
		}
		if (remove)
		{
			d_removeRow = new CmdButton(d_table.getRemoveRowCommand());
			GridBagUtil.add(this, d_removeRow, 1,nextRow++,1,1,
					5,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
		}
		if (removeAll)
		{
			d_removeAll = new CmdButton(d_table.getRemoveAllCommand());
			GridBagUtil.add(this, d_removeAll, 1,nextRow++,1,1,
					5,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
		}
		// Only insert or remove sets the gap. A lone remove-all button leaves it at 0, so the
		// move-up button then gets 5 rather than 11.
		if (insert || remove) separationSpace = 6;

		if (upDown)
		{
			d_rowUp = new CmdButton(d_table.getMoveRowUpCommand());
			d_rowDown = new CmdButton(d_table.getMoveRowDownCommand());
			GridBagUtil.add(this, d_rowUp, 1, nextRow++,1,1,
					5 + separationSpace,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
			GridBagUtil.add(this, d_rowDown, 1, nextRow++,1,1,
					5,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
			separationSpace = 6;
		}
		// With only CUT_COPY_PASTE set, copy gets 5 and paste and cut get 0; after an earlier
		// group they get 11, 6 and 6.
		if (cutCopyPaste)
		{
			GridBagUtil.add(this, new CmdButton(d_table.getCopyCommand()), 1, nextRow++,1,1,
					5 + separationSpace,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
			GridBagUtil.add(this, new CmdButton(d_table.getPasteCommand()), 1, nextRow++,1,1,
					separationSpace,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
			GridBagUtil.add(this, new CmdButton(d_table.getCutCommand()), 1, nextRow++,1,1,
					separationSpace,11,0,0, GridBagConstraints.HORIZONTAL,0,0,
					GridBagConstraints.NORTH);
			separationSpace = 6;
		}
		if (sort)
		{
			d_sortBox = new guiCheckBox(d_table.getEnableSortCommand());
			GridBagUtil.add(this, d_sortBox, 1,nextRow++,1,1,
					5 + separationSpace,11,0,0,
					GridBagConstraints.HORIZONTAL,0,0, GridBagConstraints.NORTH);
		}
	}

	public guiTable getTable() {return d_table;}
}

/*
 * The same option-driven editor as guiTableEditor, here for a leanGuiTable and laid out with
 * MigLayout. The scroll pane fills the left column, and the chosen command buttons stack down a
 * right column, each bound to a command taken from the table.
 */
package melvotra.gui.table;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.CmdButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

public class leanGuiTableEditor extends guiPanel
{

	static final long serialVersionUID = 1L;
	public static final int NONE = 0;
	public static final int REMOVE_ROW = 1 << 1;
	public static final int INSERT_ROW = 1 << 2;
	public static final int MOVE_ROW_UP_DOWN = 1 << 3;
	public static final int CUT_COPY_PASTE = 1 << 4;
	public static final int SORT_BOX = 1 << 5;
	public static final int REMOVE_ALL = 1 << 6;

	public static final int ALL = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE | SORT_BOX;
	public static final int ALL_NO_SORT = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE;
	public static final int ALL2 = ALL | REMOVE_ALL;

	private final leanGuiTable d_table;
	private CmdButton d_removeRow;
	private CmdButton d_removeAll;
	private CmdButton d_insertRow;
	private CmdButton d_rowUp;
	private CmdButton d_rowDown;
	private guiCheckBox d_sortBox;

	public leanGuiTableEditor(leanGuiTable table, int options)
	{
		super();
		d_table = table;
		initialize(options);
	}

	private void initialize(int options)
	{
		boolean insert = (options & INSERT_ROW) != 0;
		boolean remove = (options & REMOVE_ROW) != 0;
		boolean removeAll = (options & REMOVE_ALL) != 0;
		boolean sort = (options & SORT_BOX) != 0;
		boolean upDown = (options & MOVE_ROW_UP_DOWN) != 0;
		boolean cutCopyPaste = (options & CUT_COPY_PASTE) != 0;
		
		// A second column, 12 pixels from the table, is created only if at least one option bit is
		// set; otherwise the table has the panel to itself.
		String colConstraints = (insert || remove || removeAll || sort || upDown || cutCopyPaste) ? "[grow]12[]" : "[grow]";
		// Eight fixed rows hold up to eight buttons (1+1+1+2+3). The ninth row grows, so the
		// buttons stay packed at the top.
		setLayout(new MigLayout(	"inset 0, gap 6, fill", colConstraints, "[][][][][][][][][grow]"));

		JScrollPane sPane = new JScrollPane(d_table);
		// Spanning one column and nine rows puts the table beside every button. Each later "wrap"
		// sends the next button to the following row of the right column.
		add(sPane, "span 1 9, grow");
		sPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

		// extraGap marks that an earlier group exists, so the next group starts with an 11-pixel
		// top gap instead of 6. For example, insert followed by move-up gives the up button gaptop
		// 11.
		boolean extraGap = false;
		if (insert)
		{
			d_insertRow = new CmdButton(d_table.getInsertRowCommand());
			add(d_insertRow, "grow, wrap");
		}
		if (remove)
		{
			d_removeRow = new CmdButton(d_table.getRemoveRowCommand());
			add(d_removeRow, "grow, wrap");
		}
		if (removeAll)
		{
			d_removeAll = new CmdButton(d_table.getRemoveAllCommand());
			add(d_removeAll, "grow, wrap");
		}
		if (insert || remove) extraGap = true;

		if (upDown)
		{
			d_rowUp = new CmdButton(d_table.getMoveRowUpCommand());
			d_rowDown = new CmdButton(d_table.getMoveRowDownCommand());
			add(d_rowUp, extraGap ? "gaptop 11, grow, wrap" : "gaptop 6, grow, wrap");
			add(d_rowDown, "grow, wrap");
			extraGap = true;
		}
		if (cutCopyPaste)
		{
			add(new CmdButton(d_table.getCopyCommand()), extraGap ? "gaptop 11, grow, wrap" : "gaptop 6, grow, wrap");
			add(new CmdButton(d_table.getPasteCommand()), extraGap ? "gaptop 6, grow, wrap" : "grow, wrap");
			add(new CmdButton(d_table.getCutCommand()), extraGap ? "gaptop 6, grow, wrap" : "grow, wrap");
		}
	}

	public leanGuiTable getTable() {return d_table;}
}

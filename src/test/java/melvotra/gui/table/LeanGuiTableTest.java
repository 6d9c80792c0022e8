package melvotra.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class LeanGuiTableTest {

	private static List<Object> column(leanGuiTable t, int col) {
		List<Object> vals = new ArrayList<Object>();
		for (int r = 0; r < t.getRowCount(); r++)
			vals.add(t.getValueAt(r, col));
		return vals;
	}

	private static leanGuiTable table(int options, Object[]... rows) {
		guiDefaultTableModel model = new guiDefaultTableModel(0, 2, true, Integer.MAX_VALUE, false, 2);
		model.setColumnClass(0, String.class);
		model.setColumnClass(1, Double.class);
		for (Object[] row : rows)
			model.addRow(row);
		return new leanGuiTable(model, options);
	}

	@Test
	public void sortsRowsAndRemovesSortedRows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			leanGuiTable t = table(leanGuiTable.CAN_SORT_ALL, new Object[] { "b", 2.0 }, new Object[] { "c", 1.0 },
					new Object[] { "a", 3.0 });
			t.setAutoCreateRowSorter(true);
			t.getRowSorter().toggleSortOrder(1);
			assertEquals(Arrays.asList("c", "b", "a"), column(t, 0));
			t.setRowSelectionInterval(0, 0);
			t.removeSelectedRows();
			assertEquals(Arrays.asList("b", "a"), column(t, 0));
			assertEquals(2, t.getModel().getRowCount());
		});
	}

	@Test
	public void addRowMoveAndPaste() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			leanGuiTable t = table(leanGuiTable.CAN_ADD_ROW, new Object[] { "a", 1.0 }, new Object[] { "b", 2.0 });
			t.setValueAt("c", 2, 0);
			assertTrue(t.validateData(false, true));
			assertEquals(Arrays.asList("a", "b", "c", null), column(t, 0));

			t.setRowSelectionInterval(0, 0);
			t.getMoveRowDownCommand().execute();
			assertEquals(Arrays.asList("b", "a", "c", null), column(t, 0));

			t.setRowSelectionInterval(0, 0);
			t.setColumnSelectionInterval(0, 1);
			assertTrue(t.copy());
			t.setRowSelectionInterval(2, 2);
			t.setColumnSelectionInterval(0, 0);
			new leanGuiTable.PasteAction().paste(t);
			assertEquals(Arrays.asList("b", "a", "b", null), column(t, 0));
			assertEquals(2.0, t.getValueAt(2, 1));

			t.setClipboard(1, new DefaultTableClipboard());
			t.setRowSelectionInterval(1, 1);
			t.setColumnSelectionInterval(1, 1);
			assertTrue(t.getClipboard(1).pasteObject(t, "7", 1, 1));
			assertEquals(7.0, t.getValueAt(1, 1));
		});
	}
}

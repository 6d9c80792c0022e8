package melvotra.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.util.Pair;

public class GuiTableTest {

	static class Item {
		String name = "new";
		Integer count;
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static List<Object> column(javax.swing.JTable t, int col) {
		List<Object> vals = new ArrayList<Object>();
		for (int r = 0; r < t.getRowCount(); r++)
			vals.add(t.getValueAt(r, col));
		return vals;
	}

	private static guiTable table(int options, Object[]... rows) {
		guiTable t = guiTableUtil.fixedColumnTable(new String[] { "Name", "Count" },
				new Class[] { String.class, Integer.class }, options);
		guiDefaultTableModel model = (guiDefaultTableModel) t.getModel();
		for (Object[] row : rows)
			model.addRow(row);
		return t;
	}

	@Test
	public void sortsByColumnAndKeepsModelRows() throws Exception {
		onEdt(() -> {
			guiTable t = table(guiTable.CAN_SORT_ALL, new Object[] { "b", 2 }, new Object[] { "c", null },
					new Object[] { "a", 3 });
			assertEquals(guiTable.ASCENDING, t.getSortOrder());
			assertEquals(Arrays.asList("a", "b", "c"), column(t, 0));
			MouseEvent click = new MouseEvent(t.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 100, 5, 1, false);
			t.getTableHeader().dispatchEvent(click);
			assertEquals(Arrays.asList(2, 3, null), column(t, 1));
			t.getTableHeader().dispatchEvent(click);
			assertEquals(Arrays.asList(3, 2, null), column(t, 1));
			assertSame(guiTable.HEADER_DOWN, t.getColumnModel().getColumn(1).getHeaderRenderer());
			assertEquals(2, t.convertRowIndexToModel(0));
			t.setValueAt(9, 2, 1);
			assertEquals(Arrays.asList(9, 3, 2), column(t, 1));
			t.setSortOrder(guiTable.NONE);
			assertEquals(Arrays.asList("b", "c", "a"), column(t, 0));
		});
	}

	@Test
	public void addRowInsertMoveAndRemoveRows() throws Exception {
		onEdt(() -> {
			guiTable t = table(guiTable.CAN_ADD_ROW, new Object[] { "a", 1 });
			assertEquals(2, t.getRowCount());
			assertTrue(t.isAddRow(1));
			t.setValueAt("b", 1, 0);
			assertTrue(t.validateData(false, true));
			assertEquals(Arrays.asList("a", "b", null), column(t, 0));

			t.setRowSelectionInterval(0, 0);
			t.getInsertRowCommand().execute();
			assertEquals(Arrays.asList(null, "a", "b", null), column(t, 0));

			t.setRowSelectionInterval(1, 1);
			t.getMoveRowDownCommand().execute();
			assertEquals(Arrays.asList(null, "b", "a", null), column(t, 0));
			assertEquals(2, t.getSelectedRow());

			t.setRowSelectionInterval(0, 1);
			t.removeSelectedRows();
			assertEquals(Arrays.asList("a", null), column(t, 0));
			t.setNullValuesAllowed(false);
			assertTrue(t.validateData(false, false));
			t.setValueAt(null, 0, 1);
			assertFalse(t.validateData(false, false));
		});
	}

	@Test
	public void addRowAndTextEditorsCommitWhatTheUserEntered() throws Exception {
		onEdt(() -> {
			guiTable t = table(guiTable.CAN_ADD_ROW, new Object[] { "a", 1 });
			t.setValueAt("b", 1, 0);
			t.setValueAt("", 1, 1);
			assertTrue(t.validateData(false, true));
			assertEquals(Arrays.asList("a", "b", null), column(t, 0));

			t.setDefaultEditor(Integer.class, new guiTable.guiIntegerEditor());
			t.editCellAt(0, 1);
			((JTextField) t.getEditorComponent()).setText("42");
			assertTrue(t.getCellEditor().stopCellEditing());
			assertEquals(42, t.getValueAt(0, 1));
			guiTable.guiBooleanEditor bool = new guiTable.guiBooleanEditor();
			((JTextField) bool.getTableCellEditorComponent(t, null, false, 0, 0)).setText("True");
			assertTrue(bool.stopCellEditing());
			assertEquals(Boolean.TRUE, bool.getCellEditorValue());
		});
	}

	@Test
	public void copyAndPasteThroughClipboards() throws Exception {
		onEdt(() -> {
			guiTable t = table(guiTable.CAN_ADD_ROW, new Object[] { "a", 1 }, new Object[] { "b", 2 },
					new Object[] { "c", 3 });
			t.setRowSelectionInterval(0, 1);
			t.setColumnSelectionInterval(0, 1);
			assertTrue(t.copy());
			t.setRowSelectionInterval(2, 2);
			t.setColumnSelectionInterval(0, 0);
			new guiTable.PasteAction().paste(t);
			assertEquals(Arrays.asList("a", "b", "a", "b"), column(t, 0));
			assertEquals(Arrays.asList(1, 2, 1, 2), column(t, 1));
			t.validateData(false, true);
			assertEquals(5, t.getRowCount());

			DefaultTableClipboard cb = new DefaultTableClipboard();
			assertTrue(cb.pasteObject(t, " 42", 0, 1));
			assertEquals(42, t.getValueAt(0, 1));
			assertFalse(cb.pasteObject(t, "x", 0, 1));

			t.setColumnOptions(0, "a", "z");
			assertTrue(t.getClipboard(0) instanceof LimitedTableClipboard);
			assertTrue(t.getClipboard(0).pasteObject(t, "z", 1, 0));
			assertFalse(t.getClipboard(0).pasteObject(t, "q", 1, 0));
			assertEquals("z", t.getValueAt(1, 0));
		});
	}

	@Test
	public void objectTableEditsRowObjects() throws Exception {
		onEdt(() -> {
			List<TableColProp<Item>> cols = Arrays.asList(
					new TableColProp<Item>("Name", "the name", String.class, i -> i.name, (i, v) -> i.name = (String) v),
					new TableColProp<Item>("Count", "how many", Integer.class, i -> i.count, (i, v) -> i.count = (Integer) v));
			Pair<guiTable, ObjectTableModel<Item>> p = guiTableUtil.objectTable(Item::new, cols,
					guiTable.CAN_ADD_ROW);
			guiTable t = p.v1;
			t.setValueAt(5, 0, 1);
			t.validateData(false, true);
			t.setValueAt(7, 1, 1);
			t.validateData(false, true);
			assertEquals(2, p.v2.getRows().size());
			Item first = p.v2.getRows().get(0);
			assertEquals("new", first.name);
			assertEquals(5, first.count);

			t.setRowSelectionInterval(0, 0);
			t.moveRows(1);
			assertSame(first, p.v2.getRows().get(1));
			t.setValueAt("x", 1, 0);
			assertEquals("x", first.name);

			assertEquals("Count", t.getColumnModel().getColumn(1).getHeaderValue());
			t.setSize(200, 100);
			t.getTableHeader().setSize(200, 20);
			t.doLayout();
			MouseEvent e = new MouseEvent(t.getTableHeader(), MouseEvent.MOUSE_MOVED, 0, 0, 150, 5, 0, false);
			assertEquals("how many", t.getTableHeader().getToolTipText(e));
		});
	}

	@Test
	public void tableEditorButtonsRunTheTableCommands() throws Exception {
		onEdt(() -> {
			guiTable t = table(guiTable.CAN_ADD_ROW, new Object[] { "a", 1 }, new Object[] { "b", 2 });
			guiTableEditor ed = new guiTableEditor(t, guiTableEditor.ALL2);
			List<JButton> buttons = new ArrayList<JButton>();
			collect(ed, buttons);
			t.setRowSelectionInterval(1, 1);
			button(buttons, "Remove Row").doClick();
			assertEquals(Arrays.asList("a", null), column(t, 0));
			button(buttons, "Remove All").doClick();
			assertEquals(1, t.getRowCount());
			assertNull(t.getValueAt(0, 0));
		});
	}

	private static void collect(java.awt.Container c, List<JButton> buttons) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JButton)
				buttons.add((JButton) child);
			if (child instanceof java.awt.Container)
				collect((java.awt.Container) child, buttons);
		}
	}

	private static JButton button(List<JButton> buttons, String text) {
		return buttons.stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}
}

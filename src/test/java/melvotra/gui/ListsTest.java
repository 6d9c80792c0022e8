package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.util.IWarning;
import melvotra.util.WarningReport;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ListsTest {

   @SuppressWarnings("unchecked")
   @Test
   public void multiSelectTableFiltersByText() throws Exception {
      MultiSelectTableWithSearch<String> sel = new MultiSelectTableWithSearch<>("Walls", s -> s);
      SwingUtilities.invokeAndWait(() -> {
         sel.setObjs(List.of("North Wall", "South Wall", "Roof"), Set.of("Roof"));
         JTable table = GuiTestUtil.find((java.awt.Container) sel.getEditor(), JTable.class, t -> true);
         assertEquals(3, table.getRowCount());
         GuiTestUtil.find((java.awt.Container) sel.getEditor(), SearchField.class, f -> true).setText("wall");
         assertEquals(2, table.getRowCount());
         assertTrue(sel.isSelected("Roof"));
      });
   }

   @Test
   public void multiSelectTableSelectsAllOnlyFromCheckboxHeader() throws Exception {
      MultiSelectTableWithSearch<String> sel = new MultiSelectTableWithSearch<>("Walls", s -> s);
      SwingUtilities.invokeAndWait(() -> {
         sel.setObjs(List.of("North Wall", "Roof"), Set.of());
         JTable table = GuiTestUtil.find((java.awt.Container) sel.getEditor(), JTable.class, t -> true);
         JTableHeader header = table.getTableHeader();
         // rendering the header hooks the select-all checkbox to its clicks
         table.getColumnModel().getColumn(0).getHeaderRenderer().getTableCellRendererComponent(table, null, false, false, -1, 0);
         for (int col : new int[] {1, 0}) {
            Rectangle r = header.getHeaderRect(col);
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
            assertEquals(col == 0, sel.isSelected("Roof") && sel.isSelected("North Wall"));
         }
      });
   }

   record Warn(String obj, String msg) implements IWarning {
      @Override
      public Comparable getWarningInfo(int type) {
         return type == 0 ? obj : msg;
      }
   }

   @Test
   public void warningDlgListsAndCopiesWarnings() throws Exception {
      WarningReport<Warn> report = new WarningReport<>(Warn.class, new int[] {0, 1},
            new String[] {"Object", "Problem"}, WarningReport.SORT_ASCENDING);
      report.addWarning(new Warn("Wall 2", "Too thin"));
      report.addWarning(new Warn("Door 1", "Outside wall"));
      report.addWarning(new Warn("Roof 3", "Open edge"));
      WarningDlg<Warn> dlg = new WarningDlg<>(null, "Warnings", "Check these:", report);
      dlg.removeIf(w -> w.obj().equals("Roof 3"));
      GuiTestUtil.onOpen(dlg, () -> {
         GuiTestUtil.button(dlg.getContentPane(), "Copy to Clipboard").doClick();
         GuiTestUtil.button(dlg.getContentPane(), "OK").doClick();
      });
      dlg.doModal();
      assertEquals(2, dlg.getTable().getRowCount());
      String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
      assertTrue(text.indexOf("Wall 2") >= 0 && text.indexOf("Wall 2") < text.indexOf("Door 1"), text);
      assertTrue(text.contains("Too thin"));
      assertFalse(text.contains("Roof 3"), text);
   }
}

package melvotra.gui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.gui.GuiTestUtil;
import melvotra.gui.table.guiTable;
import melvotra.util.Pair;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CustomKeyAcceleratorDlgTest {

   @Test
   public void changesBinding() throws Exception {
      Map<String, KeyStroke> keys = new HashMap<>(Map.of("open", KeyStroke.getKeyStroke("ctrl O"),
            "save", KeyStroke.getKeyStroke("ctrl S")));
      Map<String, KeyStroke> saved = new HashMap<>();
      CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(null, new CustomKeyAcceleratorDlg.ICustomKeyUIHelper() {
         public KeyStroke getKeyStrokeForID(String id) { return keys.get(id); }
         public KeyStroke getDefaultKeyStrokeForID(String id) { return keys.get(id); }
         public String getActionNameForID(String id) { return id; }
         public String getTooltipForID(String id) { return id; }
         public void saveToActionMap(Map<String, KeyStroke> mapping) { saved.putAll(mapping); }
         public Collection<Pair<String, Collection<String>>> getTabStrings() {
            return List.of(new Pair<>("File", List.of("open", "save")));
         }
      });
      dlg.loadData();
      GuiTestUtil.onOpen("Keyboard Shortcut", d -> GuiTestUtil.button(d.getContentPane(), "Clear").doClick());
      SwingUtilities.invokeAndWait(() -> {
         guiTable table = GuiTestUtil.find(dlg.getContentPane(), guiTable.class, t -> true);
         table.changeSelection(0, 1, false, false);
         table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
      });
      assertTrue(dlg.validateData(false, false));
      dlg.saveData();
      assertTrue(saved.containsKey("open"));
      assertNull(saved.get("open"));
      assertEquals(KeyStroke.getKeyStroke("ctrl S"), saved.get("save"));
   }
}

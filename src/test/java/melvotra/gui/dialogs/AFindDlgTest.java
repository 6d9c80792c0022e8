package melvotra.gui.dialogs;

import static melvotra.gui.GuiTestUtil.button;
import static melvotra.gui.GuiTestUtil.onOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.gui.GuiTestUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class AFindDlgTest {

   private static class FindNames extends AFindDlg<String, List<String>> {
      private static final long serialVersionUID = 1L;
      final List<String> selected = new ArrayList<>();
      guiLabel msg;

      FindNames(List<String> names) {
         super(null, names);
      }

      @Override
      public void perform(guiComboBox<String> findFld, guiLabel msgLbl, ActionAfterQuery action) {
         msg = msgLbl;
         run(findFld, msgLbl, action);
      }

      @Override
      protected Collection<String> find(String query) {
         return performSearch(query, List.of("Door 1", "door frame", "Doorway", "DOOR"), s -> Stream.of(s));
      }

      @Override
      protected void selectNext() {
      }

      @Override
      protected void selectAll() {
         selected.clear();
         getSelection().forEach(selected::add);
      }
   }

   @SuppressWarnings("unchecked")
   private static List<String> findAll(String query, boolean wholeWord, boolean matchCase) {
      FindNames dlg = new FindNames(List.of());
      onOpen(dlg, () -> {
         GuiTestUtil.find(dlg.getContentPane(), guiComboBox.class, c -> true).setSelectedItem(query);
         if (wholeWord) {
            button(dlg.getContentPane(), "Whole Word").doClick();
         }
         if (matchCase) {
            button(dlg.getContentPane(), "Case Sensitive").doClick();
         }
         button(dlg.getContentPane(), "Select All").doClick();
         dlg.setVisible(false);
      });
      dlg.doModal();
      return dlg.selected;
   }

   @Test
   public void findsByWholeWordAndCase() {
      assertEquals(List.of("Door 1", "door frame", "Doorway", "DOOR"), findAll("door", false, false));
      assertEquals(List.of("Door 1", "door frame", "DOOR"), findAll("door", true, false));
      assertEquals(List.of("door frame"), findAll("door", false, true));
      assertEquals(List.of("DOOR"), findAll("DOOR", true, true));
   }
}

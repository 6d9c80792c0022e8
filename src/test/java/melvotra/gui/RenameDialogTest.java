package melvotra.gui;

import static melvotra.gui.GuiTestUtil.button;
import static melvotra.gui.GuiTestUtil.onOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class RenameDialogTest {

   private static final RenameDialog.ICallback<String> CB = new RenameDialog.ICallback<>() {
      public Object getRoot(String obj) { return "root"; }
      public Object getParent(Object obj) { return obj.equals("root") ? null : "root"; }
      public List<Object> getChildren(Object parent) { return List.of("Exterior56", "Interior7"); }
      public List<Object> flattenHierarchy(Object root) { return List.of("root", "Exterior56", "Interior7"); }
      public String getName(Object obj) { return (String) obj; }
      public String getTypeString(String obj) { return "Door"; }
      public OptionalLong getResultsId(String obj) { return OptionalLong.empty(); }
      public Predicate<String> getNameValidator(String obj) { return s -> !s.isEmpty(); }
      public Object getUniqueNameGroup(String obj) { return null; }
      public Collection<?> getGroupObjs(Object uniqueNameTok) { return List.of(); }
   };

   @Test
   public void renamesSeveralNamesFromTemplate() {
      List<String> sel = List.of("Exterior56", "Interior7");
      RenameDialog<String> dlg = new RenameDialog<>(null, CB, RenameDialog.getDefaultKeywords(CB, sel), sel);
      onOpen(dlg, () -> {
         GuiTestUtil.find(dlg.getContentPane(), guiTextField.class, f -> true).setText("${base_name}${type}_${post_num}");
         button(dlg.getContentPane(), "OK").doClick();
      });
      assertEquals(guiDialog.OK, dlg.doModal());
      assertTrue(dlg.isTemplate());
      assertEquals(List.of("ExteriorDoor_56", "InteriorDoor_7"), dlg.generateNames(sel));
   }

   @Test
   public void opens500WideWithAllItsPartsInside() throws Exception {
      List<String> sel = List.of("Exterior56", "Interior7");
      String[] fit = new String[1];
      SwingUtilities.invokeAndWait(() -> {
         RenameDialog<String> dlg = new RenameDialog<>(null, CB, RenameDialog.getDefaultKeywords(CB, sel), sel);
         onOpen(dlg, () -> {
            fit[0] = dlg.getWidth() + GuiTestUtil.misfit(dlg);
            button(dlg.getContentPane(), "Cancel").doClick();
         });
         dlg.doModal();
      });
      assertEquals("500", fit[0]);
   }
}

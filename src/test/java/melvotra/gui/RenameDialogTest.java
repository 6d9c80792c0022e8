package melvotra.gui;

import static melvotra.gui.GuiTestUtil.button;
import static melvotra.gui.GuiTestUtil.onOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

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

   /** Opens the dialog over two names and returns what seen gives once it is showing. */
   private static String openAndSee(Function<RenameDialog<String>, String> seen) throws Exception {
      List<String> sel = List.of("Exterior56", "Interior7");
      String[] result = new String[1];
      SwingUtilities.invokeAndWait(() -> {
         RenameDialog<String> dlg = new RenameDialog<>(null, CB, RenameDialog.getDefaultKeywords(CB, sel), sel);
         onOpen(dlg, () -> {
            result[0] = seen.apply(dlg);
            button(dlg.getContentPane(), "Cancel").doClick();
         });
         dlg.doModal();
      });
      return result[0];
   }

   @Test
   public void opens500WideWithAllItsPartsInside() throws Exception {
      assertEquals("500", openAndSee(dlg -> dlg.getWidth() + GuiTestUtil.misfit(dlg)));
   }

   @Test
   public void expandedKeywordsShowWholeInsideTheDialog() throws Exception {
      assertEquals("", openAndSee(dlg -> {
         HTMLLabel keywords = GuiTestUtil.find(dlg.getContentPane(), HTMLLabel.class, l -> l.getText().contains("Expand"));
         keywords.fireHyperlinkUpdate(new HyperlinkEvent(keywords, HyperlinkEvent.EventType.ACTIVATED, null, "Expand"));
         return GuiTestUtil.misfit(dlg) + (keywords.getWidth() < keywords.getPreferredSize().width ? "keywords cut" : "");
      }));
   }
}

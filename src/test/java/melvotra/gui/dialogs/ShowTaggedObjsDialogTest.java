package melvotra.gui.dialogs;

import static melvotra.gui.GuiTestUtil.button;
import static melvotra.gui.GuiTestUtil.onOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.gui.GuiTestUtil;
import melvotra.gui.guiDialog;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ShowTaggedObjsDialogTest {
   private static final Map<String, Set<String>> OBJS = Map.of(
         "door", Set.of("red"), "wall", Set.of("red", "blue"), "roof", Set.of("red", "blue", "green"),
         "floor", Set.of("green"));

   private static final ShowTaggedObjsDialog.ICallback<String, String> CB = new ShowTaggedObjsDialog.ICallback<>() {
      @Override
      public Collection<String> getAllTaggable() {
         return List.of("door", "wall", "roof", "floor");
      }

      @Override
      public Set<String> getTags(String x) {
         return OBJS.get(x);
      }
   };

   private static Set<String> choose(String radio, boolean limit) {
      ShowTaggedObjsDialog dlg = new ShowTaggedObjsDialog(null);
      dlg.setTags(List.of("red", "blue"), t -> t);
      onOpen(dlg, () -> {
         GuiTestUtil.find(dlg.getContentPane(), AbstractButton.class, b -> b.getText().contains(radio)).doClick();
         if (limit) {
            button(dlg.getContentPane(), "Exclude objects with other tags").doClick();
         }
         button(dlg.getContentPane(), "OK").doClick();
      });
      assertEquals(guiDialog.OK, dlg.doModal());
      return dlg.getTaggedObjs(CB, Set.of("red", "blue"));
   }

   @Test
   public void selectsByAnyAllOnlyExactTags() {
      assertEquals(Set.of("door", "wall", "roof"), choose("at least 1", false));
      assertEquals(Set.of("wall", "roof"), choose("<b>all</b>", false));
      assertEquals(Set.of("door", "wall"), choose("at least 1", true));
      assertEquals(Set.of("wall"), choose("<b>all</b>", true));
   }
}

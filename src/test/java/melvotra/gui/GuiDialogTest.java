package melvotra.gui;

import static melvotra.gui.GuiTestUtil.button;
import static melvotra.gui.GuiTestUtil.closeMessageBoxes;
import static melvotra.gui.GuiTestUtil.onOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.util.IntVR;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class GuiDialogTest {

   private static guiDialog dialog(ValueField<Integer> fld) {
      guiDialog dlg = new guiDialog(null, "Test", guiDialog.OK | guiDialog.CANCEL);
      guiPanel pnl = new guiPanel();
      new GridBagHelper(pnl).addRow("Value:", fld, 1.0);
      dlg.getDialogPane().add(pnl);
      return dlg;
   }

   @Test
   public void okRefusedWhileOutOfRangeThenAccepted() throws Exception {
      ValueField<Integer> fld = ValueFields.intFld(IntVR.between(0, 10, true, true));
      guiDialog dlg = dialog(fld);
      AtomicBoolean stayedOpen = new AtomicBoolean();
      List<Object> warnings = closeMessageBoxes();
      onOpen(dlg, () -> {
         fld.setText("20");
         button(dlg.getContentPane(), "OK").doClick();
         stayedOpen.set(dlg.isVisible());
         fld.setText("7");
         SwingUtilities.invokeLater(() -> button(dlg.getContentPane(), "OK").doClick());
      });
      assertEquals(guiDialog.OK, dlg.doModal());
      assertTrue(stayedOpen.get());
      assertEquals(1, warnings.size(), warnings.toString());
      assertEquals(7, fld.getValue());
      assertTrue(dlg.isModified());
   }

   @Test
   public void cancelReturnsCancelWithoutValidating() throws Exception {
      ValueField<Integer> fld = ValueFields.intFld(IntVR.between(0, 10, true, true));
      guiDialog dlg = dialog(fld);
      onOpen(dlg, () -> {
         fld.setText("20");
         button(dlg.getContentPane(), "Cancel").doClick();
      });
      assertEquals(guiDialog.CANCEL, dlg.doModal());
      assertFalse(dlg.validateData(false, false));
   }
}

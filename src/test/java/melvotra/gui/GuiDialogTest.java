package melvotra.gui;

import static melvotra.gui.GuiTestUtil.button;
import static melvotra.gui.GuiTestUtil.onOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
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
      List<String> warnings = new ArrayList<>();
      GuiTestUtil.onOpen("Invalid Entry", d -> {
         warnings.add(GuiTestUtil.find(d.getContentPane(), JOptionPane.class, p -> true).getMessage().toString());
         button(d.getContentPane(), "OK").doClick();
      });
      SwingUtilities.invokeAndWait(() -> {
         fld.setText("20");
         button(dlg.getContentPane(), "OK").doClick();
      });
      assertEquals(1, warnings.size());
      assertTrue(warnings.get(0).contains("0 <= x <= 10"), warnings.get(0));
      assertFalse(dlg.getStatus() == guiDialog.OK);
      onOpen(dlg, () -> {
         fld.setText("7");
         button(dlg.getContentPane(), "OK").doClick();
      });
      assertEquals(guiDialog.OK, dlg.doModal());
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

   @Test
   public void closeBoxCancelsOnlyWhenTheValidatorAllows() throws Exception {
      guiDialog dlg = dialog(ValueFields.intFld(IntVR.between(0, 10, true, true)));
      boolean[] allow = {false};
      dlg.setCancelValidator(d -> allow[0]);
      List<Boolean> showingAfterRefusedClose = new ArrayList<>();
      onOpen(dlg, () -> {
         dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
         showingAfterRefusedClose.add(dlg.isShowing());
         allow[0] = true;
         dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING));
      });
      assertEquals(guiDialog.CANCEL, dlg.doModal());
      assertEquals(List.of(true), showingAfterRefusedClose);
   }
}

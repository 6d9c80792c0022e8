package melvotra.license;

import static melvotra.license.ModalDriver.drive;
import static melvotra.license.ModalDriver.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.license2.crypkey.CrypKeyLM;

class LicenseDlgsTest {
   private final LicenseManager d_lm = new LicenseManager("app.ini", "master", "user");

   @BeforeAll
   static void app() {
      ModalDriver.app();
   }

   @Test
   void simulatorModePanelEnablesNoOption() {
      SimulatorModePanel p = ModalDriver.onEdt(() -> new SimulatorModePanel(d_lm, LicenseManager.OPTS[1]));
      int n = 0;
      for (int i = 0; i < p.getComponentCount(); i++)
         if (p.getComponent(i) instanceof guiRadioButton) {
            guiRadioButton b = (guiRadioButton)p.getComponent(i);
            assertFalse(b.isEnabled(), b.getText());
            assertEquals(n == 1, b.isSelected());
            n++;
         }
      assertEquals(LicenseManager.OPT_NAMES.length, n);
      assertEquals(LicenseManager.OPTS[1], p.getMode());
   }

   @Test
   void authFailedDlgShowsWhyAndRegisterRejectsTypedSiteKey() throws Exception {
      AuthFailedDlg dlg = ModalDriver.onEdt(() -> new AuthFailedDlg(null, d_lm));
      int[] ret = new int[1];
      String[] shown = drive(() -> {
         ModalDriver.click(ModalDriver.await("Access Denied", "Quit"), "Details");
         String details = press("License Details", "OK");
         ModalDriver.click(ModalDriver.await("Access Denied", "Quit"), "Register");
         Dialog reg = ModalDriver.await("Register", "OK");
         String regText = ModalDriver.text(reg);
         ModalDriver.onEdt(() -> ModalDriver.find(reg, JTextComponent.class, JTextComponent::isEditable))
               .setText("ABCD-1234");
         ModalDriver.click(reg, "OK");
         String err = press("Access Denied", "OK");
         press("Register", "Cancel");
         press("Access Denied", "Quit");
         return new String[] { details, regText, err };
      }, () -> ret[0] = dlg.doModal());
      assertEquals(AuthFailedDlg.QUIT, ret[0]);
      assertTrue(shown[0].contains("Software Licensing Error (-1)."), shown[0]);
      assertTrue(shown[0].contains("This computer holds no licence for the application"), shown[0]);
      assertTrue(shown[0].contains("Couldn't establish trial license (-2)"), shown[0]);
      assertTrue(shown[1].contains(d_lm.getSiteCode()), shown[1]);
      assertTrue(shown[2].contains("Software Licensing Error (-3)."), shown[2]);
      assertTrue(shown[2].contains("The site key is not valid for this site code"), shown[2]);
   }

   @Test
   void removeLicenseAndAccessDeniedDlgsFitA1280x900Screen() throws Exception {
      CrypKeyLM ck = new CrypKeyLM("app.ini", "master", "user",
            new CrypKeyLM.ReadyToTryConfig(CrypKeyLM.ReadyToTryConfig.DAYS, 30, 1, 0), 0);
      assertEquals("", ModalDriver.misfit(ModalDriver.onEdt(() -> new KillLicenseDlg(d_lm)), "Close"));
      assertEquals("", ModalDriver.misfit(
            ModalDriver.onEdt(() -> new melvotra.license2.crypkey.KillLicenseDlg(null, ck)), "Close"));
      assertEquals("", ModalDriver.misfit(ModalDriver.onEdt(() -> new AuthFailedDlg(null, d_lm)), "Quit"));
   }

   @Test
   void killLicenseDlgReportsThereIsNoLicenseToRemove() throws Exception {
      KillLicenseDlg dlg = ModalDriver.onEdt(() -> new KillLicenseDlg(d_lm));
      int[] ret = new int[1];
      String[] shown = drive(() -> {
         Dialog kill = ModalDriver.await("Remove License", "Remove Now");
         String desc = ModalDriver.text(kill);
         ModalDriver.click(kill, "Remove Now");
         String confirm = press("Remove License", "OK");
         String err = press("Couldn't Remove License", "OK");
         press("Remove License", "Close");
         return new String[] { desc, confirm, err };
      }, () -> ret[0] = dlg.doModal());
      assertEquals(guiDialog.CLOSE, ret[0]);
      assertTrue(shown[0].contains("Current License: Node-Locked, None"), shown[0]);
      assertTrue(shown[1].contains("Permanently Terminate this Installation?"), shown[1]);
      assertTrue(shown[2].contains("Error removing license (-4)\nThere is no licence to remove"), shown[2]);
      assertFalse(new File("KillConf.txt").exists());
   }
}

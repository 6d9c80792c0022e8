package melvotra.license2.crypkey;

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

import melvotra.license.ModalDriver;
import melvotra.license2.AuthFailedDlg;

class CrypKeyLMTest {
   private static final String REFUSAL = "This computer holds no licence for the application (No ready-to-try trial is left)";

   private final CrypKeyLM d_lm = new CrypKeyLM("app.ini", "master", "user",
         new CrypKeyLM.ReadyToTryConfig(CrypKeyLM.ReadyToTryConfig.DAYS, 30, 1, 0), 0);

   @BeforeAll
   static void app() {
      ModalDriver.app();
   }

   @Test
   void startLicenseManagerRefusesWithTheReason() {
      assertFalse(d_lm.startLicenseManager());
      assertEquals(REFUSAL, d_lm.getError());
      assertFalse(d_lm.isAuthorized());
      assertFalse(d_lm.isOptionAllowed(1));
      assertFalse(d_lm.isLevelAllowed(0));
      d_lm.endLicenseManager();
   }

   @Test
   void authFailedDlgShowsTheRefusalAndRegisterRejectsTypedSiteKey() throws Exception {
      d_lm.startLicenseManager();
      AuthFailedDlg dlg = ModalDriver.onEdt(() -> new AuthFailedDlg(null, d_lm, d_lm.getError()));
      String[] shown = drive(() -> {
         Dialog auth = ModalDriver.await("Access Denied", "Details...");
         String msg = ModalDriver.text(auth);
         ModalDriver.click(auth, "Details...");
         String details = press("License Details", "OK");
         ModalDriver.click(auth, "Register...");
         Dialog reg = ModalDriver.await("Register", "OK");
         String regText = ModalDriver.text(reg);
         ModalDriver.onEdt(() -> ModalDriver.find(reg, JTextComponent.class, JTextComponent::isEditable))
               .setText("ABCD-1234");
         ModalDriver.click(reg, "OK");
         String err = press("Access Denied", "OK");
         ModalDriver.onEdt(() -> { auth.setVisible(false); return null; });
         return new String[] { msg, details, regText, err };
      }, dlg::doModal);
      assertTrue(shown[0].contains(REFUSAL), shown[0]);
      assertTrue(shown[1].contains(REFUSAL), shown[1]);
      assertTrue(shown[2].contains(CrypKeyAPI.getSiteCode2()), shown[2]);
      assertTrue(shown[3].contains("Software Licensing Error (-3).\nThe site key is not valid for this site code"), shown[3]);
      assertFalse(d_lm.isAuthorized());
   }

   @Test
   void killLicenseDlgReportsThereIsNoLicenseToRemove() throws Exception {
      KillLicenseDlg dlg = ModalDriver.onEdt(() -> new KillLicenseDlg(null, d_lm));
      String err = drive(() -> {
         ModalDriver.click(ModalDriver.await("Remove License", "Remove Now..."), "Remove Now...");
         press("Remove License", "Yes");
         String e = press("Couldn't Kill License", "OK");
         press("Remove License", "Close");
         return e;
      }, dlg::doModal);
      assertEquals("Error removing license (-4)\nThere is no licence to remove\n", err);
      assertFalse(new File("KillConf.txt").exists());
   }
}

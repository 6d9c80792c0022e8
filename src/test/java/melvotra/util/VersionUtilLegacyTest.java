package melvotra.util;

import static melvotra.license.ModalDriver.drive;
import static melvotra.license.ModalDriver.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.license.ModalDriver;

class VersionUtilLegacyTest {
   private static String s_file;

   /** The dialog as VersionUtilLegacy.main makes it, over a version file of the test's. */
   static class MockDlg extends VersionUtilLegacy.ACheckForUpdatesDlg {
      MockDlg() {
         super(null, "Check for Updates", false);
      }

      @Override
      protected void init(boolean isCheckOnStart) {
         d_updates = VersionUtilLegacy.buildPanel(() -> "2018.2.0110", "2018.1.1214",
               new VersionUtilLegacy.LocalVersionSource(s_file, "MockProduct"));
         getDialogPane().add(d_updates);
         pack();
      }
   }

   @Test
   void dialogOffersTheFreeUpgradeAndTheNewestVersion(@TempDir File dir) throws Exception {
      File json = new File(dir, "version.json");
      Files.writeString(json.toPath(), "{\"mockproduct\":[" + String.format(VersionUtilTest.REV, "2018.1.1214", "December 2018")
            + "," + String.format(VersionUtilTest.REV, "2018.3.0301", "March 2019") + ","
            + String.format(VersionUtilTest.REV, "2018.2.0110", "January 2019") + "]}");
      s_file = json.getPath();
      MockDlg dlg = ModalDriver.onEdt(MockDlg::new);
      assertFalse(dlg.isUpToDate());
      int[] ret = new int[1];
      String text = drive(() -> press("Check for Updates", "OK"), () -> ret[0] = dlg.doModal());
      assertEquals(1, ret[0]);
      assertTrue(text.contains("A free upgrade is available:"), text);
      assertTrue(text.contains("2018.2.0110</a> - <i>January 2019"), text);
      assertTrue(text.contains("A newer version is available:"), text);
      assertTrue(text.contains("2018.3.0301</a> - <i>March 2019"), text);
      assertTrue(text.contains("Current Version: 2018.1.1214"), text);

      s_file = new File(dir, "missing.json").getPath();
      MockDlg failed = ModalDriver.onEdt(MockDlg::new);
      assertFalse(failed.isConnected());
      assertTrue(ModalDriver.text(failed).contains("Unable to connect to server."));
   }
}

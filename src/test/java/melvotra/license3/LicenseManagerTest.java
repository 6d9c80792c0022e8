package melvotra.license3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

class LicenseManagerTest {
   private static final String NO_AUTH = "No authorization for product (-1)";

   private final LicenseManager d_lm = new LicenseManager("theng_product",
         "LICENSE theng theng_product 2019.09 permanent uncounted hostid=ANY", "2019.09", List.of("theng_option"));

   /** startLM posts a run report to the vendor when an Application exists (another test may have made one):
    *  this proxy, left running for reports sent later, answers it on this machine. */
   @BeforeAll
   static void keepReportsOnThisMachine() throws IOException {
      HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      proxy.createContext("/", x -> {
         x.sendResponseHeaders(200, -1);
         x.close();
      });
      proxy.start();
      System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
      System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
   }

   @Test
   void startLMOnALicenceFolderRefusesAndSaysWhy(@TempDir File dir) {
      assertFalse(d_lm.startLM(dir.getPath()));
      assertFalse(d_lm.isAuthorized());
      assertEquals(NO_AUTH, d_lm.getLastError());
      assertEquals(NO_AUTH, d_lm.getDescription());
      assertEquals("", d_lm.getLicenseLocation());
      assertEquals(LicenseManager.LicenseStatus.NOT_FOUND, d_lm.getAvailableProduct("theng_option"));
      d_lm.closeLM();
      assertEquals("unavailable", d_lm.getHostIDs());
      assertFalse(d_lm.isAuthorized());
   }

   @Test
   void startFromPrefsTriesOnlyTheChosenLocation(@TempDir File dir) {
      TeciProps prefs = new TeciProps();
      TypedProp<String> dirPref = new TypedProp<>("test.licenseDir", dir.getPath());
      TypedProp<String> serverPref = new TypedProp<>("test.licenseServer", "");
      prefs.set(ActivationDlg.PROP_LOCATION, "server");
      assertFalse(d_lm.startFromPrefs(prefs, dirPref, serverPref));
      assertEquals("", d_lm.getLastError());
      prefs.set(ActivationDlg.PROP_LOCATION, "file");
      assertFalse(d_lm.startFromPrefs(prefs, dirPref, serverPref));
      assertEquals(NO_AUTH, d_lm.getLastError());
      d_lm.closeLM();
   }
}

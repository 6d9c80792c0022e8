package melvotra.util;

import static melvotra.license.ModalDriver.drive;
import static melvotra.license.ModalDriver.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import melvotra.license.ModalDriver;
import melvotra.util.VersionUtil.CheckForUpdatesDlg;
import melvotra.util.VersionUtil.IVersionSource;
import melvotra.util.VersionUtil.LocalVersionSource;

class VersionUtilTest {
   static final String REV = "{\"revision\":\"%s\",\"address\":\"file:/releases/%1$s\",\"date\":\"%s\"}";
   static final String JSON = "{\"pyrosim\":[" + String.format(REV, "2023.1.0524", "May 2023") + ","
         + String.format(REV, "2023.2.0816", "August 2023") + "," + String.format(REV, "2022.3.1101", "November 2022") + "]}";

   @TempDir
   File d_dir;
   private File d_json;
   private final List<String> d_skipped = new ArrayList<>();

   @BeforeEach
   void writeVersionFile() throws Exception {
      d_json = new File(d_dir, "version.json");
      Files.writeString(d_json.toPath(), JSON);
   }

   private CheckForUpdatesDlg dlg(CompletableFuture<? extends IVersionSource> src, String lmVersion, String current) {
      return ModalDriver.onEdt(() -> new CheckForUpdatesDlg(null, src, true,
            new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)), () -> lmVersion, current, d_skipped::add));
   }

   private CheckForUpdatesDlg dlg(String lmVersion, String current) {
      return dlg(CompletableFuture.completedFuture(new LocalVersionSource(d_json.getPath(), "PyroSim")), lmVersion, current);
   }

   @Test
   void newerVersionIsOfferedAndASkippedOneIsNotOfferedAgain() throws Exception {
      CheckForUpdatesDlg dlg = dlg("2024.01", "2023.1.0524");
      assertFalse(dlg.isUpToDate());
      assertTrue(dlg.isConnected());
      String[] shown = drive(() -> {
         String text = press("Check for Updates", "Skip Update");
         return new String[] { text, press("Skip Update", "OK") };
      }, dlg::doModal);
      assertTrue(shown[0].contains("A free upgrade is available:"), shown[0]);
      assertTrue(shown[0].contains("2023.2.0816</a> - <i>August 2023"), shown[0]);
      assertTrue(shown[0].contains("Current Version: 2023.1.0524"), shown[0]);
      assertTrue(shown[1].contains("You will not be notified again about the 2023.2.0816 release."), shown[1]);
      assertEquals(List.of("2023.2.0816"), d_skipped);
      assertFalse(dlg.isShowing());

      Supplier<String> lm = () -> "2024.01";
      LocalVersionSource src = new LocalVersionSource(d_json.getPath(), "PyroSim");
      assertEquals(d_skipped.get(0), VersionUtil.getHeadVersionString(lm, src));
      Files.writeString(d_json.toPath(), JSON.replace("]}", "," + String.format(REV, "2024.1.0110", "January 2024") + "]}"));
      assertNotEquals(d_skipped.get(0), VersionUtil.getHeadVersionString(lm, src));
   }

   @Test
   void sameVersionIsNotOfferedAndANewerOneBeyondTheLicenceIsOfferedForPay() {
      CheckForUpdatesDlg same = dlg("2023.08", "2023.2.0816");
      assertTrue(same.isUpToDate());
      String text = ModalDriver.text(same);
      assertTrue(text.contains("You are using the latest version of PyroSim."), text);
      assertFalse(text.contains("available"), text);

      CheckForUpdatesDlg paid = dlg("2023.05", "2023.1.0524");
      assertFalse(paid.isUpToDate());
      text = ModalDriver.text(paid);
      assertTrue(text.contains("You are using the latest version supported by your license."), text);
      assertTrue(text.contains("A newer version is available:"), text);
      assertTrue(text.contains("2023.2.0816</a>"), text);
   }

   @Test
   void aLicenceOlderThanEveryRevisionStillShowsTheNewest() {
      String text = ModalDriver.text(dlg("2019.01", "2022.3.1101"));
      assertTrue(text.contains("A newer version is available:"), text);
      assertTrue(text.contains("2023.2.0816</a>"), text);
   }

   @Test
   void failedOrLateSourcesAreShown() throws Exception {
      CheckForUpdatesDlg failed = dlg(CompletableFuture.failedFuture(new UnknownHostException("api.vendor.example")), "2024.01", "2023.1.0524");
      assertFalse(failed.isConnected());
      assertTrue(ModalDriver.text(failed).contains("Error checking for updated version.\nCould not connect to server"));

      CompletableFuture<IVersionSource> later = new CompletableFuture<>();
      CheckForUpdatesDlg waiting = dlg(later, "2023.08", "2023.2.0816");
      assertTrue(ModalDriver.text(waiting).contains("Checking for updates..."));
      later.complete(new LocalVersionSource(d_json.getPath(), "PyroSim"));
      ModalDriver.onEdt(() -> null);
      assertTrue(waiting.isUpToDate());
      assertTrue(ModalDriver.text(waiting).contains("You are using the latest version of PyroSim."));
   }

   @Test
   void urlVersionSourceReadsTheVersionFileFromAServer() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/version.json", x -> {
         byte[] b = JSON.getBytes(StandardCharsets.UTF_8);
         x.sendResponseHeaders(200, b.length);
         x.getResponseBody().write(b);
         x.close();
      });
      server.start();
      try {
         String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/version.json";
         VersionUtil.URLVersionSource src = new VersionUtil.URLVersionSource(url, "PyroSim");
         assertEquals("2023.2.0816", VersionUtil.getHeadVersionString(() -> "2023.08", src));
         assertEquals(3, src.getRevisions().size());
      } finally {
         server.stop(0);
      }
   }
}

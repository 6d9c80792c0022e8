package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CrashCatcherTest {

   @Test
   public void writesCrashLogAndSendsNothingWhenDeclined(@TempDir Path dir) throws Exception {
      List<String> shown = new ArrayList<>();
      CrashCatcher.install("Crashy", "2.1", new ICrashHandler() {
         @Override
         public void cleanup(Application app, List<String> messages) {
            shown.addAll(messages);
         }

         @Override
         public String getLogFileDir() {
            return dir.toString();
         }
      }, params -> params.add("Model: test.teci"), 0);
      List<String> dialogs = new ArrayList<>();
      GuiTestUtil.onOpen("Crashy Error", d -> {
         dialogs.add(d.getTitle());
         GuiTestUtil.button(d.getContentPane(), "Don't Send").doClick();
      });
      new CrashCatcher().report(null, "Crashy has crashed", Thread.currentThread(),
            new IllegalStateException("broken state"));

      assertEquals(List.of("Crashy Error"), dialogs);
      File[] logs = dir.toFile().listFiles();
      assertEquals(1, logs.length);
      assertTrue(logs[0].getName().startsWith("crashy_crash"));
      String log = Files.readString(logs[0].toPath());
      assertTrue(log.startsWith("Crashy Version: 2.1"));
      assertTrue(log.contains("Model: test.teci"));
      assertTrue(log.contains("java.lang.IllegalStateException: broken state"));
      assertEquals(List.of("Log File: " + logs[0].getAbsolutePath()), shown);
   }
}

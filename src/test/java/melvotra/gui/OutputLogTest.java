package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class OutputLogTest {

   @Test
   public void teesOutputToLogFileAndDropsItAtEnd() throws Exception {
      assertTrue(OutputLog.begin("LogTest"));
      File log = OutputLog.logFile;
      try {
         assertFalse(OutputLog.begin("LogTest"));
         System.out.println("hello log");
         System.err.println("error line");
         String text = Files.readString(log.toPath());
         assertTrue(log.getName().startsWith("logtest_out"));
         assertTrue(text.contains("hello log") && text.contains("error line"));
         assertTrue(OutputLog.end());
         assertFalse(log.exists());
         assertTrue(System.out == OutputLog.origStdOut);
      } finally {
         OutputLog.end();
         log.delete();
      }
   }
}

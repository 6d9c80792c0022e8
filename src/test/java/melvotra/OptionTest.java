package melvotra;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import melvotra.util.TeciProps;

class OptionTest {

   @Test
   void systemPropertyOverEnvironmentOverPreferencesOverDefault() {
      Option<Integer> threads = new Option<>("render.threads", "MELVOTRA_THREADS", "melvotra.threads", 1, Integer::valueOf);
      TeciProps prefs = new TeciProps();
      prefs.setProperty("Render.Threads", "2");
      Map<String, String> env = Map.of("melvotra_threads", "3");
      Properties jvm = new Properties();
      jvm.setProperty("MELVOTRA.threads", "4");

      assertEquals(4, threads.getValue(prefs, env, jvm));
      assertEquals(3, threads.getValue(prefs, env, new Properties()));
      assertEquals(2, threads.getValue(prefs, Map.of(), new Properties()));
      assertEquals(1, threads.getValue(null, Map.of(), new Properties()));

      jvm.setProperty("MELVOTRA.threads", "many");
      assertEquals(3, threads.getValue(prefs, env, jvm), "a value that doesn't parse leaves the one below");

      System.setProperty("melvotra.test.option", "7");
      try {
         assertEquals(7, new Option<>("x", "MELVOTRA_TEST_OPTION_UNSET", "melvotra.test.option", 1, Integer::valueOf).getValue(prefs));
      } finally {
         System.clearProperty("melvotra.test.option");
      }
   }
}

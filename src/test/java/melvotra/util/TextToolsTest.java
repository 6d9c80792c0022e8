package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextToolsTest {

   @Test
   void nameGeneratorAvoidsRegisteredNames() {
      NameGenerator gen = new NameGenerator("Wall");
      assertEquals("Door", gen.generateValidName("Door"));
      gen.registerNames(List.of("Wall01", "Wall02", "Door"));
      assertEquals("Wall03", gen.generateName());
      assertEquals("Door01", gen.generateValidName("Door"));
      assertEquals("Wall03", gen.generateValidName("Wall01"), "digits are stripped to find the base");
      assertEquals(List.of("Door01", "Door02"), gen.generateValidNames(2, "Door", Filters.rejectAll()));
   }

   @Test
   void keyGeneratorMapsKeysToLiveObjects() {
      KeyGenerator keys = new KeyGenerator();
      Keyable a = () -> 0, b = () -> 0;
      Integer ka = keys.generateKey(a), kb = keys.generateKey(b);
      assertNotEquals(KeyGenerator.NO_KEY, ka.intValue());
      assertNotEquals(ka, kb);
      assertSame(a, keys.get(ka));
      assertEquals(2, keys.getNumKeys());
      assertTrue(keys.returnKey(ka, a));
      assertNull(keys.get(ka));
      assertFalse(keys.returnKey(null, a));
      assertEquals(1, keys.getNumKeys());
   }

   @Test
   void warningReportTabulatesSortedWarnings() {
      WarningReport<FileWarning> report = new WarningReport<>(FileWarning.class,
            FileWarning.getWarningInfoTypes(), FileWarning.getWarningInfoDescriptions(), FileWarning.WARNINGINFO_LINENUMBER);
      report.addWarning(new FileWarning(12, "Bad value", "Ignored"));
      report.addWarning(new FileWarning(3, "Unknown keyword", "Skipped line"));
      report.sortWarnings(WarningReport.SORT_ASCENDING);
      String[] lines = report.prepareReport().split(System.lineSeparator());

      assertEquals("|Line Number   |Warning           |Action Taken   |", lines[0]);
      assertTrue(lines[1].matches("=+") && lines[1].length() == lines[0].length());
      assertEquals("|3             |Unknown keyword   |Skipped line   |", lines[2]);
      assertEquals("|12            |Bad value         |Ignored        |", lines[3]);

      Warning w = new Warning("Gap", "Closed");
      assertEquals("Closed", w.getWarningInfo(Warning.WARNINGINFO_ACTION));
      assertThrows(IllegalArgumentException.class, () -> w.getWarningInfo(FileWarning.WARNINGINFO_LINENUMBER));
   }

   @Test
   void csvLineParserHonoursQuotes() {
      BitSet quoted = new BitSet();
      List<String> vals = CSVLineParser.parse(" a, \"b, c\" ,,<d,e>", ",", "\"\"<>", quoted);
      assertEquals(List.of("a", "b, c", "d,e"), vals, "empty values are dropped");
      assertEquals("{1, 2}", quoted.toString());

      assertEquals(List.of("a", "", "\"x\\\"y\""), CSVLineParser.parse(
            "a,,\"x\\\"y\"", ",", "", "\"", null, '\\', CSVLineParser.KEEP_ALL | CSVLineParser.ALLOW_EMPTY));
      assertEquals(List.of("a", "", "x\"y"), CSVLineParser.parse(
            "a,,\"x\\\"y\"", ",", "", "\"", null, '\\', CSVLineParser.ALLOW_EMPTY));
   }
}

package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchableFileTest {
   @Test
   void findsStringsAndTheWordsAfterThem(@TempDir Path dir) throws Exception {
      Path file = Files.writeString(dir.resolve("input.fds"), "&HEAD CHID='fire' /\n&MESH IJK=10,10,5 /\nTTEND end");
      try (SearchableFile sf = new SearchableFile(file.toFile(), "r", 8)) {
         assertEquals(20, sf.findString("&MESH", true));
         assertEquals("IJK=10,10,5", sf.getNextString());
         assertEquals("CHID='fire'", sf.findStringAfter("&HEAD", true));
         assertEquals("end", sf.findStringAfter("TTEND", false));
         assertNull(sf.getNextString());
         assertEquals(-1, sf.findString("&TAIL", true));
         assertEquals("&MESH", sf.getNextString(20));
      }
   }

   @Test
   void readsAndWritesWholeArraysAtTheFilePointer(@TempDir Path dir) throws Exception {
      Path file = Files.writeString(dir.resolve("data.bin"), "abcdefgh");
      try (SearchableFile sf = new SearchableFile(file.toFile(), "rw", 4)) {
         byte[] b = new byte[5];
         sf.seek(6);
         assertEquals(2, sf.read(b));
         assertEquals("gh", new String(b, 0, 2));
         sf.seek(4);
         sf.write("XY".getBytes());
         assertEquals(6, sf.getFilePointer());
      }
      assertEquals("abcdXYgh", Files.readString(file));
   }
}

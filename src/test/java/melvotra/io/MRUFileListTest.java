package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class MRUFileListTest {
   @Test
   void keepsMostRecentFirstWithoutDuplicatesAndStoresThem() {
      MRUFileList mru = new MRUFileList("app.", "CAD_", 3);
      for (String f : new String[] { "a", "b", "c", "a", "d" })
         mru.usedFile(f);
      assertArrayEquals(new String[] { "d", "a", "c" }, mru.getFileList());
      mru.removeFile("a");
      assertEquals("c", mru.getFilename(1));
      assertNull(mru.getFilename(2));

      Properties props = new Properties();
      mru.store(props);
      assertEquals("3", props.getProperty("app.MAX_ENTRIES"));
      assertEquals("d", props.getProperty("app.CAD_1"));
      MRUFileList loaded = new MRUFileList("app.", "CAD_", 1);
      loaded.load(props);
      assertEquals(3, loaded.getMaxEntries());
      assertArrayEquals(new String[] { "d", "c" }, loaded.getFileList());
   }
}

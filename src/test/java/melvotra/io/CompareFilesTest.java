package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareFilesTest {
   @Test
   void comparesContentAcrossBuffers(@TempDir Path dir) throws Exception {
      byte[] data = new byte[20000];
      Arrays.fill(data, (byte)7);
      Path a = Files.write(dir.resolve("a"), data), b = Files.write(dir.resolve("b"), data);
      assertTrue(CompareFiles.equalsFiles(a, b));
      data[19999] = 8;
      Files.write(b, data);
      assertFalse(CompareFiles.equalsFiles(a, b));
      assertFalse(CompareFiles.equalsFiles(a, Files.write(dir.resolve("c"), new byte[10])));
   }
}

package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogManager;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.io.MRUFileList;
import melvotra.io.TeciLogging;
import melvotra.util.SmvParseUtil.ISmvSectionData;
import melvotra.util.SmvParseUtil.Pl3dSectionData;
import melvotra.util.SmvParseUtil.SmvSectionType;
import melvotra.util.SmvParseUtil.XYZSectionData;
import melvotra.util.mtproc.MTListProcessorPool;
import melvotra.util.mtproc.MTListProcessorThread;
import melvotra.util.mtproc.MTProcessor;

class RunnersTest {

   @Test
   void mtProcessorVisitsEveryItemOnce() throws Exception {
      MTListProcessorPool pool = new MTListProcessorPool();
      MTProcessor proc = new MTProcessor(4, MTProcessor.Schedule.DYNAMIC, pool);
      List<Integer> items = IntStream.range(0, 1000).boxed().toList();
      AtomicInteger sum = new AtomicInteger();
      Set<Integer> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
      proc.process(items, i -> { sum.addAndGet(i); seen.add(i); });
      assertEquals(499500, sum.get());
      assertEquals(1000, seen.size());

      ExecutionException e = assertThrows(ExecutionException.class,
            () -> proc.process(items, i -> { if (i == 500) throw new IllegalStateException("item 500"); }));
      assertEquals("item 500", e.getCause().getMessage());
      for (MTListProcessorThread t : pool.getThreads(3))
         t.stop(false);
   }

   @Test
   void mtProcessorRunsAgainAfterPoolThreadsAreStopped() throws Exception {
      MTListProcessorPool pool = new MTListProcessorPool();
      MTProcessor proc = new MTProcessor(3, MTProcessor.Schedule.DYNAMIC, pool);
      AtomicInteger done = new AtomicInteger();
      proc.process(10, i -> done.incrementAndGet());
      for (MTListProcessorThread t : pool.getThreads(2))
         t.stop(true);
      assertTimeoutPreemptively(Duration.ofSeconds(5), () -> proc.process(10, i -> done.incrementAndGet()));
      assertEquals(20, done.get());
      for (MTListProcessorThread t : pool.getThreads(2))
         t.stop(false);
   }

   @Test
   void mruFileListKeepsRecentFilesOnce() {
      MRUFileList mru = new MRUFileList();
      for (String f : List.of("a.txt", "b.txt", "c.txt", "a.txt", "d.txt", "e.txt"))
         mru.usedFile(f);
      assertArrayEquals(new String[] { "e.txt", "d.txt", "a.txt", "c.txt" }, mru.getFileList());

      Properties props = new Properties();
      mru.store(props);
      mru.removeFile("d.txt");
      assertEquals(3, mru.getNumEntries());

      MRUFileList loaded = new MRUFileList();
      props.setProperty("MRU.MAX_ENTRIES", "2");
      loaded.load(props);
      assertArrayEquals(new String[] { "e.txt", "d.txt" }, loaded.getFileList());
      assertNull(loaded.getFilename(2));
   }

   @Test
   void smvParsingFindsSections(@TempDir Path dir) throws IOException {
      Path smv = dir.resolve("room.smv");
      Files.write(smv, List.of(
            "CHID", " room",
            "XYZ", " room.xyz",
            "XYZ", " room_2.xyz",
            "PL3D 10.0 1", " room_1_10.q", " TEMPERATURE", " temp", " C",
            " VELOCITY", " vel", " m/s",
            "PL3D 5.0 2", " room_2_5.q", " TEMPERATURE", " temp", " C",
            "OTHER", " ignored"));
      Collection<ISmvSectionData> sections = SmvParseUtil.parseSmv(smv.toFile(), SmvSectionType.XYZ, SmvSectionType.PL3D);
      List<Integer> meshes = new ArrayList<>();
      for (ISmvSectionData s : sections)
         if (s instanceof XYZSectionData x) meshes.add(x.meshId);
      assertEquals(List.of(1, 2), meshes);
      assertEquals(List.of(5.0f, 10.0f), List.copyOf(SmvParseUtil.getPl3dTimes(sections)));
      assertEquals(2, SmvParseUtil.getQuantities(sections).size());
      assertEquals(2, sections.stream().filter(s -> s instanceof Pl3dSectionData).count());
      assertFalse(SmvParseUtil.isSmvValid(smv.toFile()), "the referenced data files do not exist");
      Files.createFile(dir.resolve("room.xyz"));
      Files.createFile(dir.resolve("room_2.xyz"));
      Files.createFile(dir.resolve("room_1_10.q"));
      Files.createFile(dir.resolve("room_2_5.q"));
      assertTrue(SmvParseUtil.isSmvValid(smv.toFile()));
   }

   @Test
   void mainsRun() throws IOException {
      PrintStream oldOut = System.out, oldErr = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
      try {
         System.setOut(new PrintStream(out, true));
         System.setErr(new PrintStream(err, true));
         Stopwatch.main(new String[0]);
         TeciLogging.main(new String[0]);
      } finally {
         System.setOut(oldOut);
         System.setErr(oldErr);
         LogManager.getLogManager().readConfiguration();
      }
      String[] lines = out.toString().split("\\R");
      assertEquals("0\t0", lines[0]);
      for (int i = 1; i < 5; i++)
         assertTrue(lines[i].matches("\\d+\t\\d+"), lines[i]);
      assertTrue(out.toString().contains("fine") && out.toString().contains("info"));
      assertFalse(out.toString().contains("finer") || out.toString().contains("warning"));
      assertTrue(err.toString().contains("warning") && err.toString().contains("severe"));
   }
}

package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

class ProgressTest {

   private static double fraction(TaskProgress p) {
      int[] prog = p.getProgress();
      return (double)prog[0] / prog[1];
   }

   @Test
   void nestedSplitsAdvanceOverallProgress() {
      TaskProgress overall = new TaskProgress();
      overall.setMessageGenerator((c, m) -> "Loading");
      try (SplitProgress outer = overall.split(2)) {
         outer.setParentMessage((c, m) -> "part " + (c + 1));
         outer.setMax(10);
         outer.setProgress(5);
         assertEquals(0.25, fraction(overall), 1e-6, "half of the first of two parts");
         assertEquals("part 1", overall.getMessage());

         outer.incrementParent();
         assertEquals(0.5, fraction(overall), 1e-6);
         try (SplitProgress inner = outer.split(2)) {
            inner.incrementParent();
            assertEquals(0.75, fraction(overall), 1e-6, "second half of the second part");
         }
      }
      assertEquals("Loading", overall.getMessage(), "closing a split restores the message");
   }

   @Test
   void cancellingStopsTheSplitTasks() {
      TaskProgress overall = new TaskProgress();
      int[] ran = new int[1];
      assertThrows(CancellationException.class, () -> overall.split(
            p -> ran[0]++,
            p -> { ran[0]++; overall.cancel(); },
            p -> ran[0]++));
      assertEquals(2, ran[0]);
      assertFalse(overall.isRunning());
      assertThrows(CancellationException.class, () -> overall.incrementAndCheck());
      overall.reset(0, 10);
      assertTrue(overall.isRunning());
   }
}

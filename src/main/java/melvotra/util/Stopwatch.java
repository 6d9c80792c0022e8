package melvotra.util;

import java.util.Vector;

/** Allows the measurement of an interval of time */
public class Stopwatch {
   /** Start time of stopwatch */
   private long d_start;
   /** Whether or not the stopwatch is running */
   private boolean d_running;
   /** Split interval information */
   private Vector d_splits;
   
   /** Create an inactive, reset stopwatch */
   public Stopwatch() {
      reset();
   }
   
   /** Start the stopwatch counting time
    * @return this split, or null if already running
    */
   public Split start() {
      // A second start() while running is ignored and does not move the start time.
      if (!d_running) {
         d_start = System.currentTimeMillis();
         // Seeds the split list with 0 so the first lap is measured from the start.
         d_splits.add(0L);
         d_running = true;
         
         return new Split(0, 0);
      } else {
         return null;
      }
   }
   
   /** Stop this stopwatch and return the end lap time
    * @return the end split, or null if not running
    */
   public Split stop() {
      if (d_running) {
         /* We need to add to our split times first of all */
         long time = System.currentTimeMillis() - d_start;
         long last = (Long)d_splits.lastElement();
         d_splits.add(time);
         /* Now we can stop the stopwatch */
         d_running = false;
         return new Split(time - last, time);
      } else {
         return null;
      }
   }
   
   /**
    * Call only after start(). On a fresh or reset stopwatch the split list is empty and
    * lastElement() throws NoSuchElementException.
    */
   public Split split() {
      long time = System.currentTimeMillis() - d_start;
      long last = (Long)d_splits.lastElement();
      d_splits.add(time);
      return new Split(time - last, time);
   }
   
   /**
    * Also stops the watch and drops all recorded splits.
    */
   public void reset() {
      d_start = 0;
      d_running = false;
      d_splits = new Vector();
   }
   
   
   /**
    * Times are in milliseconds. The lap is measured from the previous split, the split from the
    * start.
    */
   public static class Split {
      private final long d_lap;
      private final long d_split;

      private Split(long lap, long split) {
         d_lap = lap;
         d_split = split;
      }
      
      public long getLapTime() {
         return d_lap;
      }
      
      public long getSplitTime() {
         return d_split;
      }
      
      public String toString() {
         return d_lap + "\t" + d_split;
      }
   }
   
   public static void main(String[] argv) {
      Stopwatch sw = new Stopwatch();
      System.out.println(sw.start());
      System.out.println(sw.split());
      for (int i = 0; i < 10000000; i++) {
         
      }
      System.out.println(sw.split());
      for (int i = 0; i < 5000000; i++) {
         
      }
      System.out.println(sw.split());
      System.out.println(sw.stop());
   }
}

package melvotra.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A current value of -1 marks the indeterminate state. New monitors start there, running, with a
 * maximum of 100.
 */
public class TaskProgress implements ITaskProgress {
   
   private final AtomicBoolean d_running = new AtomicBoolean(true);
   
   /** Maximum of this progress monitor */
   private AtomicInteger d_max = new AtomicInteger(100);
   /** Current value for this progress monitor */
   private AtomicInteger d_current = new AtomicInteger(-1);
   /** A message generator to create the current progress message as a function
    * of current progress
    */
   private BiIntFunction<String> d_messageGen = (curr, max) -> "";
   
   /** Determines if the progress is in an indeterminate state
    * @return true if the progress is indeterminate
    */
   public boolean isIndeterminate() {
      return d_current.get() == -1;
   }
   
   /** Determines the progress of this task
    * 
    * @return an integer array where the first element is the current value
    * of the progress, and the second value is the maximum for this progress
    */
   public int[] getProgress() {
      // Callers must handle null for indeterminate progress.
      if (isIndeterminate()) {
         return null;
      } else {
         return new int[] { d_current.get(), d_max.get() };
      }
   }
   
   
   @Override
   public void setMax(int max) {
      d_max.set(max);
   }
   
   @Override
   public void setProgress(int curr) {
      d_current.set(curr);
   }
   
   @Override
   public void increment(int count) {
      // From the indeterminate -1, increment(1) lands on 0.
      d_current.addAndGet(count);
   }
   
   @Override
   public void reset(int current, int max) {
      d_current.set(current);
      d_max.set(max);
      // Also re-arms a cancelled monitor.
      d_running.set(true);
   }
   
   public String getMessage() {
      int max = d_max.get();
      int curr = d_current.get();
      synchronized (this) {
         // The generator runs while holding this monitor. Java locks are reentrant, so a generator
         // may call back into this object.
         return d_messageGen.apply(curr, max);
      }
   }
   
   @Override
   public void setMessageGenerator(BiIntFunction<String> msgGen) {
      synchronized (this) {
         d_messageGen = msgGen;
      }
   }

   @Override
   public BiIntFunction<String> getMessageGen() {
      synchronized (this) {
         return d_messageGen;
      }
   }
   
   public void cancel() {
      d_running.set(false);
   }
   
   @Override
   public boolean isRunning() {
      return d_running.get();
   }
}

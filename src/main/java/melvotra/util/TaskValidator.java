/*
 * Wraps a progress monitor so that every progress update and message change is ignored, while
 * isRunning and getMessageGen still read the wrapped monitor.
 */
package melvotra.util;

public class TaskValidator implements ITaskProgress {
   
   private final ITaskProgress d_progress;
   
   public TaskValidator(ITaskProgress progress) {
      d_progress = progress;
   }
   
   @Override
   public void setMax(int max) {
      // do nothing
   }

   @Override
   public void setProgress(int curr) {
      // do nothing
   }

   @Override
   public void increment(int count) {
     // do nothing
   }

   @Override
   public void reset(int current, int max) {
      // do nothing
   }
   
   @Override
   public boolean isRunning() {
      // Cancellation of the wrapped monitor still shows through this wrapper.
      return d_progress.isRunning();
   }
   
   @Override
   public TaskValidator validateOnly() {
      return this;
   }

   @Override
   public void setMessageGenerator(BiIntFunction<String> msgGen) {
      // do nothing
   }
   
   @Override
   public BiIntFunction<String> getMessageGen() {
      return d_progress.getMessageGen();
   }
}

package melvotra.util;

import java.util.ArrayDeque;
import java.util.Deque;

import melvotra.Intl;

/** Allows a progress monitor to be split into multiple children - the current
 * progress of each child determines the current level of the parent.
 */
public class SplitProgress extends TaskProgress implements AutoCloseable {
   
   /* The maximum value used for the overall progress. */
   private static final int SUB_MAX = Integer.MAX_VALUE;
   
   /* The overall progress bar that we're splitting up */
   private ITaskProgress d_overall;
   
   /**
    * Nesting a split inside another SplitProgress carves the new one out of the slice owned by the
    * outer parent's current step. It also shares the outer message stack, so closes unwind in
    * order.
    */
   public static SplitProgress split(ITaskProgress progress, int count) {
      SplitProgress stprog;
      
      if (progress instanceof SplitProgress) {
         SplitProgress st = (SplitProgress)progress;
         double orange = st.d_overallRange;
         int[] pprog = st.d_parent.getProgress();
         // A parent with maximum m has m+1 steps, 0 through m. For example, range 1000 with the
         // parent at 1 of max 3 gives offset min+250 and range 250.
         double chunkSize = 1d/(pprog[1] + 1);
         int newOffset = st.d_overallMin + (int)(orange*pprog[0]*chunkSize);
         int newOverallRange = (int)(orange*chunkSize);
         
         stprog = new SplitProgress(st.d_overall, newOffset, newOverallRange,
                  st.d_msgGenStack);
      } else {
         stprog = new SplitProgress(progress);
      }
      
      // count steps map onto parent values 0 to count-1; a count of 0 also gives a single step.
      stprog.resetParent(0, (count == 0) ? 0 : count-1);
      return stprog;
   }
   
   /* Progress bar for the parent of our children */
   private TaskProgress d_parent = new TaskProgress();
   
   /* The minimum value in the overall progress */
   private int d_overallMin;
   /* The range of the data in the overall progress */
   private int d_overallRange;
   
   /**
    * Shared by all nested splits of one overall bar. Each split pushes once when created and pops
    * once on close, so splits must be closed innermost first.
    */
   private final Deque<BiIntFunction<String>> d_msgGenStack;
   
   public SplitProgress(ITaskProgress overallProgress) {
      d_msgGenStack = new ArrayDeque<BiIntFunction<String>>();
      init(overallProgress, 0, SUB_MAX);
   }
   
   private SplitProgress(ITaskProgress overallProgress, int parentMin, int parentMax, 
            Deque<BiIntFunction<String>> msgGenStack) {
      d_msgGenStack = msgGenStack;
      init(overallProgress, parentMin, parentMax);
   }
   
   private void init(ITaskProgress overallProgress, int overallMin, int overallRange) {
      /* Keep track of the state of our parent */
      d_parent.setProgress(0);
      
      // The previous generator is saved before it is replaced below, so close() can restore it.
      d_msgGenStack.addFirst(overallProgress.getMessageGen());
      
      /* Remember the overall bar and add our message generator to it */
      d_overall = overallProgress;
      
      /* Record the min and range of the progress */
      d_overallMin = overallMin;
      d_overallRange = overallRange;
      
      /* Set the overall progress to use a finer granularity for the maximum
       * value
       */
      d_overall.setMax(SUB_MAX);
      
      /* Message handler */
      d_overall.setMessageGenerator((ocurr, omax) -> {
         String parentMsg = d_parent.getMessage();
         String childMsg = SplitProgress.super.getMessage();
         
         // Empty parts are dropped so no dangling separator appears.
         if (!parentMsg.isEmpty() && !childMsg.isEmpty()) {
            return String.format(Intl.intl("%s: %s"), parentMsg, childMsg);
         } else if (!parentMsg.isEmpty()) {
            return parentMsg;
         } else {
            return childMsg;
         }
      });
      
      /* Now update the overall progress bar */
      updateOverall(false);
   }
   
   @Override
   public void close() {
      // Pop back up to the parent
      BiIntFunction<String> msgGen = d_msgGenStack.removeFirst();
      d_overall.setMessageGenerator(msgGen);
   }
   
   @Override
   public boolean isRunning() {
      // False as soon as the parent, this child or the overall bar has stopped.
      return d_parent.isRunning() && super.isRunning() && d_overall.isRunning();
   }
   
   /** Updates the progress bar that is displayed to the user */
   private void updateOverall(boolean reset) {
      int[] parentProg = d_parent.getProgress();
      int[] subProg = super.getProgress();
      
      if (parentProg != null) {
         double subFrac;
         
         // An indeterminate or zero-maximum child counts as no progress within the current step.
         if (subProg != null && subProg[1] != 0) {
            /* We can figure out actual progress */
            subFrac = (double)subProg[0]/subProg[1];
         } else {
            /* We'll leave it slightly off */
            subFrac = 0;
         }
         
         // Integer division. With range 2147483647 and the parent at 1 of max 2, each step spans
         // 715827882, and a child at 50 of 100 gives 1073741823. Ceil rounds any fractional child
         // progress up.
         int subTaskSize = d_overallRange/(parentProg[1] + 1);
         int progress = d_overallMin + parentProg[0]*subTaskSize + (int)Math.ceil(subFrac*subTaskSize);
         
         if (reset) {
            d_overall.reset(progress, SUB_MAX);
         } else {   
            d_overall.setProgress(progress);
         }
      }
   }
   
   /** Resets the parent progress to the given current and maximum values */
   public void resetParent(int curr, int max) {
      // The maximum is set first, so the final update uses the new step size.
      setParentMax(max);
      setParentProgress(curr);
   }
   
   public void setParentMessage(BiIntFunction<String> msgGen) {
      d_parent.setMessageGenerator(msgGen);
      updateOverall(false);
   }
   
   /** Change maximum parent progress - note, will affect the overall progress */
   public void setParentMax(int max) {
      assert max >= 0 : "Parent progress must not have a negative maximum value";
      d_parent.setMax(max);
      updateOverall(false);
   }
   
   public void setParentProgress(int curr) {
      setParentProgress(curr, true);
   }
   
   public void setParentProgress(int curr, boolean resetChild) {
      assert curr >= 0 : "Parent progress should not be set to an indeterminate state";
      d_parent.setProgress(curr);
      if (resetChild) {
         // -1 puts the child back into the indeterminate state, so it counts as zero in the new
         // step.
         super.reset(-1, 100);
      } // don't reset if we are setting the parent's progress because we are 
      // done with a previous sub-procedure, and expect to start a new one
      updateOverall(false);
   }
   
   public void incrementParent() {
      incrementParent(true, true);
   }
   
   public void incrementParent(boolean resetChild, boolean validate) {
      d_parent.increment(1);
      if (resetChild) {
         super.reset(-1, 100);
      } // don't reset if we are incrementing the parent's progress because we
      // are done with a previous sub-procedure, and expect to start a new one
      updateOverall(false);
      if (validate) {
         check();
      }
   }
   
   @Override
   public void setMax(int max) {
      super.setMax(max);
      updateOverall(false);
   }
   
   @Override
   public void setProgress(int curr) {
      super.setProgress(curr);
      updateOverall(false);
   }
   
   @Override
   public void reset(int current, int max) {
      super.reset(current, max);
      updateOverall(true);
   }
}

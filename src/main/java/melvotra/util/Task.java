package melvotra.util;

/**
 * The estimate constants are ordered with SHORT lowest; TaskManager compares them numerically to
 * pick the longest in a batch.
 */
public interface Task extends Runnable {
   /** Signifies that the task should be short in duration */
   public static final int SHORT = 0;
   /** Signifies that the task will take some noticeable time */
   public static final int MEDIUM = 1;
   /** Signifies that the task will take a long time */
   public static final int LONG = 2;
   
   /** Used to find out if a task can be undone */
   public boolean canUndo();
   /** Reverts the effects of this task */
   public void undo();
   
   /** Determines what kind of task is this */
   public int getEst();

   /** Whether this task part of the major action that caused it, or was this
    * task merely an artifact of that major action.  A minor task should still
    * be undo-able, but we don't want it to appear in the undo history as a
    * user action and as such should return false.  Returns true by default.
    * 
    * When undoing/redoing, minor tasks will be undone/redone when necessary,
    * but skipped in the undo/redo history.
    */
   public default boolean isMajor() {
      // Minor tasks must override this to return false.
      return true;
   }
}

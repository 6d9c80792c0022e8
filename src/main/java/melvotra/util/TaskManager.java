/*
 * Keeps undo and redo histories of Task objects, each paired with an optional description, and
 * runs, undoes and redoes them. New work enters through exec, which updates both stacks before
 * running the task. Undo moves the top entry to the redo stack, and redo sends it back through
 * exec with redo clearing suppressed. The Through variants move several entries at once down to a
 * chosen task, and every run, undo or redo ends by notifying observers.
 */
package melvotra.util;

import java.util.List;
import java.util.Observable;

import melvotra.Intl;
import melvotra.gui.Application;

public class TaskManager extends Observable {
   /**
    * Both stacks classify an entry as major by asking its task's isMajor.
    */
   protected final MajorMinorBoundedStack<DescribedTask> d_undo = new MajorMinorBoundedStack<>(1, 1, dt -> dt.task.isMajor());
   protected final MajorMinorBoundedStack<DescribedTask> d_redo = new MajorMinorBoundedStack<>(1, 1, dt -> dt.task.isMajor());

   /**
    * Falls back to the plain label when the stack is empty or the top entry has no description;
    * prefix chooses between the full label and the bare description.
    */
   public String describeUndo(boolean prefix) {
      if (d_undo.size() > 0 && d_undo.peek().desc != null) {
         String taskDesc = d_undo.peek().desc;
         return prefix ? String.format(Intl.intl("Undo %s"), taskDesc) : taskDesc;
      } else {
         return Intl.intl("Undo");
      }
   }
   
   public String describeRedo(boolean prefix) {
      if (d_redo.size() > 0 && d_redo.peek().desc != null) {
         String taskDesc = d_redo.peek().desc;
         return prefix ? String.format(Intl.intl("Redo %s"), taskDesc) : taskDesc;
      } else {
         return Intl.intl("Redo");
      }
   }
   
   public List<DescribedTask> listUndo() {
      return d_undo.toList();
   }
   
   public List<DescribedTask> listRedo() {
      return d_redo.toList();
   }
   

   public void clearHistory() {
      d_undo.clear();
      d_redo.clear();
   }
   
   public void clearRedoHistory() {
      d_redo.clear();
   }
   
   public void clearUndoHistory() {
      d_undo.clear();
   }

   public void exec(Task tsk, String desc) {
      exec(new DescribedTask(tsk, desc), false);
   }
   
   private void exec(DescribedTask tsk, boolean isRedo) {
      // Only a fresh major task clears the redo stack; minor tasks and redone tasks leave pending
      // redos in place.
      if (!isRedo && tsk.task.isMajor()) {
         d_redo.clear();
      }
      
      // A task that cannot be undone wipes the undo history instead of being recorded, so undo can
      // never step back past it.
      if (tsk.task.canUndo()) {
         d_undo.push(tsk);
      } else {
         d_undo.clear();
      }
      
      run(tsk.task);
      
      setChanged();
      notifyObservers();
   }
   
   protected void run(Task task) {
      
      // Only MEDIUM is wrapped in the wait cursor; SHORT and LONG run directly, and any other
      // estimate trips the assertion.
      switch (task.getEst()) {
         case Task.SHORT:
            runShort(task);
            break;
         case Task.MEDIUM:
            runMed(task);
            break;
         case Task.LONG:
            runLong(task);
            break;
         default:
            assert false;
      }
   }
   
   private void runShort(Task tsk) {
      tsk.run();
   }
   
   private void runMed(Task tsk) {
      Application.getApp().beginWaitCursor();
      tsk.run();
      Application.getApp().endWaitCursor();
   }
   
   private void runLong(Task tsk) {
      tsk.run();
   }
   
   private void undoShort(Task tsk) {
      tsk.undo();
   }
   
   private void undoMed(Task tsk) {
      Application.getApp().beginWaitCursor();
      tsk.undo();
      Application.getApp().endWaitCursor();
   }
   
   private void undoLong(Task tsk) {
      tsk.undo();
   }
   
   
   public boolean canUndo() {
      return d_undo.size() > 0;
   }
   
   public void undo() {
      assert canUndo();
      DescribedTask tsk = d_undo.pop();
      assert tsk.task.canUndo();
      
      // The entry moves to the redo stack before its undo is dispatched by estimate, in the same
      // way as run.
      d_redo.push(tsk);
      
      switch (tsk.task.getEst()) {
         case Task.SHORT:
            undoShort(tsk.task);
            break;
         case Task.MEDIUM:
            undoMed(tsk.task);
            break;
         case Task.LONG:
            undoLong(tsk.task);
            break;
         default:
            assert false;
      }
      
      setChanged();
      notifyObservers();
   }
   
   public void undoThrough(Task task) {
      assert canUndo();
      
      // The cursor is chosen once for the whole batch, from the largest estimate among the tasks
      // about to be undone.
      int est = throughEst(d_undo.toList(), task);
      switch (est) {
         case Task.SHORT:
            break;
         case Task.MEDIUM:
            Application.getApp().beginWaitCursor();
            break;
         case Task.LONG:
            break;
         default:
            assert false;
      }
         
      Task lastUndone = null;
      // Stops once the target itself has been undone, compared by identity; if the target is not
      // on the stack, every entry is undone.
      while (d_undo.size() > 0 && lastUndone != task) {
         DescribedTask tsk = d_undo.pop();
         assert tsk.task.canUndo();
         tsk.task.undo();
         d_redo.push(tsk);
         lastUndone = tsk.task;
      }
      
      switch (est) {
         case Task.SHORT:
            break;
         case Task.MEDIUM:
            Application.getApp().endWaitCursor();
            break;
         case Task.LONG:
            break;
         default:
            assert false;
      }
      
      setChanged();
      notifyObservers();
   }

   
   public boolean canRedo() {
      return d_redo.size() > 0;
   }
   
   public void redo() {
      assert canRedo();
      DescribedTask tsk = d_redo.pop();
      // With isRedo set, exec returns the task to the undo stack and leaves the rest of the redo
      // stack alone.
      exec(tsk, true);
   }
   
   public void redoThrough(Task task) {
      assert canRedo();
      
      int est = throughEst(d_redo.toList(), task);
      switch (est) {
         case Task.SHORT:
            break;
         case Task.MEDIUM:
            Application.getApp().beginWaitCursor();
            break;
         case Task.LONG:
            break;
         default:
            assert false;
      }
         
      Task lastRedone = null;
      while (d_redo.size() > 0 && lastRedone != task) {
         DescribedTask tsk = d_redo.pop();
         assert tsk.task.canUndo();
         // Unlike redo, each task runs directly rather than through exec or run.
         tsk.task.run();
         d_undo.push(tsk);
         lastRedone = tsk.task;
      }
      
      switch (est) {
         case Task.SHORT:
            break;
         case Task.MEDIUM:
            Application.getApp().endWaitCursor();
            break;
         case Task.LONG:
            break;
         default:
            assert false; 
      }
    
      setChanged();
      notifyObservers();
   }
   
   /**
    * Walks from the last list element toward the first, keeping the largest estimate and stopping
    * at the target. For [SHORT, MEDIUM, SHORT] with the target at index 1, it sees SHORT, then
    * MEDIUM, and returns MEDIUM; a null list gives SHORT.
    */
   private static int throughEst(List<DescribedTask> tasks, Task target) {
      int est = Task.SHORT;
      
      if (tasks == null) {
         return est;
      }
      
      for (int i = tasks.size() - 1; i >= 0; i--) {
         DescribedTask dt = tasks.get(i);
         
         if (dt.task.getEst() > est) {
            est = dt.task.getEst();
         }
         
         if (dt.task == target) {
            return est;
         }
      }
      
      return est;
   }
   
   public static class DescribedTask {
      public final Task task;
      public final String desc;
      
      private DescribedTask(Task t, String desc) {
         this.task = t;
         this.desc = desc;
      }
   }
}

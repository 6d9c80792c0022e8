package melvotra.util;

/** A task that does nothing; adding it to a {@link CompositeTask} is ignored. */
public final class EmptyTask implements Task {
   public static final EmptyTask INSTANCE = new EmptyTask();

   private EmptyTask() {}

   @Override
   public void run() {}

   @Override
   public boolean canUndo() {
      return true;
   }

   @Override
   public void undo() {}

   @Override
   public int getEst() {
      return SHORT;
   }

   @Override
   public boolean isMajor() {
      return false;
   }
}

package melvotra.io.nativexfer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import melvotra.util.KeyGenerator;

/** Entry point to the native side: the command manager, its key generator and its thread. */
public final class Native
{
   public static final NativeManager manager = new NativeManager();
   public static final KeyGenerator keygen = manager.getKeyGenerator();

   private Native() {}

   /** Runs the task on the native dispatch thread and waits for it. */
   public static void invokeAndWait(Runnable task)
   {
      invokeAndWait(() -> {
         task.run();
         return null;
      });
   }

   public static <T> T invokeAndWait(Callable<T> task)
   {
      try
      {
         return manager.getDispatchExecutor().submit(task).get();
      }
      catch (ExecutionException e)
      {
         if (e.getCause() instanceof RuntimeException)
            throw (RuntimeException)e.getCause();
         if (e.getCause() instanceof Error)
            throw (Error)e.getCause();
         throw new JNIException(e.getCause().getMessage(), e.getCause());
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw new JNIException("interrupted", e);
      }
   }
}

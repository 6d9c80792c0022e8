package melvotra.gui;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import javafx.application.Platform;

/**
 * Runs a task on the JavaFX thread and waits for its result, keeping the
 * Swing windows blocked (as by a modal dialog) in the meantime.
 */
public class SynchronousJFXCaller<T> {
   private final Callable<T> d_task;

   public SynchronousJFXCaller(Callable<T> task) {
      d_task = task;
   }

   /**
    * @param startTimeout how long to wait for JavaFX to start the task
    * @throws IllegalStateException if JavaFX does not start the task in time
    * @throws Exception thrown by the task
    */
   public T call(long startTimeout, TimeUnit unit) throws Exception {
      CountDownLatch started = new CountDownLatch(1);
      AtomicBoolean cancelled = new AtomicBoolean(false);
      boolean onEdt = SwingUtilities.isEventDispatchThread();
      JDialog blocker = onEdt ? new JDialog() : null;
      CountDownLatch blockerShown = new CountDownLatch(onEdt ? 1 : 0);
      FutureTask<T> task = new FutureTask<>(() -> {
         synchronized (started) {
            if (cancelled.get()) {
               return null;
            }
            started.countDown();
         }
         try {
            return d_task.call();
         } finally {
            if (blocker != null) {
               blockerShown.await();
               SwingUtilities.invokeLater(() -> blocker.setVisible(false));
            }
         }
      });
      Platform.runLater(task);
      if (!started.await(startTimeout, unit)) {
         synchronized (started) {
            if (started.getCount() > 0) {
               cancelled.set(true);
               throw new IllegalStateException("JavaFX was shut down or is unresponsive");
            }
         }
      }
      if (blocker != null) {
         blocker.setModal(true);
         blocker.setUndecorated(true);
         blocker.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
         blocker.setSize(0, 0);
         SwingUtilities.invokeLater(blockerShown::countDown);
         blocker.setVisible(true);
         blocker.dispose();
      }
      try {
         return task.get();
      } catch (ExecutionException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }
}

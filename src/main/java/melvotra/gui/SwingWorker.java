package melvotra.gui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the event dispatch thread.
 * (Not javax.swing.SwingWorker.)
 */
public abstract class SwingWorker {
   private Thread d_thread;

   public SwingWorker() {
      d_thread = new Thread(() -> {
         construct();
         SwingUtilities.invokeLater(this::finished);
      });
   }

   /** Does the work, on the worker thread. */
   public abstract Object construct();

   /** Called on the event dispatch thread once construct() has returned. */
   public void finished() {
   }

   public synchronized void start() {
      if (d_thread != null && d_thread.getState() == Thread.State.NEW) {
         d_thread.start();
      }
   }

   public synchronized void interrupt() {
      if (d_thread != null) {
         d_thread.interrupt();
      }
      d_thread = null;
   }
}

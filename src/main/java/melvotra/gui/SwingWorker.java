package melvotra.gui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the event dispatch thread.
 * (Not javax.swing.SwingWorker.)
 */
public abstract class SwingWorker {
   private Object d_value;
   private Thread d_thread;

   public SwingWorker() {
      d_thread = new Thread(() -> {
         try {
            setValue(construct());
         } finally {
            clearThread();
         }
         SwingUtilities.invokeLater(this::finished);
      });
   }

   /** Computes the value, on the worker thread. */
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

   /** Waits for construct() to end and returns its value (null if interrupted). */
   public Object get() {
      Thread t;
      while ((t = getThread()) != null) {
         try {
            t.join();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
         }
      }
      return getValue();
   }

   protected synchronized Object getValue() {
      return d_value;
   }

   private synchronized void setValue(Object value) {
      d_value = value;
   }

   private synchronized Thread getThread() {
      return d_thread;
   }

   private synchronized void clearThread() {
      d_thread = null;
   }
}

/*
 * Runs one dedicated worker thread that waits on a shared lock for a runner to be handed over,
 * runs it with this object's thread id, then waits again. The thread starts in the constructor.
 * run() stores the runner and wakes the worker. stop() clears the running flag, wakes the worker
 * and can block until the worker's loop ends and notifies back.
 */
package melvotra.util.mtproc;

import melvotra.io.TeciLogging;

public class MTListProcessorThread
{
   private final Thread d_thread;
   private final int d_threadId;
   private IRunner d_runnable;
   /**
    * Guards d_runnable and d_running, and serves as the monitor that both the worker and the
    * callers wait and notify on.
    */
   private final Object d_lock;
   private boolean d_running;


   public MTListProcessorThread(int threadId)
   {
      d_threadId = threadId;
      d_running = true;
      d_lock = new Object();
      
      d_thread = new Thread(new ThreadProc(), String.format("MTListProcessor Thread: %d", threadId));
      d_thread.start();
   }

   public long getUnderlyingThreadId()
   {
      return d_thread.getId();
   }

   public Thread getThread()
   {
      return d_thread;
   }

   public void run(IRunner runnable)
   {
      synchronized (d_lock) {
         // Only one runner is held at a time; the worker picks it up when it next checks after
         // waking.
         d_runnable = runnable;
         d_lock.notifyAll();
      }
   }

   public void stop(boolean wait)
   {
      synchronized (d_lock) {
         d_running = false;
         d_lock.notifyAll();
         if (wait) {
            try {
               // Woken by the worker's final notifyAll once its loop sees d_running false.
               d_lock.wait();
            }catch (InterruptedException ex) {
               TeciLogging.logUnhandledException(ex);
            }
         }
      }
   }

   public boolean isRunning()
   {
      synchronized (d_lock) {
         return d_running;
      }
   }

   public interface IRunner
   {
      void run(int threadId);
   }

   private class ThreadProc implements Runnable
   {
      @Override
      public void run()
      {
         synchronized (d_lock) {
            while (d_running) {
               if (d_runnable != null) {
                  // Runs while holding d_lock, so run(), stop() and isRunning() from other threads
                  // block until it returns. Clearing d_runnable afterwards keeps a later wakeup
                  // from running it again.
                  d_runnable.run(d_threadId);
                  d_runnable = null;
               }
               try {
                  d_lock.wait();
               }catch (InterruptedException ex) {
                  TeciLogging.logUnhandledException(ex);
               }
            }

            // In case anyone is waiting for this thread to stop.
            d_lock.notifyAll();
         }
      }
   }
}

/*
 * Splits an index range [0, count) across pooled threads plus the calling thread under one of
 * three schedules. The list, predicate and consumer overloads all wrap their callback as an
 * IIntProc and funnel into process(Schedule, int, IIntProc). That method resets per-call state
 * held on the instance (d_ix, d_guidedOffset, d_schedule), hands one shared Runner to numThreads -
 * 1 pool threads, and runs the last share itself. It then waits on a latch and rethrows the first
 * failure as an ExecutionException. Because that state lives on the instance, calls that overlap
 * on one instance would share it.
 */
package melvotra.util.mtproc;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

public class MTProcessor
{
   /**
    * DYNAMIC hands out single indices from an atomic counter; GUIDED hands out chunks of
    * ceil(remaining / threads) under a lock; STATIC gives each thread one fixed contiguous block.
    */
   public enum Schedule
   {
      DYNAMIC,
      GUIDED,
      STATIC};
   
   /**
    * Upper bound on participants per call, counting the calling thread.
    */
   private final int d_numThreads;
   private final AtomicInteger d_ix;
   private final Object d_guidedLock;
   private final Schedule d_defSchedule;
   private Schedule d_schedule;
   /**
    * First unclaimed GUIDED index, read and advanced only under d_guidedLock.
    */
   private int d_guidedOffset;
   private final MTListProcessorPool d_mtlpPool;


   public MTProcessor(int maxNumThreads, Schedule defSchedule, MTListProcessorPool mtlpPool)
   {
      d_numThreads = maxNumThreads;
      d_guidedLock = new Object();
      d_ix = new AtomicInteger();
      d_defSchedule = defSchedule;
      d_mtlpPool = mtlpPool;
   }
   
   public int getNumThreads()
   {
      return d_numThreads;
   }

   public Schedule getDefaultSchedule()
   {
      return d_defSchedule;
   }

   public <T> void process(List<? extends T> items, Consumer<T> proc) throws ExecutionException
   {
      process(d_defSchedule, items, proc);
   }

   public <T> void process(List<? extends T> items, Predicate<T> filter, Consumer<T> proc) throws ExecutionException
   {
      process(d_defSchedule, items, filter, proc);
   }

   public <T> void process(Schedule schedule, List<? extends T> items, Consumer<T> proc) throws ExecutionException 
   {
      // The list size is read once here; the thread number passed to the callback is dropped.
      process(schedule, items.size(), (tix, ix) -> proc.accept(items.get(ix)));
   }
   
   public <T> void process(Schedule schedule, List<? extends T> items, Predicate<T> filter, Consumer<T> proc) throws ExecutionException 
   {
      process(schedule, items.size(), (tix, ix) -> {
         T obj = items.get(ix);
         if (filter.test(obj))
            proc.accept(obj);
      });
   }
   
   public <T> void process(List<T> items, IProc<T> proc) throws ExecutionException 
   {
      process(items, proc, d_defSchedule);
   }

   public <T> void process(List<? extends T> items, IProc<T> proc, Schedule schedule) throws ExecutionException 
   {
      process(schedule, items.size(), (tix, ix) -> proc.process(items.get(ix), tix, ix));
   }
   
   public <T> void process(IIntProc proc, int count) throws ExecutionException 
   {
      process(d_defSchedule, count, proc);
   }
   
   public <T> void process(int count, IntConsumer proc) throws ExecutionException 
   {
      process(d_defSchedule, count, (tix, ix) -> proc.accept(ix));
   }
   
   public <T> void process(Schedule schedule, int count, IIntProc proc) throws ExecutionException 
   {
      // A zero count returns before any pool threads or shared state are touched.
      if (count == 0)
         return; // Nothing to process...
      
      d_ix.set(0);
      d_guidedOffset = 0;
      d_schedule = schedule;
      // Never more threads than items: with count 3 and 8 allowed, 2 pool threads plus the caller
      // run.
      int numThreads = Math.min(count, d_numThreads);
      List<MTListProcessorThread> threads = d_mtlpPool.getThreads(numThreads - 1);
      // Every participant, caller included, counts down exactly once, even after a throw, so await
      // returns when all have finished.
      CountDownLatch countDown = new CountDownLatch(numThreads);
      Runner runner = new Runner(this, proc, count, countDown, numThreads);

      // Launch all launchable threads...
      for (int m = 0; m < (numThreads - 1); m++) {
         MTListProcessorThread mtlpThread = threads.get(m);
         mtlpThread.run(runner);
      }
      
      // Finally, run it in this thread...
      runner.run(numThreads - 1);
      try {
         // An interrupt is printed, not rethrown, and the failure check below still runs.
         countDown.await();
      }catch (InterruptedException ex) {
         ex.printStackTrace();
      }
      if (runner.d_caughtException != null)
         throw new ExecutionException(runner.d_caughtException);
   }

   /**
    * Gets the next item index and item count to process.  Only the DYNAMIC schedule is supported; for
    * other schedules null is returned.
    * 
    * @param threadNum The thread to get the item index for.
    * @return An item index and item count to be operated on, or null.
    */
   protected int[] getNextProcParams(int threadNum)
   {
      // Each DYNAMIC call consumes an index from the same counter the Runner loop claims from.
      switch (d_schedule) {
         case DYNAMIC:
            return new int[] { d_ix.getAndIncrement(), 1};
            
         case STATIC:
         case GUIDED:
         default:
            return null;
      }
   }
   
   /**
    * One instance is shared by every thread of a call, so only the first Throwable is kept and
    * reported.
    */
   protected static class Runner implements MTListProcessorThread.IRunner
   {
      private final MTProcessor d_processor;
      private final IIntProc d_currProc;
      private final int d_count;
      private final int d_numThreads;
      private Throwable d_caughtException;
      private final CountDownLatch d_countDown;

      public Runner(MTProcessor processor, IIntProc currProc, int count, CountDownLatch countDown, int numThreads)
      {
         d_caughtException = null;
         d_processor = processor;
         d_currProc = currProc;
         d_count = count;
         d_numThreads = numThreads;
         d_countDown = countDown;
      }

      @Override
      public void run(int threadId)
      {
         try {
            process(threadId);
         }catch (Throwable t) {
            synchronized (this) {
               if (d_caughtException == null)
                  d_caughtException = t;
            }
         }
         d_countDown.countDown();
      }

      protected void process(int threadNum)
      {
         int listSize = d_count;
         int numThreads = d_numThreads;
         AtomicInteger d_ix = d_processor.d_ix;
         Object d_guidedLock = d_processor.d_guidedLock;
         
         switch(d_processor.d_schedule) {
            case DYNAMIC:
            do {
               // getAndIncrement gives each index to exactly one thread; threads stop once the
               // counter passes listSize.
               int ix = d_ix.getAndIncrement();
               if (ix >= listSize)
                  return; // Done!
               d_currProc.process(threadNum, ix);
            }while(true);
         
            case GUIDED:
            do {
               int offset;
               int remaining;
               int count;
               
               synchronized (d_guidedLock) {
                  offset = d_processor.d_guidedOffset;
                  remaining = listSize - offset;
                  if (remaining == 0)
                     return;
                  
                  // With 10 items and 3 threads, chunks come out as 4, 2, 2, 1, 1, then remaining
                  // reaches 0 and every thread returns.
                  count = (int)Math.ceil((double)remaining / (double)numThreads);
                  assert remaining == 0 || count <= remaining;
                  
                  d_processor.d_guidedOffset += count;
               }
               
               // The claimed chunk runs outside the lock so other threads can claim theirs
               // meanwhile.
               int end = offset + count;
               for (int m = offset; m < end; m++)
                  d_currProc.process(threadNum, m);
            }while (true);
         
            case STATIC:
            {
               // With 10 items and 3 threads: count 3, remaining 1. Thread 0 gets indices 0 to 3,
               // thread 1 gets 4 to 6 (offset 3 + 1), and thread 2 gets 7 to 9 (offset 6 + 1).
               int count = listSize / numThreads;
               int remaining = listSize % numThreads;
         
               // The first < remaining will have an extra element.
               if (threadNum < remaining)
                  count++;

               int offset = count * threadNum;
               if (threadNum >= remaining)
                  offset += remaining;
         
               int end = offset + count;
               for (int m = offset; m < end; m++)
                  d_currProc.process(threadNum, m);
            }
            break;
         } // Switch on schedule...
      }
   }
   
   public interface IProc<T>
   {
      void process(T item, int threadNum, int ix);
   }

   public interface IIntProc
   {
      /**
       * threadNum is in [0, numThreads) and ix is in [0, count).
       */
      void process(int threadNum, int ix);
   }
}

package melvotra.util.mtproc;

import java.util.ArrayList;
import java.util.List;

/** Keeps the worker threads of {@link MTProcessor}s, creating them as more are needed. */
public class MTListProcessorPool {
   private final List<MTListProcessorThread> d_threads = new ArrayList<>();

   /** @return count running threads, with thread ids 0 to count - 1 */
   public synchronized List<MTListProcessorThread> getThreads(int count) {
      while (d_threads.size() < count)
         d_threads.add(new MTListProcessorThread(d_threads.size()));
      for (int i = 0; i < count; i++)
         if (!d_threads.get(i).isRunning())
            d_threads.set(i, new MTListProcessorThread(i));
      return new ArrayList<>(d_threads.subList(0, count));
   }
}

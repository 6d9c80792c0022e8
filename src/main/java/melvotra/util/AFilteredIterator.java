package melvotra.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator over the elements of a base iterator that {@link #accept} approves. */
public abstract class AFilteredIterator<T, B> implements Iterator<T> {
   private final Iterator<? extends B> d_baseIt;
   private B d_next;
   private boolean d_hasNext;

   protected AFilteredIterator(Iterator<? extends B> baseIt) {
      d_baseIt = baseIt;
   }

   protected abstract boolean accept(B obj);

   @Override
   public boolean hasNext() {
      while (!d_hasNext && d_baseIt.hasNext()) {
         B obj = d_baseIt.next();
         if (accept(obj)) {
            d_next = obj;
            d_hasNext = true;
         }
      }
      return d_hasNext;
   }

   @Override
   @SuppressWarnings("unchecked")
   public T next() {
      if (!hasNext()) throw new NoSuchElementException();
      d_hasNext = false;
      T result = (T)d_next;
      d_next = null;
      return result;
   }

   /** Removes the last returned element; only valid before the next call to {@link #hasNext}. */
   @Override
   public void remove() {
      if (d_hasNext) throw new IllegalStateException();
      d_baseIt.remove();
   }
}

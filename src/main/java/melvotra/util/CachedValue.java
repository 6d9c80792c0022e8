package melvotra.util;

import java.util.function.Supplier;

/** A value computed on first use and kept until cleared. */
public class CachedValue<T> implements Cloneable {
   private volatile boolean d_cached;
   private volatile T d_value;

   /** @return the cached value, computed by the supplier when not cached */
   public T get(Supplier<? extends T> supplier) {
      if (!d_cached) {
         synchronized (this) {
            if (!d_cached) {
               d_value = supplier.get();
               d_cached = true;
            }
         }
      }
      return d_value;
   }

   public T computeIfAbsent(Supplier<? extends T> supplier) {
      return get(supplier);
   }

   public synchronized void set(T value) {
      d_value = value;
      d_cached = true;
   }

   public synchronized void clear() {
      d_cached = false;
      d_value = null;
   }

   public boolean isCached() {
      return d_cached;
   }

   @Override
   @SuppressWarnings("unchecked")
   public CachedValue<T> clone() {
      try {
         return (CachedValue<T>)super.clone();
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }
}

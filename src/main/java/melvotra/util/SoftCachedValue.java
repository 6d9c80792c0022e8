package melvotra.util;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/** A value computed on use and held by a soft reference, so memory shortage may drop it. */
public class SoftCachedValue<T> {
   private volatile SoftReference<T> d_ref;

   /** @return the cached value, computed again by the supplier when dropped */
   public synchronized T get(Supplier<? extends T> supplier) {
      T value = d_ref != null ? d_ref.get() : null;
      if (value == null) {
         value = supplier.get();
         d_ref = new SoftReference<>(value);
      }
      return value;
   }
}

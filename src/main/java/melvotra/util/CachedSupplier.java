package melvotra.util;

import java.util.function.Supplier;

/** A supplier that asks the supplier it wraps only once. */
public class CachedSupplier<T> implements Supplier<T> {
   private final Supplier<? extends T> d_supplier;
   private final CachedValue<T> d_value = new CachedValue<>();

   public CachedSupplier(Supplier<? extends T> supplier) {
      d_supplier = supplier;
   }

   @Override
   public T get() {
      return d_value.get(d_supplier);
   }
}

package melvotra.util;

import java.util.AbstractList;
import java.util.RandomAccess;
import java.util.function.IntFunction;

/** A read-only list whose elements are computed from their index. */
public class ListFromFunction<T> extends AbstractList<T> implements RandomAccess {
   private final IntFunction<T> d_getter;
   private final int d_size;

   public ListFromFunction(IntFunction<T> getter, int size) {
      d_getter = getter;
      d_size = size;
   }

   @Override
   public T get(int index) {
      if (index < 0 || index >= d_size) throw new IndexOutOfBoundsException(index);
      return d_getter.apply(index);
   }

   @Override
   public int size() {
      return d_size;
   }
}

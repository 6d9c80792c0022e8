package melvotra.util;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** A read-only view of a list repeated end to end a number of times. */
public class RepeatedList<T> extends AbstractList<T> implements RandomAccess {
   private final List<T> d_list;
   private final int d_times;

   public RepeatedList(List<T> list, int times) {
      d_list = list;
      d_times = times;
   }

   @Override
   public T get(int index) {
      if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(index);
      return d_list.get(index % d_list.size());
   }

   @Override
   public int size() {
      return d_list.size() * d_times;
   }
}

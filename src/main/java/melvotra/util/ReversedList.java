package melvotra.util;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** A view of a list in reverse order. */
public class ReversedList<T> extends AbstractList<T> implements RandomAccess {
   private final List<T> d_list;

   public ReversedList(List<T> list) {
      d_list = list;
   }

   public List<T> getReversedList() {
      return d_list;
   }

   @Override
   public T get(int index) {
      return d_list.get(d_list.size() - 1 - index);
   }

   @Override
   public T set(int index, T element) {
      return d_list.set(d_list.size() - 1 - index, element);
   }

   @Override
   public int size() {
      return d_list.size();
   }
}

package melvotra.util;

import java.util.List;

/** A read-only view of a list repeated end to end a number of times. */
public class RepeatedList<T> extends ListFromFunction<T> {
   public RepeatedList(List<T> list, int times) {
      super(ix -> list.get(ix % list.size()), list.size() * times);
   }
}

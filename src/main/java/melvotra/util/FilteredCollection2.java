package melvotra.util;

import java.util.Collection;
import java.util.function.Predicate;

/** A live view of the elements of a collection that pass a filter. */
public class FilteredCollection2<T> extends FilteredCollection<T> {
   public FilteredCollection2(Collection<? extends T> coll, Predicate<? super T> filter) {
      super(coll, null, filter);
   }
}

package melvotra.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/** A live view of the elements of another collection that pass a filter. */
public interface IFilteredCollection<T> extends Set<T> {
   Collection<?> getUnfiltered();

   Predicate<? super T> getFilter();
}

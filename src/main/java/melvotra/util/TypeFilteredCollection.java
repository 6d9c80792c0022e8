package melvotra.util;

import java.util.Collection;

/** A live view of the elements of a collection that are of a type. */
public class TypeFilteredCollection<T> extends FilteredCollection<T> {
   public TypeFilteredCollection(Collection<?> coll, Class<T> type) {
      super(coll, type, Predicates.alwaysTrue());
   }
}

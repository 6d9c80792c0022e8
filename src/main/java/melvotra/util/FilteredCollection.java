package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

/** A live view of the elements of a collection that are of a type and pass a filter. */
public class FilteredCollection<T> extends AbstractSet<T> implements IFilteredCollection<T> {
   private final Collection<?> d_coll;
   private final Class<T> d_type;
   private final Predicate<? super T> d_filter;

   public FilteredCollection(Collection<?> coll, Class<T> type, Predicate<? super T> filter) {
      d_coll = coll;
      d_type = type;
      d_filter = filter;
   }

   @SuppressWarnings("unchecked")
   protected boolean accept(Object obj) {
      return (d_type == null || d_type.isInstance(obj)) && d_filter.test((T)obj);
   }

   @Override
   public Collection<?> getUnfiltered() {
      return d_coll;
   }

   @Override
   public Predicate<? super T> getFilter() {
      return d_type == null ? d_filter : (Predicate<T>)this::accept;
   }

   @Override
   public Iterator<T> iterator() {
      return new AFilteredIterator<T, Object>(d_coll.iterator()) {
         @Override
         protected boolean accept(Object obj) {
            return FilteredCollection.this.accept(obj);
         }
      };
   }

   @Override
   public boolean contains(Object obj) {
      return accept(obj) && d_coll.contains(obj);
   }

   @Override
   public boolean isEmpty() {
      return !iterator().hasNext();
   }

   @Override
   public int size() {
      int count = 0;
      for (Object obj : d_coll)
         if (accept(obj)) count++;
      return count;
   }
}

package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/** A live view of the concatenated elements that each element of a collection maps to. */
public class FlatMappedCollection<I, O> extends AbstractCollection<O> {
   private final Collection<I> d_coll;
   private final Function<I, ? extends Iterator<? extends O>> d_mapper;

   public FlatMappedCollection(Collection<I> coll, Function<I, ? extends Iterator<? extends O>> mapper) {
      d_coll = coll;
      d_mapper = mapper;
   }

   @Override
   public Iterator<O> iterator() {
      Iterator<I> outer = d_coll.iterator();
      return new Iterator<O>() {
         private Iterator<? extends O> d_inner = Collections.emptyIterator();

         @Override
         public boolean hasNext() {
            while (!d_inner.hasNext() && outer.hasNext())
               d_inner = d_mapper.apply(outer.next());
            return d_inner.hasNext();
         }

         @Override
         public O next() {
            if (!hasNext()) throw new NoSuchElementException();
            return d_inner.next();
         }
      };
   }

   @Override
   public int size() {
      int count = 0;
      for (Iterator<O> it = iterator(); it.hasNext(); it.next())
         count++;
      return count;
   }
}

package melvotra.geometry.search;

import java.util.Collection;

/**
 * Collects the objects found by a search.
 */
public class CollResult<T> implements IResult<T> {
   private final Collection<? super T> d_coll;

   public CollResult(Collection<? super T> coll) {
      d_coll = coll;
   }

   @Override
   public void mark(T obj, Containment ctmt) {
      if (ctmt.positive) {
         d_coll.add(obj);
      }
   }
}

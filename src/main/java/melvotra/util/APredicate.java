package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A serializable predicate that can also be asked which objects it filters out. */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
   private static final long serialVersionUID = 1L;

   /** @return whether the object is filtered out, the opposite of {@link #test} */
   public boolean shouldFilter(T obj) {
      return !test(obj);
   }
}

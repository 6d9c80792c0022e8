package melvotra.util;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/** Static factories and combinators of {@link Predicate}s. */
public class Predicates {
   private static final Predicate<Object> ALWAYS_TRUE = new Const(true);
   private static final Predicate<Object> ALWAYS_FALSE = new Const(false);

   /** Raw, so that it can also be cast to a predicate of any type. */
   @SuppressWarnings("rawtypes")
   public static <T> Predicate alwaysTrue() {
      return ALWAYS_TRUE;
   }

   @SuppressWarnings("rawtypes")
   public static <T> Predicate alwaysFalse() {
      return ALWAYS_FALSE;
   }

   public static boolean alwaysTrue(Predicate<?> p) {
      return p == ALWAYS_TRUE;
   }

   public static boolean alwaysFalse(Predicate<?> p) {
      return p == ALWAYS_FALSE;
   }

   /** @return the conjunction of both, short-cut when either is constant */
   @SuppressWarnings("unchecked")
   public static <T> Predicate<T> and(Predicate<? super T> p1, Predicate<? super T> p2) {
      if (alwaysTrue(p1) || alwaysFalse(p2)) return (Predicate<T>)p2;
      if (alwaysTrue(p2) || alwaysFalse(p1)) return (Predicate<T>)p1;
      return ((Predicate<T>)p1).and(p2);
   }

   /** @return the disjunction of both, short-cut when either is constant */
   @SuppressWarnings("unchecked")
   public static <T> Predicate<T> or(Predicate<? super T> p1, Predicate<? super T> p2) {
      if (alwaysFalse(p1) || alwaysTrue(p2)) return (Predicate<T>)p2;
      if (alwaysFalse(p2) || alwaysTrue(p1)) return (Predicate<T>)p1;
      return ((Predicate<T>)p1).or(p2);
   }

   /** @return a predicate that remembers the result of the given one for each object tested */
   public static <T> Predicate<T> cache(Predicate<? super T> p) {
      Map<T, Boolean> results = new WeakHashMap<>();
      return obj -> {
         synchronized (results) {
            return results.computeIfAbsent(obj, p::test);
         }
      };
   }

   private static final class Const extends APredicate<Object> {
      private static final long serialVersionUID = 1L;

      private final boolean d_result;

      Const(boolean result) {
         d_result = result;
      }

      @Override
      public boolean test(Object obj) {
         return d_result;
      }

      @Override
      public Predicate<Object> negate() {
         return d_result ? ALWAYS_FALSE : ALWAYS_TRUE;
      }

      private Object readResolve() {
         return d_result ? ALWAYS_TRUE : ALWAYS_FALSE;
      }
   }
}

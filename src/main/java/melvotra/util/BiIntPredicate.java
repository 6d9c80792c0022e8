package melvotra.util;

/** A predicate of two ints. */
@FunctionalInterface
public interface BiIntPredicate {
   boolean test(int i1, int i2);
}

package melvotra.util;

/** A predicate of two doubles. */
@FunctionalInterface
public interface BiDoublePredicate {
   boolean test(double d1, double d2);
}

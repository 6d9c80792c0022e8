package melvotra.util;

/** A comparison of two ints, as {@link java.util.Comparator#compare}. */
@FunctionalInterface
public interface IntComparator {
   int compare(int i1, int i2);
}

package melvotra.util;

/** A function of a current count and its maximum. */
@FunctionalInterface
public interface BiIntFunction<R> {
   R apply(int curr, int max);
}

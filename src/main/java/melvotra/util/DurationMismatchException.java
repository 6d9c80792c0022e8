package melvotra.util;

/** Thrown when two signals of different durations are combined. */
public class DurationMismatchException extends RuntimeException {
   private static final long serialVersionUID = 1L;
}

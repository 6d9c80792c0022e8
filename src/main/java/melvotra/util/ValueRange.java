package melvotra.util;

import java.util.function.Predicate;

/** A range of allowed values: tests values, clamps them into the range and describes it. */
public interface ValueRange<T> extends Predicate<T> {

   /** @return a range that accepts every value */
   @SuppressWarnings("unchecked")
   public static <T> ValueRange<T> unbounded() {
      return (ValueRange<T>)Unbounded.INSTANCE;
   }

   boolean checkValue(T value);

   /** @return the value moved into the range, or null if it cannot be */
   T clampValue(T value);

   boolean checksMin();

   boolean checksMax();

   default boolean isBounded() {
      return checksMin() || checksMax();
   }

   String describeRange();

   String describeError(String name);

   String format(Object value);

   /** @return this range moved by the amount */
   ValueRange<T> offset(T amount);

   /** @return this range with its bounds multiplied by the factor */
   ValueRange<T> scale(T factor);

   @SuppressWarnings("rawtypes")
   final class Unbounded implements ValueRange, java.io.Serializable {
      private static final long serialVersionUID = 1L;
      static final Unbounded INSTANCE = new Unbounded();

      private Unbounded() {}

      @Override public boolean test(Object value) { return true; }
      @Override public boolean checkValue(Object value) { return true; }
      @Override public Object clampValue(Object value) { return value; }
      @Override public boolean checksMin() { return false; }
      @Override public boolean checksMax() { return false; }
      @Override public String describeRange() { return ""; }
      @Override public String describeError(String name) { return ""; }
      @Override public String format(Object value) { return String.valueOf(value); }
      @Override public ValueRange offset(Object amount) { return this; }
      @Override public ValueRange scale(Object factor) { return this; }
      private Object readResolve() { return INSTANCE; }
   }
}

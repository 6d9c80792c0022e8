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
      private Object readResolve() { return INSTANCE; }
   }
}

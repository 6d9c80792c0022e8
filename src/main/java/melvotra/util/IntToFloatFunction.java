package melvotra.util;

/** A function from an int to a float. */
@FunctionalInterface
public interface IntToFloatFunction {
   float applyAsFloat(int value);
}

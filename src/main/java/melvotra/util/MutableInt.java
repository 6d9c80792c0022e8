package melvotra.util;

/** An int that can be changed in place, e.g. from lambdas. */
public class MutableInt {
   private int d_value;

   public MutableInt(int value) {
      d_value = value;
   }

   /** @return the value before incrementing it */
   public int postInc() {
      return d_value++;
   }
}

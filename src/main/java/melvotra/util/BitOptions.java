package melvotra.util;

/** A set of option flags held as bits of an int. */
public class BitOptions {
   private final int d_options;

   public BitOptions(int options) {
      d_options = options;
   }

   /** @return whether all bits of the mask are set */
   public boolean get(int mask) {
      return (d_options & mask) == mask;
   }
}

/*
 * A pair whose equality ignores order, so (a, b) equals (b, a).
 */
package melvotra.util;

import java.util.Objects;

public class UnorderedPair<T1, T2> extends Pair<T1, T2> {

   private static final long serialVersionUID = 8179362397150693723L;

   public UnorderedPair(T1 o1, T2 o2) {
      super(o1, o2);
   }

   @Override
   public boolean equals(Object obj) {
      // Only another UnorderedPair can be equal; a plain Pair never is.
      if (!(obj instanceof UnorderedPair)) return false;
      
      UnorderedPair<?,?> pair = (UnorderedPair<?,?>)obj;
      return  Objects.equals(v1, pair.v1) && Objects.equals(v2, pair.v2) ||
               Objects.equals(v1, pair.v2) && Objects.equals(v2, pair.v1);
   }

   @Override
   public int hashCode() {
      // Summing the two hashes gives swapped pairs the same hash, which keeps hashCode consistent
      // with equals.
      return Objects.hashCode(v1) + Objects.hashCode(v2);
   }
}

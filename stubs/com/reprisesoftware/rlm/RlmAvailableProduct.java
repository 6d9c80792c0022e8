/* Stand-in for the RLM licence client (Reprise License Manager), which can't be had here.
 * A product that a licence server offers; the stand-in server offers none. */
package com.reprisesoftware.rlm;

public class RlmAvailableProduct {
   private final int d_count;
   private final int d_inUse;

   public RlmAvailableProduct(int count, int inUse) {
      d_count = count;
      d_inUse = inUse;
   }

   public int getCount() {
      return d_count;
   }

   public int getCurrentInUse() {
      return d_inUse;
   }
}

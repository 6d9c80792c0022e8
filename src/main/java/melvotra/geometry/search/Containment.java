package melvotra.geometry.search;

/**
 * How a searched object lies against a search test.
 */
public enum Containment {
   INSIDE(true), OUTSIDE(false), INTERSECTS(true);

   /** True if at least part of the object passes the test. */
   public final boolean positive;

   private Containment(boolean positive) {
      this.positive = positive;
   }
}

package melvotra.geometry;

/**
 * The older int form of {@link melvotra.geometry.search.Containment}.
 */
public final class Containment {
   public static final int OUTSIDE = 0;
   public static final int INSIDE = 1;
   public static final int INTERSECTS = 2;

   private Containment() {
   }

   public static int convert(melvotra.geometry.search.Containment ctmt) {
      switch (ctmt) {
      case INSIDE:
         return INSIDE;
      case INTERSECTS:
         return INTERSECTS;
      default:
         return OUTSIDE;
      }
   }
}

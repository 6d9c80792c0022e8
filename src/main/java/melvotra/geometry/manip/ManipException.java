package melvotra.geometry.manip;

/**
 * A manipulation that cannot be carried out, e.g. one that would leave invalid geometry.
 */
public class ManipException extends Exception {
   private static final long serialVersionUID = 1L;

   public ManipException() {
   }
}

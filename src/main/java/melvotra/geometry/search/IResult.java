package melvotra.geometry.search;

/**
 * Receives the objects a search finds, with how they lie against the test.
 */
@FunctionalInterface
public interface IResult<T> {
   public void mark(T obj, Containment ctmt);
}

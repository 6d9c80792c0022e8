package melvotra.geometry.search;

/**
 * A search test, e.g. a ray or a volume, classifying bounds of type T.
 */
@FunctionalInterface
public interface ITest<T> {
   public Containment test(T bounds);
}

package melvotra.geometry.search;

/**
 * A searchable collection of objects of type T with bounds of type B.
 */
public interface IContainer<T, B> {
   /** Marks in result each object whose bounds pass test. */
   public void find(ITest<B> test, IResult<? super T> result);
}

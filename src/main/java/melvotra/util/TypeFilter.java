package melvotra.util;

/** Accepts the objects that are instances of a type. */
public class TypeFilter<T> extends APredicate<T> {
   private static final long serialVersionUID = 1L;

   private final Class<?> d_type;

   public TypeFilter(Class<?> type) {
      d_type = type;
   }

   @Override
   public boolean test(T obj) {
      return d_type.isInstance(obj);
   }
}

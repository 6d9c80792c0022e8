package melvotra.util;

import java.util.Objects;

/** Hashes with the objects' own equals and hashCode. */
public class JavaHasher<T> implements IHasher<T> {
   private static final long serialVersionUID = 1L;

   public static final JavaHasher INSTANCE = new JavaHasher();

   @Override
   public boolean equal(T obj, Object other) {
      return Objects.equals(obj, other);
   }

   @Override
   public int hash(T obj) {
      return Objects.hashCode(obj);
   }
}

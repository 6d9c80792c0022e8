package melvotra.util;

/** Hashes by object identity. */
public class IdentityHasher<T> implements IHasher<T> {
   private static final long serialVersionUID = 1L;

   public static final IdentityHasher INSTANCE = new IdentityHasher();

   @Override
   public boolean equal(T obj, Object other) {
      return obj == other;
   }

   @Override
   public int hash(T obj) {
      return System.identityHashCode(obj);
   }
}

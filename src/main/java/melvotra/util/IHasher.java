package melvotra.util;

import java.io.Serializable;

/** A hashing strategy: how objects are compared and hashed by the collections using it. */
public interface IHasher<T> extends Serializable {
   boolean equal(T obj, Object other);

   int hash(T obj);
}

package melvotra.util;

import java.util.Collection;
import java.util.IdentityHashMap;

/** A set that compares elements by identity. */
public class IdentityHashSet<T> extends MapSet<T> {
   private static final long serialVersionUID = 1L;

   public IdentityHashSet() {
      super(new IdentityHashMap<>());
   }

   public IdentityHashSet(int expectedSize) {
      super(new IdentityHashMap<>(expectedSize));
   }

   public IdentityHashSet(Collection<? extends T> objs) {
      this(objs.size());
      addAll(objs);
   }
}

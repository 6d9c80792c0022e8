package melvotra.util;

import java.util.Collection;

/** A set that compares elements by identity and keeps them in insertion order. */
public class LinkedIdentityHashSet<T> extends MapSet<T> {
   private static final long serialVersionUID = 1L;

   public LinkedIdentityHashSet() {
      super(new LinkedIdentityHashMap<>());
   }

   public LinkedIdentityHashSet(int initCapacity) {
      super(new LinkedIdentityHashMap<>(initCapacity));
   }

   public LinkedIdentityHashSet(Collection<? extends T> objs) {
      this(Math.max(16, objs.size() * 4 / 3 + 1));
      addAll(objs);
   }
}

package melvotra.util;

import java.util.WeakHashMap;

/** A set holding its elements by weak references: elements no longer used elsewhere drop out. */
public class WeakHashSet<T> extends MapSet<T> {
   private static final long serialVersionUID = 1L;

   public WeakHashSet() {
      super(new WeakHashMap<>());
   }
}

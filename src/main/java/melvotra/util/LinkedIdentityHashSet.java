package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set that compares elements by identity and keeps them in insertion order. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final LinkedIdentityHashMap<T, Boolean> d_map;

   public LinkedIdentityHashSet() {
      d_map = new LinkedIdentityHashMap<>();
   }

   public LinkedIdentityHashSet(int initCapacity) {
      d_map = new LinkedIdentityHashMap<>(initCapacity);
   }

   public LinkedIdentityHashSet(Collection<? extends T> objs) {
      this(Math.max(16, objs.size() * 4 / 3 + 1));
      addAll(objs);
   }

   @Override
   public boolean add(T obj) {
      return d_map.put(obj, Boolean.TRUE) == null;
   }

   @Override
   public boolean contains(Object obj) {
      return d_map.containsKey(obj);
   }

   @Override
   public boolean remove(Object obj) {
      return d_map.remove(obj) != null;
   }

   @Override
   public void clear() {
      d_map.clear();
   }

   @Override
   public Iterator<T> iterator() {
      return d_map.keySet().iterator();
   }

   @Override
   public int size() {
      return d_map.size();
   }
}

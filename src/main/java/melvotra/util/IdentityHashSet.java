package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares elements by identity. */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final IdentityHashMap<T, Boolean> d_map;

   public IdentityHashSet() {
      d_map = new IdentityHashMap<>();
   }

   public IdentityHashSet(int expectedSize) {
      d_map = new IdentityHashMap<>(expectedSize);
   }

   public IdentityHashSet(Collection<? extends T> objs) {
      this(objs.size());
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

package melvotra.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/** A set holding its elements by weak references: elements no longer used elsewhere drop out. */
public class WeakHashSet<T> extends AbstractSet<T> {
   private final WeakHashMap<T, Boolean> d_map = new WeakHashMap<>();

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

package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/** A set held as the keys of a map, which decides how elements compare and in what order they come. */
abstract class MapSet<T> extends AbstractSet<T> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final Map<T, Boolean> d_map;

   MapSet(Map<T, Boolean> map) {
      d_map = map;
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

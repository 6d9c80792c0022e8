package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A small insertion-ordered map held in two lists, for maps of a few entries. */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final ArrayList<K> d_keys = new ArrayList<>(2);
   private final ArrayList<V> d_vals = new ArrayList<>(2);

   public ListMap() {
   }

   public ListMap(Map<? extends K, ? extends V> map) {
      putAll(map);
   }

   private int indexOf(Object key) {
      for (int i = 0; i < d_keys.size(); i++)
         if (Objects.equals(d_keys.get(i), key)) return i;
      return -1;
   }

   @Override
   public int size() {
      return d_keys.size();
   }

   @Override
   public boolean containsKey(Object key) {
      return indexOf(key) >= 0;
   }

   @Override
   public V get(Object key) {
      int ix = indexOf(key);
      return ix < 0 ? null : d_vals.get(ix);
   }

   @Override
   public V put(K key, V value) {
      int ix = indexOf(key);
      if (ix >= 0) return d_vals.set(ix, value);
      d_keys.add(key);
      d_vals.add(value);
      return null;
   }

   @Override
   public V remove(Object key) {
      int ix = indexOf(key);
      if (ix < 0) return null;
      d_keys.remove(ix);
      return d_vals.remove(ix);
   }

   @Override
   public void clear() {
      d_keys.clear();
      d_vals.clear();
   }

   @Override
   public Set<Map.Entry<K, V>> entrySet() {
      return new AbstractSet<Map.Entry<K, V>>() {
         @Override
         public Iterator<Map.Entry<K, V>> iterator() {
            return new Iterator<Map.Entry<K, V>>() {
               private int d_ix = 0;

               @Override
               public boolean hasNext() {
                  return d_ix < d_keys.size();
               }

               @Override
               public Map.Entry<K, V> next() {
                  int ix = d_ix++;
                  return new SimpleEntry<K, V>(d_keys.get(ix), d_vals.get(ix)) {
                     private static final long serialVersionUID = 1L;

                     @Override
                     public V setValue(V value) {
                        super.setValue(value);
                        return d_vals.set(ix, value);
                     }
                  };
               }

               @Override
               public void remove() {
                  d_ix--;
                  d_keys.remove(d_ix);
                  d_vals.remove(d_ix);
               }
            };
         }

         @Override
         public int size() {
            return d_keys.size();
         }
      };
   }
}

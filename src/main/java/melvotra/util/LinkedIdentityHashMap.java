package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that compares keys by identity and keeps them in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
   private static final long serialVersionUID = 1L;

   private final LinkedHashMap<IdKey<K>, V> d_map;

   public LinkedIdentityHashMap() {
      d_map = new LinkedHashMap<>();
   }

   public LinkedIdentityHashMap(int initCapacity) {
      d_map = new LinkedHashMap<>(initCapacity);
   }

   @Override
   public int size() {
      return d_map.size();
   }

   @Override
   public boolean containsKey(Object key) {
      return d_map.containsKey(new IdKey<>(key));
   }

   @Override
   public V get(Object key) {
      return d_map.get(new IdKey<>(key));
   }

   @Override
   public V put(K key, V value) {
      return d_map.put(new IdKey<>(key), value);
   }

   @Override
   public V remove(Object key) {
      return d_map.remove(new IdKey<>(key));
   }

   @Override
   public void clear() {
      d_map.clear();
   }

   @Override
   public Set<Map.Entry<K, V>> entrySet() {
      return new AbstractSet<Map.Entry<K, V>>() {
         @Override
         public Iterator<Map.Entry<K, V>> iterator() {
            Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
            return new Iterator<Map.Entry<K, V>>() {
               @Override
               public boolean hasNext() {
                  return it.hasNext();
               }

               @Override
               public Map.Entry<K, V> next() {
                  Map.Entry<IdKey<K>, V> e = it.next();
                  return new SimpleEntry<K, V>(e.getKey().obj, e.getValue()) {
                     private static final long serialVersionUID = 1L;

                     @Override
                     public V setValue(V value) {
                        super.setValue(value);
                        return e.setValue(value);
                     }
                  };
               }

               @Override
               public void remove() {
                  it.remove();
               }
            };
         }

         @Override
         public int size() {
            return d_map.size();
         }

         @Override
         public void clear() {
            d_map.clear();
         }
      };
   }

   private static final class IdKey<K> implements Serializable {
      private static final long serialVersionUID = 1L;

      final K obj;

      IdKey(K obj) {
         this.obj = obj;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof IdKey && ((IdKey<?>)o).obj == obj;
      }

      @Override
      public int hashCode() {
         return System.identityHashCode(obj);
      }
   }
}

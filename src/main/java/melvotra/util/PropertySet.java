package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A property set backed by a map from property key to value. */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   private HashMap<Object, Object> d_map = new HashMap<>();

   @Override
   @SuppressWarnings("unchecked")
   public <T> T get(Prop<T> prop) {
      synchronized (d_map) {
         return d_map.containsKey(prop.key) ? (T)d_map.get(prop.key) : prop.defVal;
      }
   }

   @Override
   public <T> void set(Prop<T> prop, T val) {
      synchronized (d_map) {
         d_map.put(prop.key, val);
      }
   }

   @Override
   public <T> boolean isDefined(Prop<T> prop) {
      synchronized (d_map) {
         return d_map.containsKey(prop.key);
      }
   }

   @Override
   public <T> void remove(Prop<T> prop) {
      synchronized (d_map) {
         d_map.remove(prop.key);
      }
   }

   @Override
   public Set<?> getDefinedKeys() {
      return d_map.keySet();
   }

   public void clear() {
      synchronized (d_map) {
         d_map.clear();
      }
   }

   public int size() {
      return d_map.size();
   }

   public Map<Object, Object> getMap() {
      return d_map;
   }

   /** @return a hash of the values of the given properties, consistent with {@link #compare} */
   public int hash(Collection<? extends Prop<?>> props) {
      int hash = 0;
      for (Prop<?> p : props)
         hash += p.hashCode() ^ Objects.hashCode(get(p));
      return hash;
   }

   @Override
   @SuppressWarnings("unchecked")
   public PropertySet clone() {
      try {
         PropertySet clone = (PropertySet)super.clone();
         synchronized (d_map) {
            clone.d_map = (HashMap<Object, Object>)d_map.clone();
         }
         return clone;
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + d_map;
   }
}

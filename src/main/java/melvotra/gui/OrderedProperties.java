package melvotra.gui;

import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A copy of properties that are stored sorted by key.
 */
public class OrderedProperties extends Properties {
   private static final long serialVersionUID = 1L;

   public OrderedProperties(Properties props) {
      for (String key : props.stringPropertyNames()) {
         put(key, props.getProperty(key));
      }
   }

   @Override
   public Set<Map.Entry<Object, Object>> entrySet() {
      Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
      sorted.addAll(super.entrySet());
      return sorted;
   }
}

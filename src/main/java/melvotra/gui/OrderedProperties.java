package melvotra.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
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
   public synchronized Enumeration<Object> keys() {
      return Collections.enumeration(new TreeSet<>(keySet()));
   }

   @Override
   public Set<Map.Entry<Object, Object>> entrySet() {
      Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
      sorted.addAll(super.entrySet());
      return Collections.synchronizedSet(new LinkedHashSet<>(sorted));
   }
}

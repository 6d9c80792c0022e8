package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Shares equal strings so that many imported objects hold one instance of each. */
public class StringPool {
   private static final Map<String, WeakReference<String>> s_pool = new WeakHashMap<>();

   /** @return the pooled string equal to the given one (the given one when new) */
   public static synchronized String get(String str) {
      if (str == null) return null;
      WeakReference<String> ref = s_pool.get(str);
      String pooled = ref != null ? ref.get() : null;
      if (pooled == null) {
         s_pool.put(str, new WeakReference<>(str));
         pooled = str;
      }
      return pooled;
   }
}

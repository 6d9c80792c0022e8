package melvotra.util;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Shares equal colors so that many imported objects hold one instance of each. */
public class ColorPool {
   private static final Map<Color, WeakReference<Color>> s_pool = new WeakHashMap<>();

   /** @return the pooled color equal to the given one (the given one when new) */
   public static synchronized Color get(Color color) {
      if (color == null) return null;
      WeakReference<Color> ref = s_pool.get(color);
      Color pooled = ref != null ? ref.get() : null;
      if (pooled == null) {
         s_pool.put(color, new WeakReference<>(color));
         pooled = color;
      }
      return pooled;
   }
}

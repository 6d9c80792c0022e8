package melvotra.util;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Shares equal {@link Meta} objects: modified copies equal to a pooled one are replaced by it. */
public class MetaPool implements Serializable {
   private static final long serialVersionUID = 1L;

   private transient Map<Meta, WeakReference<Meta>> d_pool;

   /** @return the pooled meta equal to the given one (the given one when new) */
   public synchronized Meta get(Meta meta) {
      if (d_pool == null) d_pool = new WeakHashMap<>();
      WeakReference<Meta> ref = d_pool.get(meta);
      Meta pooled = ref != null ? ref.get() : null;
      if (pooled == null) {
         d_pool.put(meta, new WeakReference<>(meta));
         pooled = meta;
      }
      return pooled;
   }
}

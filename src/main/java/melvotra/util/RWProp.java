package melvotra.util;

/** A property that can be read from and written to its owner. */
public class RWProp<T> extends RProp<T> {
   private static final long serialVersionUID = 1L;

   public RWProp(Object key, T defVal) {
      super(key, defVal);
   }
}

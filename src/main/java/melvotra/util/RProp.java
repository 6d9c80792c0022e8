package melvotra.util;

/** A property that can be read from its owner. */
public class RProp<T> extends IPropertySet.Prop<T> {
   private static final long serialVersionUID = 1L;

   public RProp(Object key, T defVal) {
      super(key, defVal);
   }
}

/*
 * Adds an element Class to a property that has a key and a default value.
 */
package melvotra.util;

public class TypedProp<T> extends IPropertySet.Prop<T> {
   public final Class<T> type;
   
   @SuppressWarnings("unchecked")
   public TypedProp(Object key, T defVal) {
      super(key, defVal);
      assert defVal != null;
      // Takes the runtime class of the default, so a subclass default makes that subclass the
      // type.
      this.type = (Class<T>)(defVal.getClass());
   }
   
   public TypedProp(Object key, Class<T> type) {
      // No default value; the type must be given explicitly.
      super(key, null);
      assert type != null;
      this.type = type;
   }
   
   @Override
   public String toString() {
      return String.format("%s [type=%s,defVal=%s]", key, type.getSimpleName(), defVal);
   }
}

package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/** A set of values keyed by typed properties; an unset property reads as its default value. */
public interface IPropertySet {

   /** A property key with the type and default of its value; properties are equal by key. */
   public static class Prop<T> implements Serializable {
      private static final long serialVersionUID = 1L;

      public final Object key;
      public final T defVal;

      public Prop(Object key, T defVal) {
         this.key = key;
         this.defVal = defVal;
      }

      @Override
      public boolean equals(Object obj) {
         return obj == this || obj instanceof Prop && Objects.equals(key, ((Prop<?>)obj).key);
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(key);
      }

      @Override
      public String toString() {
         return String.valueOf(key);
      }
   }

   <T> T get(Prop<T> prop);

   <T> void set(Prop<T> prop, T val);

   <T> boolean isDefined(Prop<T> prop);

   <T> void remove(Prop<T> prop);

   /** Sets the value, or removes the property when the value equals its default. */
   @SuppressWarnings({"unchecked", "rawtypes"})
   default void setIfNotDefault(Prop<?> prop, Object val) {
      if (Objects.equals(val, prop.defVal))
         remove(prop);
      else
         set((Prop)prop, val);
   }

   /** @return the keys of the defined properties
    * @throws UnsupportedOperationException if the set cannot list its keys */
   default Set<?> getDefinedKeys() {
      throw new UnsupportedOperationException();
   }

   /** Copies the given properties from src (a property src leaves at its default is removed here). */
   default void merge(IPropertySet src, Collection<? extends Prop<?>> props) {
      merge(src, props.stream());
   }

   default void merge(IPropertySet src, Stream<? extends Prop<?>> props) {
      props.forEach(p -> setIfNotDefault(p, src.get(p)));
   }

   /** @return whether both sets hold equal values for all the given properties */
   default boolean compare(IPropertySet other, Collection<? extends Prop<?>> props) {
      return compare(other, props.stream());
   }

   default boolean compare(IPropertySet other, Stream<? extends Prop<?>> props) {
      return props.allMatch(p -> Objects.equals(get(p), other.get(p)));
   }
}

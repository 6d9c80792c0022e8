package melvotra.util;

import java.awt.Color;
import java.util.Properties;

/**
 * Application preferences: string properties with typed access through {@link TypedProp}s.
 * A property that is not set reads as the default of its prop.
 */
public class TeciProps extends Properties {
   private static final long serialVersionUID = 1L;

   public TeciProps() {
      super();
   }

   public TeciProps(Properties defaults) {
      super(defaults);
   }

   public <T> T get(TypedProp<T> prop) {
      return parse(getProperty(prop.key.toString()), prop.type, prop.defVal);
   }

   /** Stores the value, or removes the property when the value is null. */
   public <T> void set(TypedProp<T> prop, T val) {
      if (val == null)
         remove(prop.key.toString());
      else
         setProperty(prop.key.toString(), val instanceof Color ? Integer.toString(((Color)val).getRGB()) : val.toString());
   }

   public void set(String key, boolean val) {
      setProperty(key, Boolean.toString(val));
   }

   /** @return the value of the JVM system property of the same key when set, else the local value */
   public <T> T getSystemOverLocal(TypedProp<T> prop) {
      String sys = System.getProperty(prop.key.toString());
      return sys != null ? parse(sys, prop.type, prop.defVal) : get(prop);
   }

   public boolean getBoolean(IPropertySet.Prop<Boolean> prop) {
      String val = getProperty(prop.key.toString());
      return val != null ? Boolean.parseBoolean(val.trim()) : prop.defVal != null && prop.defVal;
   }

   public boolean getBoolean(String key, boolean defVal) {
      String val = getProperty(key);
      return val != null ? Boolean.parseBoolean(val.trim()) : defVal;
   }

   public int getInt(IPropertySet.Prop<Integer> prop) {
      Integer val = parse(getProperty(prop.key.toString()), Integer.class, prop.defVal);
      return val != null ? val : 0;
   }

   public String getString(IPropertySet.Prop<String> prop) {
      return getProperty(prop.key.toString(), prop.defVal);
   }

   @SuppressWarnings("unchecked")
   private static <T> T parse(String val, Class<T> type, T defVal) {
      if (val == null)
         return defVal;
      val = val.trim();
      try {
         Object result;
         if (type == String.class) result = val;
         else if (type == Boolean.class) result = Boolean.valueOf(val);
         else if (type == Integer.class) result = Integer.valueOf(val);
         else if (type == Long.class) result = Long.valueOf(val);
         else if (type == Double.class) result = Double.valueOf(val);
         else if (type == Float.class) result = Float.valueOf(val);
         else if (type == Color.class) result = new Color(Integer.parseInt(val), true);
         else if (type.isEnum()) {
            try {
               result = Enum.valueOf((Class)type, val);
            } catch (IllegalArgumentException e) {
               return defVal;
            }
         }
         else throw new IllegalArgumentException("Unsupported preference type: " + type);
         return (T)result;
      } catch (NumberFormatException e) {
         return defVal;
      }
   }
}

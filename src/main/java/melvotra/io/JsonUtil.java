/*
 * Reads typed values out of json-simple objects and arrays, and builds JSON arrays from Java
 * values. Prop pairs a key and a default with a converter from the raw JSON value; get returns the
 * default when the key is absent and otherwise runs that converter. The getNum family casts raw
 * values to Number and narrows them. The getPoint3d, getVector3d and getVector4d family reads the
 * leading elements of a JSONArray as doubles. The toJson overloads go the other way, all ending in
 * the collection overload that maps each element into a new JSONArray.
 */
package melvotra.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.util.IPropertySet;

public class JsonUtil {
    /**
     * Property descriptor carrying a converter from a raw JSON value to T; the Class constructor
     * picks the converter from the type, and the Function constructor takes one from the caller.
     */
    public static class Prop<T> extends IPropertySet.Prop<T> {
        public final Function<Object,T> fromJson;
        public Prop(Object key, Class<T> type, T defVal) {
            this(key, defVal, getDefaultFromJson(type));
        }
        public Prop(Object key, T defVal, Function<Object, T> fromJson) {
            super(key, defVal);
            this.fromJson = fromJson;
        }
        /**
         * Numeric wrappers convert through Number, so a parsed value of another numeric class
         * still converts: a Long 7 read into an Integer property gives 7 by intValue. Numeric
         * types not listed here, and all other types without a branch, fall through to a plain
         * cast.
         */
        @SuppressWarnings("unchecked")
        private static <T> Function<Object,T> getDefaultFromJson (Class<T> type) {
            if (Number.class.isAssignableFrom(type)) {
                if (Double.class.isAssignableFrom(type))
                    return o -> (T)toNum(o, Number::doubleValue);
                else if (Float.class.isAssignableFrom(type))
                    return o -> (T)toNum(o, Number::floatValue);
                else if (Integer.class.isAssignableFrom(type))
                    return o -> (T)toNum(o, Number::intValue);
                else if (Long.class.isAssignableFrom(type))
                    return o -> (T)toNum(o, Number::longValue);
                else if (Byte.class.isAssignableFrom(type))
                    return o -> (T)toNum(o, Number::byteValue);
                else if (Short.class.isAssignableFrom(type))
                    return o -> (T)toNum(o, Number::shortValue);
            }
            else {
                // Point3d and Vector3d values must be JSON arrays of at least three numbers; a
                // value that is not an array fails with ClassCastException.
                if (Point3d.class.isAssignableFrom(type))
                    return o -> (T)getPoint3d((JSONArray)o);
                else if (Vector3d.class.isAssignableFrom(type))
                    return o -> (T)getVector3d((JSONArray)o);
            }
            return o -> type.cast(o);// will cast or throw ClassCastException on type mismatch
        }
        private static <T extends Number> T toNum (Object obj, Function<Number,T> convert) {
            return convert.apply(asNum(obj));
        }
    }

    public static <T> boolean isDefined (JSONObject obj, Prop<T> prop) {
        return obj.containsKey(prop.key);
    }
    /**
     * The default is used only when the key is absent; a key present with a null value still goes
     * to the converter.
     */
    public static <T> T get (JSONObject jobj, Prop<T> prop) {
        if (!jobj.containsKey(prop.key))
            return prop.defVal;

        Object val = jobj.get(prop.key);
        return prop.fromJson.apply(val);
    }

    public static Number asNum (Object obj) {
        return (Number)obj;
    }
    /** @return default value if missing or not a Number */
    public static Number getNum (JSONObject obj, String key, Number defVal) {
        // A value that is not a Number, such as the string "5", yields defVal just as a missing
        // key does.
        Object val = obj.get(key);
        return (val instanceof Number) ? (Number)val : defVal;
    }
    /** @return null if missing; throws ClassCastException if not a Number */
    public static Number getNum (JSONObject obj, String key) {
        return getNum (obj.get(key));
    }
    /**
     * A missing key makes getNum return null, so these narrowing getters throw
     * NullPointerException rather than returning zero; fractions truncate, e.g. 2.9 gives 2 from
     * getInt.
     */
    public static byte getByte (JSONObject obj, String key) {
        return getNum(obj, key).byteValue();
    }
    public static int getInt (JSONObject obj, String key) {
        return getNum(obj, key).intValue();
    }
    public static long getLong (JSONObject obj, String key) {
        return getNum(obj, key).longValue();
    }
    public static double getDouble (JSONObject obj, String key) {
        return getNum(obj, key).doubleValue();
    }
    /**
     * Narrows to float and widens back to double, so 0.1 comes back as 0.10000000149011612.
     */
    public static double getFloat (JSONObject obj, String key) {
        return getNum(obj, key).floatValue();
    }
    /** @return null if null; throws ClassCastException if not a Number */
    public static Number getNum (Object jsonVal) {
        return (Number)jsonVal;
    }

    /** @return null if key is missing, else Point3d */
    public static Point3d getPoint3d (JSONObject obj, String key) {
        return getPoint3d(obj, key, true);
    }
    /** @return null if key is missing and nulls are allowed, else Point3d; throws NullPointerException if missing and not allowed */
    public static Point3d getPoint3d (JSONObject obj, String key, boolean nullAllowed) {
        JSONArray arr = (JSONArray) obj.get(key);
        if (arr == null && !nullAllowed)
            throw new NullPointerException();

        return getPoint3d(arr);
    }
    public static Point3d getPoint3d (JSONArray arr) {
        if (arr == null)
            return null;

        // Only the first three elements are read; extra elements are ignored, and fewer than three
        // throws IndexOutOfBoundsException.
        return new Point3d(
                getNum(arr.get(0)).doubleValue(),
                getNum(arr.get(1)).doubleValue(),
                getNum(arr.get(2)).doubleValue());
    }

    public static Vector3d getVector3d (JSONObject obj, String key) {
        return getVector3d (obj, key, true);
    }
    public static Vector3d getVector3d (JSONObject obj, String key, boolean nullAllowed) {
        JSONArray arr = (JSONArray) obj.get(key);
        if (arr == null) {
            if (nullAllowed)
                return null;
            throw new NullPointerException();
        }

        return getVector3d(arr);
    }
    /**
     * Unlike getPoint3d(JSONArray), this has no null check; the keyed overloads handle a missing
     * key before calling it.
     */
    public static Vector3d getVector3d (JSONArray arr) {
        return new Vector3d(
                getNum(arr.get(0)).doubleValue(),
                getNum(arr.get(1)).doubleValue(),
                getNum(arr.get(2)).doubleValue());
    }

    public static Vector4d getVector4d (JSONObject obj, String key) {
        return getVector4d (obj, key, true);
    }
    public static Vector4d getVector4d (JSONObject obj, String key, boolean nullAllowed) {
        JSONArray arr = (JSONArray) obj.get(key);
        if (arr == null) {
            if (nullAllowed)
                return null;
            throw new NullPointerException();
        }

        return getVector4d(arr);
    }
    public static Vector4d getVector4d (JSONArray arr) {
        return new Vector4d(
                getNum(arr.get(0)).doubleValue(),
                getNum(arr.get(1)).doubleValue(),
                getNum(arr.get(2)).doubleValue(),
                getNum(arr.get(3)).doubleValue());
    }

    /**
     * Applies the parser to each element in index order, so the result has the same size and order
     * as arr.
     */
    public static <T> List<T> getList (JSONArray arr, Function<Object,T> parser) {
        List<T> result = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++)
            result.add(parser.apply(arr.get(i)));
        return result;
    }

    /** @return 1) null for missing key, 2) enum instance parsed from string, or 3) throws IllegalArgumentException if invalid string */
    public static <T extends Enum<T>> T getEnum (JSONObject jobj, String key, Class<T> enumType) {
        Object val = jobj.get(key);
        if (val == null)
            return null;
        // The value's toString must match a constant name exactly, case included, so "red" does
        // not match RED.
        return Enum.valueOf(enumType, val.toString());
    }

    /**
     * Writes the tuple as a three-element array of Doubles, e.g. (1,2,3) becomes [1.0,2.0,3.0]; a
     * null tuple gives null rather than an empty array.
     */
    public static JSONArray toJson (Tuple3d v) {
        if (v == null)
            return null;

        return toJson (new Double[] {v.x, v.y, v.z});
    }

    /**
     * Wraps the arguments as a list and reuses the collection overload, so toJson(1, "a") gives
     * [1,"a"].
     */
    public static<T> JSONArray toJson (T... values) {
        return toJson(Arrays.asList(values));
    }

    @SuppressWarnings("unchecked")
    public static<T> JSONArray toJson (Collection<? extends T> coll) {
        return toJson(coll, v -> v);
    }

    @SuppressWarnings("unchecked")
    public static<T> JSONArray toJson (Collection<? extends T> coll, Function<T,Object> toJson) {
        JSONArray arr = new JSONArray();
        // Elements are converted and appended in the collection's iteration order.
        for (T loc : coll)
            arr.add(toJson.apply(loc));
        return arr;
    }
}

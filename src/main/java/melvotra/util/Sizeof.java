/*
 * Estimates the memory a value takes, in bytes. Object first looks up boxed wrapper types in a map
 * of fixed sizes, then handles strings, primitive arrays and Object arrays in turn, and adds up
 * Object arrays element by element. Null counts as one PNATIVE, and any type it does not recognise
 * counts as 0.
 */
package melvotra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Rough memory size estimates for primitives, boxed values, strings and arrays.
 *
 */
public final class Sizeof {
	public static final int BYTE = 1,
			SHORT = 2,
			LONG = 8,
			BOOLEAN = 1,
			CHAR = 2,
			INT = 4,
			FLOAT = 4,
			DOUBLE = 8,
			PNATIVE = 4;
	private static final Map<Class, Integer> s_objectSizeMap = new HashMap();
	static {
		s_objectSizeMap.put(Byte.class	, BYTE);
		s_objectSizeMap.put(Short.class	, SHORT);
		s_objectSizeMap.put(Long.class	, LONG);
		s_objectSizeMap.put(Boolean.class, BOOLEAN);
		s_objectSizeMap.put(Character.class, CHAR);
		s_objectSizeMap.put(Integer.class, INT);
		s_objectSizeMap.put(Float.class, FLOAT);
		s_objectSizeMap.put(Double.class, DOUBLE);
	}
	
	public static int String(String val) {
		if (val == null) return PNATIVE;
		return PNATIVE + CHAR*val.length();
	}
	
	public static int Object(Object val) {
		if (val == null) return PNATIVE;
		
		// The map lookup matches the exact class, so only the eight wrapper types hit it. For
		// example, an Integer returns 4.
		Integer size = s_objectSizeMap.get(val.getClass());
		if (size != null) return size;
		
		if (val instanceof Keyable) return PNATIVE;
		if (val instanceof String) return String((String) val);
		// Arrays count only their element bytes and no header: a byte[10] gives 10 and an int[3]
		// gives 12.
		if (val instanceof byte[]) return (1*BYTE) * ((byte[]) val).length;
		if (val instanceof short[]) return (1*SHORT) * ((short[]) val).length;
		if (val instanceof long[]) return (1*LONG) * ((long[]) val).length;
		if (val instanceof boolean[]) return (1*BOOLEAN) * ((boolean[]) val).length;
		if (val instanceof char[]) return (1*CHAR) * ((char[]) val).length;
		if (val instanceof int[]) return (1*INT) * ((int[]) val).length;
		if (val instanceof float[]) return (1*FLOAT) * ((float[]) val).length;
		if (val instanceof double[]) return (1*DOUBLE) * ((double[]) val).length;
		// Each element is sized recursively, and a null element adds PNATIVE. For example, {"ab",
		// null} gives (4 + 2*2) + 4 = 12.
		if (val instanceof Object[]) {
			int objsSize = 0;
			Object[] objs = (Object[]) val;
			for(int i = 0; i < objs.length; i++) {
				objsSize += Object(objs[i]);
			}
			return objsSize;
		}
		
		return 0;
	}
	
}

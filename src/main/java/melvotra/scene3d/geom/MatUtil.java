/*
 * Static helpers for material attribute sets: finding the channels that carry a color or texture,
 * collecting UV set names, and wrapping texture images in HashableImage. The newXxxProp factories
 * build each IMatAttrs.MatProp from four lambdas around a TypedProp keyed by the XML key. These
 * are a property-set writer (given an image saver), a property-set reader (given an image loader),
 * a JSON writer returning an Optional, and a JSON reader that takes a version, the raw JSON value
 * and an image loader. So every property's stored form, for texture, color, enum or plain values,
 * is defined in one place.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.io.TeciLogging;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.TypedProp;
import melvotra.util.ValueRange;
import melvotra.util.theUtil;

public class MatUtil {
	private static final Logger LOGGER = Logger.getLogger(MatUtil.class.getName());
	
	
	
	/* public support methods */
	public static boolean isSupported(IMatAttrs mat, MatChannel chnl) {
		// A channel counts as supported when either its color or its texture is non-null.
		return mat.getColor(chnl) != null || mat.getTexture(chnl) != null;
	}
	
	public static MatChannel[] getSupportedChannels(IMatAttrs mat) {
		// Results follow MatChannel.values() order.
		List<MatChannel> sChannels = new ArrayList<>(MatChannel.values().length);
		for (MatChannel chnl : MatChannel.values()) {
			if (isSupported(mat, chnl)) {
				sChannels.add(chnl);
			}
		}
		return sChannels.toArray(new MatChannel[sChannels.size()]);
	}
	
	
	
	public static Pair<Color, Texture> getChannel(IMatAttrs mat, MatChannel chnl) {
		return new Pair<>(mat.getColor(chnl), mat.getTexture(chnl));
	}
	
	public static Set<String> getUVSets(IMatAttrs mat) {
		// LinkedHashSet keeps channel order and drops repeats, so two textures both on "uvset"
		// give a single entry.
		Set<String> uvSets = new LinkedHashSet<>();
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = mat.getTexture(chnl);
			if (tex != null) {
				uvSets.add(tex.uvSet);
			}
		}
		return uvSets;
	}
	
	/** Returns an equivalent IMatAttrs where all Texture images have been
	 * wrapped in HashableImage. Returns the original attrs if none of its
	 * properties holds a Texture.
	 */
	public static IMatAttrs makeImagesHashable(IMatAttrs attrs) {
		// The flag is set for any Texture, even one already wrapped, so any material holding a
		// texture is rebuilt.
		boolean modified = false;
        List<Object> props = new ArrayList<>();
        // Builds the alternating property/value list expected by MatAttrs' varargs constructor,
        // covering every property in ALL.
        for (IPropertySet.Prop prop : IMatAttrs.ALL) {
        	props.add(prop);
        	Object val = attrs.get(prop);
        	if (val instanceof Texture) {
        		val = makeImageHashable((Texture) val);
        		modified = true;
        	}
        	props.add(val);
        }
        if (!modified) {
        	return attrs;
        } else {
        	return new MatAttrs(theUtil.toArray(props, Object.class));
        }
	}
	
	public static Texture makeImageHashable(Texture t) {
		// A texture whose image is already a HashableImage is returned as is rather than wrapped
		// twice.
		if (t.image instanceof HashableImage) {
			return t;
		} else {
			return t.apply(new HashableImage(t.image));
		}
	}
	
	
	
	/* ******************************************************************
	 * JSON support
	 */
	
	private static <T> T get(JSONObject jobj, IPropertySet.Prop<T> prop) {
		// Only a missing key falls back to defVal; a key present with a null value returns null.
		if (!jobj.containsKey(prop.key)) {
			return prop.defVal;
		} else {
			return (T)jobj.get(prop.key);
		}
	}
	
	
	
	/** Creates a MatProp based on a consistent xmlKey-xmlKey.fileName-xmlKey.uvSet
	 * arrangement for image/uv values.
	 * 
	 * When JSON holds multiple image layers, only the first layer is used.
	 */
	public static IMatAttrs.MatProp<Texture> newTexProp(Object key, String xmlKey) {
		// The file name is stored under xmlKey and the UV set under xmlKey + ".uvSet", defaulting
		// to "uvset". For "diffuse" these keys are "diffuse" and "diffuse.uvSet".
		TypedProp<String> xmlFNProp = new TypedProp<>(xmlKey, String.class);
		TypedProp<String> xmlUVSetProp = new TypedProp<>(xmlKey+".uvSet", "uvset");
		TriFunction<Function<String, IImage>, String, String, Texture> parse =
				(imgLoader, name, uvSet) -> {
			// This one stored UV set name is read back as the default "uvset".
			if (uvSet.equals("teciuv0x193fa")) { uvSet = "uvset"; }
			// A missing or empty name, or a loader that returns null, gives no texture rather than
			// an error.
			if (name == null || name.isEmpty()) {
				return null;
			} else {
				IImage img = imgLoader.apply(name);
				if (img == null) {
					return null;
				} else {
					return Texture.repeated(img, uvSet);
				}
			}
		};
		return new IMatAttrs.MatProp<Texture>(key, xmlKey, Texture.class, null, ValueRange.unbounded(),
				(tp, imgSaver, tex) -> {
					// Writes neither key when there is no image or the saver returns no file name,
					// so the reader later sees a null name.
					if (tex == null || tex.image == null) { return; }
					String fn = imgSaver.apply(tex.image);
					if (fn != null) {
						tp.set(xmlFNProp, fn);
						tp.set(xmlUVSetProp, tex.uvSet);
					}
				}, (tp, imgLoader) -> {
					String name = tp.get(xmlFNProp);
					String uvSet = tp.get(xmlUVSetProp);
					return parse.apply(imgLoader, name, uvSet);
				}, (imgSaver, tex) -> {
					if (tex != null && tex.image != null) {
						String fn = imgSaver.apply(tex.image);
						if (fn != null) {
							JSONObject jval = new JSONObject();
							jval.put(xmlFNProp.key, fn);
							jval.put(xmlUVSetProp.key, tex.uvSet);
							return Optional.of(jval);
						}
					}
					return Optional.empty();
				}, (version, val, imgLoader) -> {
					// The file name may be a string or an array. An empty array gives null, and a
					// longer array uses only element 0, which must be a String.
					JSONObject jval = (JSONObject) val;
					String uvSet = MatUtil.get(jval, xmlUVSetProp);
					Object jfilename = jval.get(xmlFNProp.key);
					if (jfilename == null) {
						return null;
					} else if (jfilename instanceof String) {
						return parse.apply(imgLoader, (String)jfilename, uvSet);
					} else if (jfilename instanceof JSONArray) {
						JSONArray jarr = (JSONArray)jfilename;
						if (jarr.isEmpty()) {
							return null;
						}
						if (jarr.size() > 1) {
							LOGGER.log(Level.WARNING, "Materials with multiple image layers are "
									+ "not supported on the Java side. Using only the first layer.");
						}
						return parse.apply(imgLoader, (String)jarr.get(0), uvSet);
					} else {
						LOGGER.log(Level.WARNING, String.format(
								"Unsupported JSON image type: %s", 
								jfilename.getClass().getSimpleName()));
						return null;
					}
					
				});
    }
	
	/** Creates a MatProp storing colors as packed ARGB integers (XML)
	 * or as [r, g, b, a] arrays (JSON).
	 */
	public static IMatAttrs.MatProp<Color> newColorProp(Object key, String xmlKey, Color defVal) {
		// XML holds one packed ARGB int. JSON holds [r, g, b, a] with each component 0..255.
		TypedProp<Integer> xmlProp = new TypedProp<>(xmlKey, Integer.class);
		return new IMatAttrs.MatProp<Color>(key, xmlKey, Color.class, defVal, ValueRange.unbounded(),
				(tp, imgSaver, color) -> {
					if (color != null) {
						tp.set(xmlProp, encodeARGB(color));
					}
				}, (tp, imgLoader) -> {
					Integer colorARGB = tp.get(xmlProp);
					// The true flag makes Color read alpha from the top byte; when the key is
					// absent, defVal is used.
					return colorARGB != null ? new Color(colorARGB, true) : defVal;
				}, (imgSaver, color) -> {
					if (color == null) {
						return Optional.empty();
					}
					JSONArray arr = new JSONArray();
					arr.add(color.getRed());
					arr.add(color.getGreen());
					arr.add(color.getBlue());
					arr.add(color.getAlpha());
					return Optional.of(arr);
				}, (version, val, imgLoader) -> {
		    		JSONArray jarr = (JSONArray)val;
					// Each element may be any JSON Number and is truncated to int. For example,
					// [255, 128, 0, 255] gives opaque orange.
					IntUnaryOperator get = i -> ((Number)jarr.get(i)).intValue();
					final int r = get.applyAsInt(0);
					final int g = get.applyAsInt(1);
					final int b = get.applyAsInt(2);
					final int a = get.applyAsInt(3);
					return new Color(r, g, b, a);
				});
	}
	
	public static <T extends Enum<T>> IMatAttrs.MatProp<T> newEnumProp(Object key, String xmlKey, Class<T> type, T defVal) {
    	TypedProp<String> xmlProp = new TypedProp<>(xmlKey, String.class);
    	// A null string gives defVal. An unknown constant name is logged and also gives defVal,
    	// and names must match the enum constants exactly.
    	Function<String, T> parse = (String valStr) -> {
    		if (valStr == null) {
    			return defVal;
    		} else {
    			try {
    				return Enum.valueOf(type, valStr);
    			} catch (IllegalArgumentException e) {
    				TeciLogging.log(LOGGER, e);
    				return defVal;
    			}
    		}
    	};
    	return new IMatAttrs.MatProp<T>(key, xmlKey, type, defVal, ValueRange.unbounded(),
    			(tp, imgSaver, val) -> {
    				if (val != null) {
    					tp.set(xmlProp, val.toString());
    				}
    			}, (tp, imgLoader) -> {
    				return parse.apply(tp.get(xmlProp));
    			}, (imgSaver, val) -> {
    				if (val == null) {
    					return Optional.empty();
    				} else {
    					return Optional.of(val.toString());
    				}
    			}, (version, val, imgLoader) -> {
    				// The JSON value is read through its toString text, so the same name lookup
    				// and defaults apply as for XML.
    				String sval = val.toString();
    				return parse.apply(sval);
    			});
	}
	
	public static <T> IMatAttrs.MatProp<T> newProp(Object key, String xmlKey, T defVal) {
    	// Type and default both come from a TypedProp built from defVal, and values are unbounded.
    	return newProp(key, new TypedProp(xmlKey, defVal), ValueRange.unbounded());
    }
    
    public static <T> IMatAttrs.MatProp<T> newProp(Object key, String xmlKey, T defVal, ValueRange<T> range) {
    	return newProp(key, new TypedProp(xmlKey, defVal), range);
    }
	
	public static <T> IMatAttrs.MatProp<T> newProp(Object key, String xmlKey, Class<T> type) {
    	return newProp(key, new TypedProp(xmlKey, type), ValueRange.unbounded());
    }
    
    @SuppressWarnings("unchecked") // type filters
	private static <T> IMatAttrs.MatProp<T> newProp(Object key, TypedProp<T> xmlProp, ValueRange<T> range) {
    	// Plain values are written, read and emitted to JSON unchanged; only numbers are converted
    	// when read from JSON.
    	return new IMatAttrs.MatProp<T>(key, xmlProp.key.toString(), xmlProp.type, xmlProp.defVal, range,
    			(tp, imgSaver, val) -> {
    				tp.set(xmlProp, val);
    			}, (tp, imgLoader) -> {
    				return tp.get(xmlProp);
    			}, (imgSaver, val) -> {
					return Optional.ofNullable(val);
    			}, (version, val, imgLoader) -> {
                	// JSON numbers may arrive as a different boxed type. For an Integer property,
                	// a parsed Long 3 becomes Integer 3.
                	if (val instanceof Number && Number.class.isAssignableFrom(xmlProp.type)) {
                		return (T)castNumber((Class)xmlProp.type, (Number)val);
                	} else {
                		return (T)val;
                	}
    			});
    }
    
    @SuppressWarnings("unchecked") // type filters
	private static <T extends Number> T castNumber(Class<T> type, Number num) {
		// Matching classes are returned untouched. Otherwise the first matching wrapper type
		// decides the conversion, which narrows through the standard xxxValue methods, so Long 300
		// becomes Byte 44.
		if (type.equals(num.getClass())) { return (T)num; }
		if (Byte.class.isAssignableFrom(type)) { return (T)Byte.valueOf(num.byteValue()); }
		if (Short.class.isAssignableFrom(type)) { return (T)Short.valueOf(num.shortValue()); }
		if (Integer.class.isAssignableFrom(type)) { return (T)Integer.valueOf(num.intValue()); }
		if (Long.class.isAssignableFrom(type)) { return (T)Long.valueOf(num.longValue()); }
		if (Float.class.isAssignableFrom(type)) { return (T)Float.valueOf(num.floatValue()); }
		if (Double.class.isAssignableFrom(type)) { return (T)Double.valueOf(num.doubleValue()); }
		assert false;
		return null;
    }
	
	private static int encodeARGB(Color color) {
		final int r = color.getRed();
		final int g = color.getGreen();
		final int b = color.getBlue();
		final int a = color.getAlpha();
		// Each component is shifted into its byte and masked. For example, Color(255,128,0,255)
		// packs to 0xFFFF8000, a negative int because alpha fills the sign bit.
		return ((a << 24) & 0xFF000000)
				| ((r << 16) & 0x00FF0000)
				| ((g << 8) & 0x0000FF00)
				| ((b << 0) & 0x000000FF);
	}
}

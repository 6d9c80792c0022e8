package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

/**
 * Manages a set of colors currently used by the complete project.
 * 
 *
 */
public class ColorScheme implements Cloneable
{
	/**
	 * The name for this scheme (which may be null).
	 */
	private String d_name;

	/**
	 * The color list for this particular scheme.
	 */
	private Map<String, Color> d_colors;

	/**
	 * The color name to seperation string.
	 */
	public static final String SEPARATOR = ".";

	/**
	 * Creates a new empty color scheme for the given name.
	 * 
	 * @param name The name associated with this color scheme.
	 */
	public ColorScheme(String name)
	{
		d_name = name;
		d_colors = new LinkedHashMap();
	}

	/**
	 * Clones this scheme and associates the given name with it.
	 * 
	 * @param name The new scheme name.
	 * @return Cloned scheme.
	 */
	public Object clone(String name)
	{
		try
		{
			ColorScheme cs = (ColorScheme) super.clone();

			cs.d_name = name;
			// The map is copied, so color changes on the clone do not affect this scheme.
			cs.d_colors = new LinkedHashMap<String, Color>(d_colors);

			return cs;
		}
		catch(CloneNotSupportedException e)
		{
			// Not reachable in practice, because the class implements Cloneable.
			return null;
		}
	}

	/**
	 * Returns the name of this color scheme.
	 * 
	 * @return The name or null.
	 */
	public String getName()
	{
		return d_name;
	}

	/**
	 * Converts this class to its string representation.
	 * 
	 * @return A string describing this color scheme.
	 */
	public String toString()
	{
		return "ColorScheme: " + getName() + " (" + d_colors.size() +
		  " colors)";
	}

	/**
	 * Returns the color with the given name within this ColorScheme.
	 * 
	 * @param colorName The color property.
	 * @return The color or the property's default value.
	 */
	public Color getColor(IPropertySet.Prop<Color> colorName)
	{
		// Lookup uses the key's string form. A key that was stored with a null color returns null,
		// not the default.
		return d_colors.getOrDefault(colorName.key.toString(), colorName.defVal);
	}

	/**
	 * Associates a new color with a name.
	 * 
	 * @param colorName The color property.
	 * @param value The new color.
	 */
	public void setColor(IPropertySet.Prop<Color> colorName, Color value)
	{
		d_colors.put(colorName.key.toString(), value);
	}

	/**
	 * Returns an array with all colornames.
	 * 
	 * @return An array with all colornames.
	 */
	public String[] getColorNames()
	{
		return theUtil.toArray(d_colors.keySet(), String.class);
	}

	/**
	 * Loads all colors (if they exist) from the current scheme.
	 * 
	 * @param props The property list from which all scheme
	 *        colors should be read.
	 * @param prefix The prefix for this color scheme.
	 */
	public void load(Properties props, String prefix)
	{
		Enumeration keys = props.keys();

		while(keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();

			if(key.startsWith(prefix))
			{
				// Get the color value.
				String colorName = key.substring(prefix.length());

				try
				{
					// Values that fail to parse are skipped. This includes the empty string
					// written for a null color.
					Color color = Color.decode((String) props.get(key));

					d_colors.put(colorName, color);
				}
				catch(NumberFormatException e)
				{
				}
			}
		}
	}

	/**
	 * Stores all colors of this scheme in a property list.
	 * 
	 * @param props The property list.
	 * @param prefix A prefix for this color scheme.
	 */
	public void store(Properties props, String prefix)
	{
		for(Map.Entry<String, Color> entry : d_colors.entrySet())
		{
			String colorName = entry.getKey();
			Color color = entry.getValue();
			// Keys take the form prefix + name + "." + color, which matches what ColorMgr.load
			// parses.
			props.setProperty(prefix + d_name + SEPARATOR + colorName,
			  encodeColor(color));
		}
	}

	/**
	 * Encodes the given color by transforming it to an int value.
	 * 
	 * @param c The color.
	 * @return A string for the color.
	 */
	private String encodeColor(Color c)
	{
		if(c != null)
		{
			// Alpha is dropped. Red 255, green 128, blue 0 gives 0xff8000. Leading zeros vanish,
			// so pure blue becomes "0xff", which Color.decode reads back unchanged.
			int val = (c.getRed() << 16) + (c.getGreen() << 8) +
			  c.getBlue();

			return "0x" + Integer.toHexString(val);
		}

		return "";
	}
}

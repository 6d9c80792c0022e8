package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/**
 * The ColorMgr is responsible for handling a number of color schemes.
 * It furthermore allows scheme modification and the setting of the
 * <I>current scheme</I> - the set of colors that will be used for rendering
 * objects.
 * 
 *
 */
public class ColorMgr
{
	/**
	 * The list of possible color scheme associated with this ColorManager.
	 */
	private final Hashtable d_schemes;
	
	/**
	 * The current default color scheme associated with this
	 * ColorManager.
	 */
	private ColorScheme d_currScheme;
	
	/**
	 * The listeners, which are listening to color change events.
	 */
	private final Set<ColorChangedListener> d_listeners;
	
	/**
	 * The prefix of all standard color schemes of this manager.
	 */
	private String d_prefix = DEFAULT_PREFIX;

	/**
	 * The default prefix used for color schemes when none are assigned.
	 */
	private static final String DEFAULT_PREFIX = "Colors";
	
	/**
	 * Stored as "<prefix>.DefaultScheme" and read back by load().
	 */
	private static final String CURR_SCHEME_KEY = "DefaultScheme";
	
	public ColorMgr()
	{
		d_schemes = new Hashtable();
		d_listeners = new LinkedIdentityHashSet();
	}
	
	/**
	 * Puts the given scheme into the manager.
	 * 
	 * @param scheme The new scheme.
	 */
	private void putScheme(ColorScheme scheme)
	{
		// Keyed by name, so a scheme with the same name is replaced. Hashtable rejects null keys,
		// so a scheme whose name is null throws NullPointerException here.
		d_schemes.put(scheme.getName(), scheme);
	}
	
	/**
	 * Adds the specified color scheme (note: the reference should already
	 * have been cloned). Listeners are not notified.
	 * 
	 * @param scheme The scheme to be added.
	 */
	public void addScheme(ColorScheme scheme)
	{
		putScheme(scheme);
	}
	
	/**
	 * Removes the given scheme (if it exists) and notifies all listeners.
	 * 
	 * @param schemeName The name of the scheme to be removed.
	 * @see #fireColorChangedEvent()
	 */
	public void removeScheme(String schemeName)
	{
		d_schemes.remove(schemeName);
		
		// Listeners are notified even if no scheme with that name existed.
		fireColorChangedEvent();
	}
	
	/**
	 * Changes the current color scheme of this colormanager. The given scheme
	 * must already exist and all listeners will be notified that the
	 * color scheme has changed.
	 * 
	 * @param schemeName The name of the scheme (must exist).
	 * @see #fireColorChangedEvent()
	 */
	public void setCurrentColorScheme(String schemeName)
	{
		// An unknown name is ignored, and in that case no event fires.
		ColorScheme scheme = (ColorScheme) d_schemes.get(schemeName);
		
		if(scheme != null)
		{
			d_currScheme = scheme;
	
			fireColorChangedEvent();
		}
	}
	
	/**
	 * Sets the given scheme to be the current color scheme of this manager.
	 * The given scheme straight forwardly replaces or extends the existing
	 * list of color schemes and notifies all listeners.
	 * 
	 * @param scheme The new scheme.
	 * @see #fireColorChangedEvent()
	 */
	public void setCurrentColorScheme(ColorScheme scheme)
	{
		if(scheme != null)
		{
			// Registered under its name first, so the current scheme is also listed in
			// getAvailableSchemes().
			putScheme(scheme);
			
			d_currScheme = scheme;
	
			fireColorChangedEvent();
		}
	}
	
	/**
	 * Simply returns the current color scheme associated with this manager.
	 * 
	 * @return The current color scheme.
	 */
	public ColorScheme getCurrentColorScheme()
	{
		return d_currScheme;
	}
	
	/**
	 * Returns a list of all available schemes.
	 * 
	 * @return A list of all available color schemes.
	 */
	public String[] getAvailableSchemes()
	{
		// Order follows Hashtable enumeration and is unspecified. Callers that need a stable order
		// must sort the result.
		String schemes[] = new String[d_schemes.size()];
		Enumeration e = d_schemes.keys();
		int i = 0;
		
		while(e.hasMoreElements())
			schemes[i++] = (String) e.nextElement();
		
		return schemes;
	}
	
	/**
	 * Returns the color with a specified name in the current active scheme.
	 * 
	 * @param colorName The color property.
	 * @return The color or the property's default value.
	 * @see ColorScheme#getColor(IPropertySet.Prop)
	 */
	public Color getColor(IPropertySet.Prop<Color> colorName)
	{
		ColorScheme cs = getCurrentColorScheme();
		
		// With no current scheme, every lookup yields the property's default.
		if(cs == null)
			return colorName.defVal;
		else
			return cs.getColor(colorName);
	}
	
	/**
	 * Sets the color within the current color scheme and notifies all listeners
	 * of the color change.
	 * 
	 * @param colorName The color property.
	 * @param value The new color.
	 * @see ColorScheme#setColor(IPropertySet.Prop, Color)
	 */
	public void setColor(IPropertySet.Prop<Color> colorName, Color value)
	{
		ColorScheme cs = getCurrentColorScheme();
		
		if(cs != null)
		{
			cs.setColor(colorName, value);
			
			fireColorChangedEvent();
		}
	}
	
	/**
	 * Sets the new prefix for color schemes. It will be used to load or store
	 * the color schemes from/to a property list.
	 * 
	 * @param prefix The new prefix.
	 */
	public void setPrefix(String prefix)
	{
		d_prefix = prefix;
	}
	
	/**
	 * Simply adds the color change listener to the list of listeners.
	 * 
	 * @param ccl The new color change listener.
	 */
	public void addColorChangedListener(ColorChangedListener ccl)
	{
		d_listeners.add(ccl);
	}
	
	/**
	 * Removes a color change listener from the list of listeners.
	 * 
	 * @param ccl The color change listener that should be removed.
	 */
	public void removeColorChangedListener(ColorChangedListener ccl)
	{
		d_listeners.remove(ccl);
	}
	
	/**
	 * Returns a list of all listeners listening to our color changes.
	 * 
	 * @return Unmodifiable collection with ColorChangedListeners.
	 */
	public Collection<ColorChangedListener> getListeners()
	{
		// This is a read-only view of the live set, not a snapshot, so it reflects later additions
		// and removals.
		return Collections.unmodifiableCollection(d_listeners);
	}
	
	/**
	 * Calls the fireColorChangedEvent(new ColorChangedEvent())-method.
	 * 
	 * @see #fireColorChangedEvent(ColorChangedEvent)
	 */
	protected void fireColorChangedEvent()
	{
		fireColorChangedEvent(new ColorChangedEvent());
	}
	
	/**
	 * Signals the color change to all interested listeners.
	 * Each listener has its method <code>colorChanged</code> invoked with the
	 * given event as argument.
	 * 
	 * @param event The ColorChangedEvent.
	 * @see ColorChangedListener#colorChanged(ColorChangedEvent)
	 */
	protected void fireColorChangedEvent(ColorChangedEvent event)
	{
		for(ColorChangedListener ccl : d_listeners)
			ccl.colorChanged(event);
	}

	/**
	 * Loads the complete color schemes from a property list.
	 * 
	 * @param props The property list.
	 */
	public void load(Properties props)
	{
		// Expected key layout is prefix.scheme.color. For example "Colors.Dark.background" yields
		// the scheme name "Dark". "Colors.DefaultScheme" has no second separator and is skipped
		// here.
		Enumeration keys = props.keys();
		String fullPrefix = d_prefix + ColorScheme.SEPARATOR;
		// Every key of a scheme matches the prefix. This set ensures each scheme is parsed only
		// once, not once per key.
		Set d_alreadyLoaded = new IdentityHashSet();
		
		while(keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			
			if(key.startsWith(fullPrefix))
			{
				// We found a scheme, take only one entire scheme:
				int firstSepPos = fullPrefix.length();
				int nextSepPos =
				  key.indexOf(ColorScheme.SEPARATOR, firstSepPos + 1);
				
				if(nextSepPos >= 0)
				{
					// We know the scheme name.
					String schemeName = key.substring(firstSepPos,
					  nextSepPos);
					ColorScheme existingScheme =
					  (ColorScheme) d_schemes.get(schemeName);
					
					// A scheme that ended up with no colors is never added, so a later key of that
					// scheme retries it.
					if(!d_alreadyLoaded.contains(existingScheme))
					{
						ColorScheme targetScheme =
						  (existingScheme == null)
						  ? new ColorScheme(schemeName)
						  : existingScheme;
						
						// Loading into an existing scheme merges: colors missing from props keep
						// their present values.
						targetScheme.load(props,
						  fullPrefix + schemeName + ColorScheme.SEPARATOR);
						
						if(targetScheme.getColorNames().length > 0)
						{
							putScheme(targetScheme);
							
							d_alreadyLoaded.add(targetScheme);
							
							System.out.println("Added scheme: " +
							  targetScheme.toString());
						}
					}
				}
			}
		}
		
		// Finally check which scheme was set last time and enable it again.
		String currScheme = props.getProperty(d_prefix + ColorScheme.SEPARATOR +
		  CURR_SCHEME_KEY);
		
		// A saved name that no longer matches a loaded scheme leaves the current scheme unchanged
		// and fires no event.
		if(currScheme != null)
		{
			ColorScheme cs = (ColorScheme) d_schemes.get(currScheme);
			
			if(cs != null)
			{
				d_currScheme = cs;
				
				fireColorChangedEvent();
			}
		}
	}
	
	/**
	 * Adds all color schemes into the list of properties with all their color
	 * settings, together with the name of the current scheme.
	 * 
	 * @param props The list of properties.
	 */
	public void store(Properties props)
	{
		// Existing keys in props are only overwritten, never removed.
		Iterator schemes = d_schemes.values().iterator();
	
		while(schemes.hasNext())
			((ColorScheme) schemes.next()).store(props,
			  d_prefix + ColorScheme.SEPARATOR);
	
		if(d_currScheme != null)
			props.setProperty(d_prefix + ColorScheme.SEPARATOR +
			  CURR_SCHEME_KEY, d_currScheme.getName());
	}
}

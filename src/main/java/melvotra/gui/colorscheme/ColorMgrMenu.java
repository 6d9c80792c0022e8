package melvotra.gui.colorscheme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import melvotra.gui.guiMenu;

/**
 * A submenu for a menubar that allows the user to select the color scheme.
 * 
 */

public class ColorMgrMenu extends guiMenu 
{
	private static final long serialVersionUID = -2270288888588598561L;
	
	/**
	 * The ColorMgr we're manipulating.
	 */
	private final ColorMgr d_mgr;

	/**
	 * Constructs the (sub)menu for the given color manager.
	 * 
	 * @param text The menu description.
	 * @param mgr The color manager which we're manipulating.
	 */
	public ColorMgrMenu(String text, ColorMgr mgr)
	{
		super(text);
		
		d_mgr = mgr;

		update();
	}
	
	/**
	 * The menu has been selected. We have to update it in this callback.
	 */
	protected void fireMenuSelected()
	{
		update();
		
		super.fireMenuSelected();
	}

	/**
	 * Updates the menu content. We have to add all possible scheme names.
	 */
	private void update()
	{
		// The menu is rebuilt on every selection, so schemes added or removed since the last
		// opening are shown.
		removeAll();

		String schemes[] = d_mgr.getAvailableSchemes();
		String currScheme = d_mgr.getCurrentColorScheme() == null
		  ? null : d_mgr.getCurrentColorScheme().getName();
		
		// Sorted because ColorMgr returns names in Hashtable order.
		Arrays.sort(schemes);
		
		ButtonGroup bg = new ButtonGroup();
		
		for(int i = 0;i < schemes.length;i++)
		{
			JRadioButtonMenuItem item = 
			  new JRadioButtonMenuItem(schemes[i]);
			
			item.addActionListener(new ItemListener(schemes[i]));
			bg.add(item);
			add(item);
			
			// With no current scheme no item is selected. The ButtonGroup keeps at most one item
			// selected.
			if(schemes[i].equals(currScheme))
				item.setSelected(true);
		}
	}
	
	/**
	 * Handles the interaction of an item.
	 */
	private class ItemListener implements ActionListener
	{
		private final String d_name;
		
		/**
		 * Creates a listener for the given scheme.
		 * 
		 * @param name The name of the scheme.
		 */
		public ItemListener(String name)
		{
			// Only the name is held, so it is resolved at click time. A name removed meanwhile is
			// ignored by ColorMgr.
			d_name = name;
		}
		
		/**
		 * An item has been selected, so the scheme
		 * will be changed.
		 */
		public void actionPerformed(ActionEvent e)
		{
			d_mgr.setCurrentColorScheme(d_name);
		}
	}
}

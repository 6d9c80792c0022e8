/*
 * Static Swing helpers for enabled state and focus. setEnabled walks a component tree, recursing
 * through containers but treating buttons and guiPanel as leaves. It defers buttons so their
 * RecursiveLinkStatusListener refresh runs after their siblings have changed. The other helpers
 * make toolbar children non-focusable, request focus later on the event thread, find the enclosing
 * window, and build a focus traversal policy from a fixed component order.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class Utils {

    public static void noToolBarFocus(JToolBar target) {
        // Only direct children are changed; nested components keep their focusability.
        Component[] c = target.getComponents();
        for (int i = 0; i < c.length; i++)
            c[i].setFocusable(false);
    }

    public static void setEnabled(Component c, boolean enabled)
    {
        // This test comes before the Container branch because buttons are also Containers, so a
        // button's children are never visited.
        if (c instanceof AbstractButton)
        {
            c.setEnabled(enabled);

            // Listeners are refreshed only on enabling, after the button itself is enabled, so
            // updateStatus sees the new state.
            if (enabled)
            {
                AbstractButton b = (AbstractButton) c;
                ItemListener[] listeners = b.getItemListeners();
                for (int n = 0; n < listeners.length; n++)
                {                
                    if (listeners[n] instanceof RecursiveLinkStatusListener)
                    {
                        RecursiveLinkStatusListener listener = (RecursiveLinkStatusListener) listeners[n];
                        listener.updateStatus();
                    }
                }
            }
        }
        else if (c instanceof guiPanel)
            c.setEnabled(enabled);
        else if (c instanceof Container)
        {
            // Enables the container itself, then its children through the array overload.
            c.setEnabled(enabled);
            setEnabled(((Container) c).getComponents(), enabled);
        }
        else
            c.setEnabled(enabled);
    }

    public static void setEnabled(Component[] comps, boolean enabled)
    {
        // Buttons are collected in reverse array order and handled in that order once every other
        // component is done; an empty array does nothing.
        ArrayList<Component> buttons = new ArrayList<>();

        // Buttons are handled last so their link status listeners see the updated state
        for (int m = comps.length - 1; m >= 0; m--)
        {
            Component comp = comps[m];
            if (comp instanceof AbstractButton)
                buttons.add(comp);
            else
                setEnabled(comp, enabled);
        }

        for (Component button : buttons)
            setEnabled(button, enabled);
    }

    public static void requestFocus(final Component comp)
    {
        // invokeLater runs the request on the event dispatch thread after the events already
        // queued.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                comp.requestFocus();
            }
        });
    }

    public static Component findParentWindow(Component c)
    {
        // Returns c itself when it is a window, or null when the chain of parents ends without
        // one.
        if (c instanceof Window || c instanceof Dialog|| c == null)
        {
            return c;
        }

        return findParentWindow(c.getParent());
    }
    
    public static FocusTraversalPolicy createFocusTraversalPolicy(Component... focusOrder)
	{
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		final List<Component> comps = Arrays.asList(focusOrder);
		return new FocusTraversalPolicy()
		{
			@Override
			public Component getComponentAfter(Container aContainer, Component aComponent)
			{
				// indexOf returns -1 for a component not in the order, so traversal moves to the
				// first entry. With three components, the one at index 2 gets null, which ends
				// traversal; an empty order also yields null.
				int i = comps.indexOf(aComponent);
				return i < comps.size() - 1 ? comps.get(i + 1) : null;
			}

			@Override
			public Component getComponentBefore(Container aContainer, Component aComponent)
			{
				int i = comps.indexOf(aComponent);
				// Index 0 and components not in the order both get null.
				return 0 < i ? comps.get(i - 1) : null;
			}

			@Override
			public Component getDefaultComponent(Container aContainer)
			{
				// The container arguments are ignored, so one order applies to any container.
				return getFirstComponent(aContainer);
			}

			@Override
			public Component getFirstComponent(Container aContainer)
			{
				// An empty order makes this method and getLastComponent throw
				// IndexOutOfBoundsException.
				return comps.get(0);
			}

			@Override
			public Component getLastComponent(Container aContainer)
			{
				return comps.get(comps.size() - 1);
			}
		};
	}
}

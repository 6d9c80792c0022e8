package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * An listener that can be bound to a check box and group of components.
 * When the checkbox is checked, then all the components are enabled, else
 * they are disabled. This is done in a recursive fashion, so sub-containers
 * will be processed as well.
 */
public class RecursiveLinkStatusListener implements ItemListener
{
	private final AbstractButton d_controller;
	private ComponentGroup d_cg;
	private Container d_container;

	/** Invert the logic of d_controller when controlling the enabled status
	 * of the components. */
	private boolean d_invert = false;

	/**
	 * Create an item listener.
	 * 
	 * @param controller 
	 * @param cg
	 * @param invert if true, then components are actually enabled when d_controller is not
	 * selected.
	 */
	public RecursiveLinkStatusListener(AbstractButton controller, ComponentGroup cg, boolean invert)
	{
		// The listener does not add itself to the controller; the caller must register it for item
		// events.
		d_invert = invert;

		d_controller = controller;
		d_cg = cg;

		// Applies the controller's current state at once, before any item event arrives.
		updateStatus();
	}

	public RecursiveLinkStatusListener(AbstractButton controller, ComponentGroup cg)
	{
		// Without the flag, invert stays false.
		d_controller = controller;
		d_cg = cg;

		updateStatus();
	}

	public RecursiveLinkStatusListener(AbstractButton controller, boolean invert, Component ... components)
	{
		this(controller, new ComponentGroup(components), invert);
	}
	
	public RecursiveLinkStatusListener(AbstractButton controller, Component ... components)
	{
		this(controller, new ComponentGroup(components));
	}
	
	public RecursiveLinkStatusListener(AbstractButton controller, Container container, boolean invert)
	{
		d_invert = invert;

		d_controller = controller;
		d_container = container;

		updateStatus();
	}

	public RecursiveLinkStatusListener(AbstractButton controller, Container container)
	{
		d_controller = controller;
		d_container = container;

		updateStatus();
	}

	@Override
	public void itemStateChanged(ItemEvent evt) 
	{
		updateStatus();
	}

	public void updateStatus()
	{
		// Components are enabled when the controller is selected, or when it is not and invert is
		// true. For example, invert true with selection false enables them.
		final boolean selected = (d_invert ^ d_controller.isSelected());
		// The group wins if set. With neither a group nor a container, nothing changes.
		if (d_cg != null)
		{
			d_cg.setEnabled(selected);			
		}
		else if (d_container != null)
		{
			Utils.setEnabled(d_container, selected);
		}
	}
}

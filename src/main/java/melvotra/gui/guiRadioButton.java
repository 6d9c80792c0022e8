/*
 * Radio button that hands its modified and enabled state to a TeciComponentProxy, and marks itself
 * modified on every item-state change. setEnabled goes to the proxy, and updateEnabled pushes the
 * proxy's answer into Swing's own enabled flag.
 */
package melvotra.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.function.Predicate;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements ITeciComponent {
	private static final long serialVersionUID = -3043847294974324000L;
	private final TeciComponentProxy d_proxy = new TeciComponentProxy(this);

	public guiRadioButton() {
		// cut off white section of button on far left (doesn't seem to be needed for JCheckbox)
		setMargin(new Insets(0,-2,0,0));
	}
	
	public guiRadioButton(String label) {
		super(label);
		setMargin(new Insets(0,-2,0,0));
	}

	public guiRadioButton(String label, boolean state) {
		super(label, state);
		setMargin(new Insets(0,-2,0,0));
	}
	
	@Override
	protected void fireItemStateChanged(ItemEvent event) {
		setModified(true);
		super.fireItemStateChanged(event);
	}
	@Override
	public boolean isModified() {
		// d_proxy is still null while the superclass constructor runs, because field initializers
		// run afterwards; these guards give defaults during that time.
		return d_proxy != null && d_proxy.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		if (d_proxy != null) d_proxy.setModified(modified);
	}
	
	@Override
	public void setEnabled(boolean b) {
		// Swing's own enabled flag changes only through updateEnabled.
		d_proxy.setEnabled(b);
	}

	@Override
	public boolean isEnabled() {
		// Reports enabled during construction, before the proxy exists.
		return d_proxy == null || d_proxy.isEnabled();
	}
	@Override
	public boolean isEnabledSet() {
		return d_proxy.isEnabledSet();
	}

	@Override
	public void setEnabledFilter(Predicate<ITeciComponent> filter) {
		d_proxy.setEnabledFilter(filter);
	}

	@Override
	public Predicate<ITeciComponent> getEnabledFilter() {
		return d_proxy.getEnabledFilter();
	}
	
	@Override
	public void updateEnabled() {
		super.setEnabled(d_proxy.isEnabled());
	}
}

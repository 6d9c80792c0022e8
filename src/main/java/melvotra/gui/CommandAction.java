/*
 * Base for commands that also serve as Swing Actions. Subclasses supply actionPerformed, while
 * this class keeps the Action's key/value attributes and enabled flag itself and reports changes
 * to registered PropertyChangeListeners. The constructor stores the display name and, when the
 * icon resource is found, a small icon; name and icon read these back for the Cmd widgets. execute
 * runs the Command's own execute first and then actionPerformed with a null event.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

public abstract class CommandAction extends Command implements Action {

	  /**
	   * Holds Action attributes such as NAME, SMALL_ICON and LONG_DESCRIPTION. Hashtable rejects
	   * null keys and values, so putValue with null throws a NullPointerException.
	   */
	  private final Hashtable d_values = new Hashtable(7);
	  protected boolean d_enabled = true;
	  /**
	   * Events fired through this support carry the action itself as their source.
	   */
	  protected SwingPropertyChangeSupport d_changeSupport = new SwingPropertyChangeSupport(this);
		  
	  // action-specific nice name and icon stored in the attributes hashtable
	  public CommandAction(String name, String iconFile) {
		this.putValue(Action.NAME, name);
		Icon icon = null;
		if (iconFile != null && !iconFile.equals("")) {
			// The path is resolved relative to the concrete subclass's package unless it starts
			// with '/'. A missing resource leaves the action with no icon instead of failing.
			URL url = this.getClass().getResource(iconFile);
			if (url != null) {
				icon = new ImageIcon(url);
				this.putValue(Action.SMALL_ICON, icon);
			}
		}
	  }
	  
	  @Override
	  public String name() {
		  return getValue(Action.NAME).toString();
	  }
	  
	  @Override
	  public Icon icon() {
		  // Returns null when no icon resource was found at construction.
		  return (Icon)getValue(Action.SMALL_ICON);
	  }
	  
	  @Override
	  public void execute() {
		  super.execute();
		  // Subclasses must accept a null event here, since no real ActionEvent exists when a
		  // widget calls execute.
		  actionPerformed(null);
	  }
	  
	  @Override
	  public boolean isSelected() {
		  // subclasses may override; default is never selected
		  return false;
	  }
	  
	  @Override
	  public void updateStatus() {
		  // default does nothing, put any enable/disable stuff here
	  }
	  
	  @Override
	  public String helpText() {
		  Object text = getValue(Action.LONG_DESCRIPTION);
		  return text == null ? null : text.toString();
	  }
	  
	  @Override
	  public Object getValue(String key) {
	  	return d_values.get(key);
	  }
	
	  @Override
	  public void putValue(String key, Object value) {
	  	// The old value is read before it is overwritten so listeners receive both. No event goes
	  	// out when the old and new values are equal and non-null.
	  	Object oldValue = d_values.get(key);
	  	d_values.put(key, value);
	  	firePropertyChange(key, oldValue, value);
	  }
	  
	  @Override
	  public void setEnabled(boolean b) {
	  	// Only a real change fires the "enabled" event, so repeated setEnabled(true) calls stay
	  	// silent.
	  	if (d_enabled != b) {
	  	  boolean oldValue = d_enabled;
	  	  d_enabled = b;
	  	  firePropertyChange("enabled", oldValue, b);
	  	}
	  }
	  
	  @Override
	  public boolean isEnabled() {
	    return d_enabled;
	  }
	
	  @Override
	  public void addPropertyChangeListener(PropertyChangeListener listener) {
	  	d_changeSupport.addPropertyChangeListener(listener);
	  }
	  
	  @Override
	  public void removePropertyChangeListener(PropertyChangeListener listener) {
	  	d_changeSupport.removePropertyChangeListener(listener);
	  }
	
	  protected void firePropertyChange(String propertyName, Object oldValue,
	      Object newValue) {
	    d_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	  }
	  
	  @Override
	  public abstract void actionPerformed(ActionEvent e);

}

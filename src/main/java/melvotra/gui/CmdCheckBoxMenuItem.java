/*
 * Wraps a Command in a check-box menu item. The constructor copies the command's name and icon,
 * and choosing the item calls the command's execute. updateEnabled asks the command to refresh its
 * status and then copies both its enabled flag and its selected flag onto the item.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CmdCheckBoxMenuItem extends JCheckBoxMenuItem implements CmdMenuItemInterface {

	private static final long serialVersionUID = -7991379306617697981L;
	private final Command d_command;
	
	public CmdCheckBoxMenuItem(Command cmd) {
		d_command = cmd;
		setText(cmd.name());
	    setIcon(cmd.icon());
	    addActionListener(new CmdListener());
	    addChangeListener(new HelpListener());
	}

	/**
	 * updateStatus runs first so that isEnabled and isSelected report fresh values. The check mark
	 * is then set from the command, replacing whatever state the user's click left.
	 */
	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
		setSelected(d_command.isSelected());
	}
	  
	static class HelpListener implements ChangeListener {
	    @Override
		public void stateChanged(ChangeEvent e) {
	    	CmdCheckBoxMenuItem item = (CmdCheckBoxMenuItem)e.getSource();
	      if (item.isArmed()) {
	      }
	    }
	  }
	  
	  static class CmdListener implements ActionListener {
	    @Override
		public void actionPerformed(ActionEvent e) {
	    	// The item is recovered from the event source rather than held by the listener, so the
	    	// listener works only when registered on a CmdCheckBoxMenuItem.
	    	CmdCheckBoxMenuItem item = (CmdCheckBoxMenuItem)e.getSource();
	    	item.d_command.execute();
	    }
	  }
		
}

/*
 * Plain menu item driven by a Command. Its name and icon come from the command, and its enabled
 * flag is copied once at construction. Choosing the item calls execute through a listener that
 * recovers the item from the event source. updateEnabled re-reads the enabled flag after calling
 * updateStatus.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CmdMenuItem extends JMenuItem implements CmdMenuItemInterface {

	private static final long serialVersionUID = 4832729557605773552L;
	private final Command d_command;
	
	public CmdMenuItem(Command cmd) {
		d_command = cmd;
		setText(cmd.name());
	    setIcon(cmd.icon());
	    setEnabled(cmd.isEnabled()); // initial state; updateEnabled refreshes it
	    addActionListener(new CmdListener());
	    addChangeListener(new HelpListener());
	}

	/**
	 * Only the enabled flag is mirrored here; the command's isSelected value is not used by this
	 * item.
	 */
	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
	}
	  
	  static class HelpListener implements ChangeListener {
	    @Override
		public void stateChanged(ChangeEvent e) {
	    	CmdMenuItem item = (CmdMenuItem)e.getSource();
	      if (item.isArmed()) {
	      }
	    }
	  }
	  
	  static class CmdListener implements ActionListener {
	    @Override
		public void actionPerformed(ActionEvent e) {
	    	CmdMenuItem item = (CmdMenuItem)e.getSource();
	    	item.d_command.execute();
	    }
	  }
		
}

/*
 * Radio-button menu item backed by a Command. The item shows the command's name and icon and calls
 * execute when chosen. updateEnabled first lets the command recompute its status and then copies
 * both enabled and selected onto the item, so the command decides which choice in a group appears
 * picked.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CmdRadioButtonMenuItem extends JRadioButtonMenuItem implements CmdMenuItemInterface {

	private static final long serialVersionUID = 4815733691305579326L;
	private final Command d_command;
	
	public CmdRadioButtonMenuItem(Command cmd) {
		d_command = cmd;
		setText(cmd.name());
	    setIcon(cmd.icon());
	    addActionListener(new CmdListener());
	    addChangeListener(new HelpListener());
	}

	/**
	 * Order matters: without updateStatus first, the item would copy stale enabled and selected
	 * values.
	 */
	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
		setSelected(d_command.isSelected());
	}
	  
	  static class HelpListener implements ChangeListener {
	    @Override
		public void stateChanged(ChangeEvent e) {
	    	CmdRadioButtonMenuItem item = (CmdRadioButtonMenuItem)e.getSource();
	      if (item.isArmed()) {
	      }
	    }
	  }
	  
	  static class CmdListener implements ActionListener {
	    @Override
		public void actionPerformed(ActionEvent e) {
	    	// The cast assumes this listener is attached only to CmdRadioButtonMenuItem instances,
	    	// as the constructor does.
	    	CmdRadioButtonMenuItem item = (CmdRadioButtonMenuItem)e.getSource();
	    	item.d_command.execute();;
	    }
	  }
		
}

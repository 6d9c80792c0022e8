/*
 * Toggle button backed by a Command. It shows the command's name and icon and runs execute on
 * every press. updateEnabled refreshes the command and copies only its enabled flag, so the
 * button's own pressed state is left to the user.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CmdToggleButton extends JToggleButton {

	private static final long serialVersionUID = 5064235121728046406L;
	private final Command d_command;
	
	public CmdToggleButton(Command cmd) {
		d_command = cmd;
		setText(cmd.name());
	    setIcon(cmd.icon());
	    addActionListener(new CmdListener());
	    addChangeListener(new HelpListener());
	}

	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
		// does NOT affect selected/nonselected - purely manually controlled toggling button
	}
	  
	  static class HelpListener implements ChangeListener {
	    @Override
		public void stateChanged(ChangeEvent e) {
	    }
	  }
	  
	  static class CmdListener implements ActionListener {
	    @Override
		public void actionPerformed(ActionEvent e) {
	    	// Swing has already flipped the button's selected state by the time this action event
	    	// is delivered.
	    	CmdToggleButton item = (CmdToggleButton)e.getSource();
	    	item.d_command.execute();;
	    }
	  }
		
}

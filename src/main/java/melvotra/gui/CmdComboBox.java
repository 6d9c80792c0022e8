/*
 * Binds a combo box to a Command so that each action event from the box runs the command's
 * execute. updateEnabled refreshes the command's status and then mirrors its enabled flag. Unlike
 * the menu items, the box takes no text or icon from the command.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class CmdComboBox extends JComboBox {
	
	private static final long serialVersionUID = 160001698206618172L;
	private final Command d_command;

	public CmdComboBox(Command cmd) {
		d_command = cmd;
	    addActionListener(new CmdListener());
	}

	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
	}
	  
	  static class CmdListener implements ActionListener {
	    @Override
		public void actionPerformed(ActionEvent e) {
	    	CmdComboBox item = (CmdComboBox)e.getSource();
	    	item.d_command.execute();
	    }
	  }
		
}

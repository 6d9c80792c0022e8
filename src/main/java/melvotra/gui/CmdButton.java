/*
 * A Swing button bound to one Command: label, icon and initial enabled state are read from the
 * command, and a click runs it. The enabled state is refreshed only when updateEnabled is called.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button that executes a Command.
 */
public class CmdButton extends JButton {

	private static final long serialVersionUID = -2718136659371589175L;

	private final Command d_command;

	public CmdButton(Command cmd) {
		d_command = cmd;
		setText(cmd.name());
		setIcon(cmd.icon());
		setEnabled(d_command.isEnabled());

		this.addActionListener(new CmdListener());
		this.addChangeListener(new HelpListener());
	}

	public void updateEnabled() {
		// Status is recomputed before isEnabled is read, so the button reflects the command's
		// current state.
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
	}

	/**
	 * Change listener; currently does nothing.
	 */
	static class HelpListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {

		}
	}

	/**
	 * Command executor.
	 */
	static class CmdListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Being static, the listener reaches the command through the event source; the cast
			// assumes it is attached only to a CmdButton.
			CmdButton item = (CmdButton) e.getSource();
			item.d_command.execute();
		}
	}
}

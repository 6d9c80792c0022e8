/*
 * Builds a column of mutually exclusive radio buttons, one per entry of LicenseManager.OPT_NAMES,
 * paired by index with LicenseManager.OPTS, and records the option value of the last clicked
 * button as the mode. A button starts selected when its value equals the initial mode and is
 * enabled only when the license manager reports that option as 1.
 */
package melvotra.license;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;

public class SimulatorModePanel extends guiPanel {

	private static final long serialVersionUID = 8884834933976196887L;
	private final LicenseManager d_ck;
	private int d_mode;

	public SimulatorModePanel(LicenseManager mgr, int initialMode) {
		d_ck = mgr;
		d_mode = initialMode;

		String[] opts = LicenseManager.OPT_NAMES; 

		ButtonGroup bg = new ButtonGroup();

		setLayout(new GridBagLayout());
		for (int i = 0; i < opts.length; i++) {
			guiRadioButton button = new guiRadioButton(opts[i],
					(d_mode == LicenseManager.OPTS[i]));
			bg.add(button);
			button.addActionListener(new ModeListener(LicenseManager.OPTS[i]));
			button.setEnabled((d_ck.getOption(LicenseManager.OPTS[i]) == 1));
			GridBagUtil.add(this, button, 0, i, 1, 1, 0, 0, 0, 0);
		}

		GridBagUtil.addGlue(this);
	}

	public int getMode() {
		return d_mode;
	}

	public void modeChanged() {
	}

	class ModeListener implements ActionListener {
		private final int i_mode;

		public ModeListener(int mode) {
			i_mode = mode;
		}

		public void actionPerformed(ActionEvent e) {
			// The mode is stored before modeChanged runs, so an override of that empty hook can
			// read the new value through getMode.
			d_mode = i_mode;
			modeChanged();
		}
	}

}

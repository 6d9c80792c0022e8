/*
 * Menu action that opens a license-removal dialog and, if the license was removed, quits the
 * application.
 */
package melvotra.license2.crypkey;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.guiAction;

public class KillLicenseAction extends guiAction {

	private static final long serialVersionUID = -8245208598265881877L;
	private final KillLicenseDlg d_dlg;

	public KillLicenseAction(JFrame parent, CrypKeyLM crypKey) {
		super(Intl.intl("Kill License") + "...");
		// Built once here, so every invocation reuses the same dialog and its kill state.
		d_dlg = new KillLicenseDlg(parent, crypKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d_dlg.doModal();

		if (d_dlg.isKilled()) {
			Application.getApp().quit(false);
		}

	}

}

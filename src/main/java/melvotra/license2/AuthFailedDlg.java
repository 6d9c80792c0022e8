/*
 * Shows an access-denied dialog with a message and three buttons: Register closes the dialog once
 * registration succeeds, Details shows the license manager's error text while it is still
 * unauthorized, and Quit shuts the license manager down and exits the process.
 */
package melvotra.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

public class AuthFailedDlg extends guiDialog {

	private static final long serialVersionUID = -2316017488412811963L;
	private final LicenseManager d_lm;
	private final JButton d_registerBtn;
	private final JButton d_detailsBtn;
	private final JButton d_quitBtn;

	public AuthFailedDlg(JFrame parent, LicenseManager lm, String message) {
		super(parent, "Access Denied");

		d_lm = lm;

		d_registerBtn = new JButton(Intl.intl("Register") + "...");
		d_registerBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (d_lm.register()) {
					// d_status is set to 1 before hiding, marking a successful registration; if
					// register returns false the dialog stays open.
					d_status = 1;
					setVisible(false);
				}
			}
		});

		d_detailsBtn = new JButton(Intl.intl("Details") + "...");
		d_detailsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If authorization has succeeded meanwhile, this button shows nothing.
				boolean auth = d_lm.isAuthorized();
				if (!auth) {
					String authMsg = d_lm.getError();
					JOptionPane.showMessageDialog(null, authMsg,
							"License Details", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		d_quitBtn = new JButton(Intl.intl("Quit"));
		d_quitBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The license manager is ended first because System.exit stops the process before
				// any later cleanup could run.
				d_lm.endLicenseManager();
				System.exit(0);
			}
		});

		JComponent[] btns = { d_registerBtn, d_detailsBtn, d_quitBtn };
		setButtons(btns);

		MultiLineLabel l = new MultiLineLabel(message);
		l.setPreferredSize(new Dimension(200, 50));
		getDialogPane().add(l);

	}

}

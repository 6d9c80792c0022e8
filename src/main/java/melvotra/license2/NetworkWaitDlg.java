/*
 * Waits modally for a network license: doModal starts a repeating one-minute Swing timer that
 * hides the dialog once the license manager reports authorization, and stops that timer after the
 * modal call returns. The Retry button runs the same check at once, either hiding the dialog or
 * showing the current error, while Quit ends the license manager and exits.
 */
package melvotra.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

public class NetworkWaitDlg extends guiDialog {

	private static final long serialVersionUID = -6516312946792229983L;
	private final LicenseManager d_lm;
	private final JButton d_detailsBtn;
	private final JButton d_quitBtn;

	public NetworkWaitDlg(JFrame parent, LicenseManager lm) {
		super(parent, "Network License");

		d_lm = lm;

		d_detailsBtn = new JButton("Retry...");
		d_detailsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean auth = d_lm.isAuthorized();
				if (!auth) {
					String authMsg = d_lm.getError();
					JOptionPane.showMessageDialog(null, authMsg,
							"License Details", JOptionPane.INFORMATION_MESSAGE);
				} else {
					setVisible(false);
				}
			}
		});

		d_quitBtn = new JButton("Quit");
		d_quitBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d_lm.endLicenseManager();
				System.exit(0);
			}
		});

		JComponent[] btns = { d_detailsBtn, d_quitBtn };
		setButtons(btns);

		String message = "Waiting for network license.\nWill retry automatically in 1 minute.";
		MultiLineLabel l = new MultiLineLabel(message);
		l.setPreferredSize(new Dimension(200, 50));
		getDialogPane().add(l);
	}

	public int doModal() {
		// 1000 * 60 ms is 60,000 ms, the one-minute retry the message promises; a Swing Timer
		// fires on the event dispatch thread, so the listener can call setVisible directly.
		Timer timer = new Timer(1000 * 60, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean auth = d_lm.isAuthorized();
				if (auth) {
					NetworkWaitDlg.this.setVisible(false);
				}
			}
		});
		timer.setRepeats(true);
		timer.start();

		int status = super.doModal();

		System.out.println("(@*$)  Stopping timer...  (*&$%");
		// The timer repeats, so without this stop it would keep polling isAuthorized after the
		// dialog has closed.
		timer.stop();

		return status;
	}

}

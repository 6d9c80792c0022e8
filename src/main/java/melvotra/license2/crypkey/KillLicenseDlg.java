/*
 * Builds a license-removal dialog showing the current license description, a warning, a Remove Now
 * button and a read-only confirmation code field with a copy button. Clicking the button asks for
 * confirmation, kills the license through the license API, re-queries authorization, and on
 * success shows the returned confirmation code and appends it with the date to KillConf.txt. The
 * d_killed flag records whether removal went ahead and is read through isKilled.
 */
package melvotra.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

/**
 * A dialog presenting current license info (if any), the killing tool, and
 * the confirmation code.
 */
public class KillLicenseDlg extends guiDialog {

	private static final long serialVersionUID = -2462113696308711657L;
	private final CrypKeyLM d_ck;
	private final guiTFWithButton d_confCode;
	private String d_confirmationCode;
	private boolean d_killed;

	/**
	 * Creates the license removal dialog.
	 * 
	 * @param  ck
	 *            used for getting license info
	 */
	public KillLicenseDlg(JFrame parentFrame, CrypKeyLM ck) {

		super(parentFrame, Intl.intl("Remove License"), 16);

		d_ck = ck;

		int row = 0;
		Container c = getDialogPane();
		c.setLayout(new GridBagLayout());

		GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0,
				row++, 2, 1, 6, 0, 0, 0);

		MultiLineLabel msg = new MultiLineLabel(
				Intl.intl("ATTENTION! Clicking 'Remove Now' will destroy the license on this computer.  You will not be able to run the program again until you obtain a new license from Thunderhead Engineering Consultants. You MUST provide Thunderhead with the Confirmation Code (shown after removing the license) to receive a new Site Key."));
		GridBagUtil.add(c, msg, 0, row++, 2, 1, 12,
				0, 0, 0);

		JButton killButton = new JButton(Intl.intl("Remove Now") + "...");
		killButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button is disabled after any confirmed attempt, because killPressed returns
				// true whenever the user answered Yes.
				d_killed = killPressed();

				if (d_killed)
					((JButton) e.getSource()).setEnabled(false);
			}
		});

		GridBagUtil.add(c, killButton, 0, row++, 3, 1, 18, 0,
				0, 0, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.CENTER);

		GridBagUtil.add(c, new guiLabel(Intl.intl("Confirmation Code")), 0, row, 1, 1,
				18, 0, 0, 0,
				GridBagConstraints.VERTICAL, 0.0, 1.0,
				GridBagConstraints.WEST);

		d_confCode = new guiTFWithButton(new ClipboardTextArea());
		d_confCode.getTextField().setEditable(false);
		d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(d_confCode.getTextField()));
		// Keeps the preferred height but fixes the preferred width at 300 pixels.
		int h = (int) d_confCode.getPreferredSize().getHeight();
		d_confCode.setPreferredSize(new Dimension(300, h));

		GridBagUtil.add(c, d_confCode, 1, row, 1, 1,
				18, 12, 0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 0.0,
				GridBagConstraints.WEST);

		pack();
		pack();
	}

	private boolean killPressed() {

		// Any answer other than Yes, including closing the prompt, leaves the license untouched
		// and returns false.
		boolean really = (JOptionPane.showConfirmDialog(this, Intl.intl("Are you sure you want to terminate this license and Exit?"), Intl.intl("Remove License"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
		if (!really) {
			return false;
		}

		LMReturn ret = CrypKeyAPI.killLicense();

		// query the authorization again after removing the license
		CrypKeyAPI.getAuthorization2(0);

		// A successful kill that returns no message is treated like a failure and goes to the
		// error dialog.
		if (ret.success() && ret.getMessage() != null) {
			d_confirmationCode = ret.getMessage();
			d_confCode.getTextField().setText(d_confirmationCode);

			try {
				// Opened in append mode, so each kill adds one line and earlier codes are kept;
				// the relative path resolves against the process's working directory.
				FileWriter w = new FileWriter("KillConf.txt", true);
				w.write(
						"License Killed. Date: "
								+ DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())
								+ " Confirmation Code: "
								+ d_confirmationCode + "\n");
				w.close();
			} catch (IOException ex) {
				// When the file cannot be written, the code is shown in a warning instead so the
				// user can still record it.
				JOptionPane
						.showMessageDialog(
								this,
								Intl.intl("WARNING: Failed to write Confirmation Code to a file, so BE\nSURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\nyou a replacement Site Key if you don't provide the correct\nConfirmation Number.\n\nConfirmation Code:")+
								d_confirmationCode,
								Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(this, Intl.intl("Error removing license")+" ("
					+ ret.getError() + ")\n" + ret.getMessage(), Intl.intl("Couldn't Kill License"),
					JOptionPane.ERROR_MESSAGE);
		}

		// Reached after both success and failure once confirmed, so d_killed marks a confirmed
		// attempt rather than a verified removal.
		return true;

	}

	public boolean isKilled() {
		return d_killed;
	}

}

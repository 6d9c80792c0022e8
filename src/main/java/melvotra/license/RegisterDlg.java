/*
 * Shows a modal registration dialog with the current license description, a read-only site code
 * and an editable site key field, and passes the entered key to the license manager when the
 * dialog's data is validated. doModal builds the whole layout and creates both field components,
 * and validateData reads the key field, so doModal must run before validateData. A non-zero result
 * from saveSiteKey makes validateData return false and, when warnings are on, shows the error code
 * with its explanation.
 */
package melvotra.license;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

public class RegisterDlg extends guiDialog {

	private static final long serialVersionUID = 7686653268891622827L;
	private guiTFWithButton d_siteCodeField;
	private guiTFWithButton d_siteKeyField;
	private final LicenseManager d_ck;

	public RegisterDlg(LicenseManager mgr) {
		// The extra style bit is added only when the application currently has a document open.
		super((JFrame) null, Intl.intl("Register"), 9
				| (Application.getApp().getDocument() == null ? 0
						: 32));
		setHelpIDString("site_key");
		d_ck = mgr;
	}

	@Override
	public int doModal() {

		Container c = getDialogPane();
		c.setLayout(new GridBagLayout());

		// row advances after each full-width line; the Site Code row advances only after its field
		// is placed, so the label and field share one grid row.
		int row = 0;

		// Register label

		GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++,
				3, 1, 6, 0, 0, 0);

		GridBagUtil.add(c, new guiLabel("To Register PyroSim:"), 0, row++, 3,
				1, 12, 0, 0, 0);

		GridBagUtil
				.add(
						c,
						new guiLabel(
								"1) Contact Thunderhead Engineering with the Site Code shown below."),
						0, row++, 3, 1, 6, 18, 0, 0);

		GridBagUtil.add(c, new guiLabel("2) Enter the provided Site Key."), 0,
				row++, 3, 1, 6, 18, 0, 0);

		GridBagUtil.add(c, new guiLabel("3) Click OK to activate the license."),
				0, row++, 3, 1, 6, 18, 0, 0);

		// Site Code
		GridBagUtil.add(c, new guiLabel(Intl.intl("Site Code")), 0, row, 1, 1,
				12, 0, 0, 0, GridBagConstraints.NONE,
				0.0, 0.0, GridBagConstraints.WEST);

		d_siteCodeField = new guiTFWithButton(new ClipboardTextArea(d_ck
				.getSiteCode()));
		// Read-only because the code comes from the license manager and the button only copies it
		// out.
		d_siteCodeField.getTextField().setEditable(false);
		d_siteCodeField.setButtonCommand(new guiTFWithButton.CopyCmd(d_siteCodeField
				.getTextField()));

		GridBagUtil.add(c, d_siteCodeField, 1, row++, 2, 1,
				12, 12, 0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 1.0);

		// Site Key
		GridBagUtil.add(c, new guiLabel(Intl.intl("Site Key")), 0, row, 1, 1,
				12, 0, 0, 0, GridBagConstraints.NONE,
				0.0, 0.0, GridBagConstraints.WEST);

		d_siteKeyField = new guiTFWithButton(new ClipboardTextArea());
		d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(d_siteKeyField
				.getTextField()));

		GridBagUtil.add(c, d_siteKeyField, 1, row, 1, 1,
				12, 12, 0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);

		pack();
		return super.doModal();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The parent's result is ignored; only the outcome of saving the site key decides the
		// return value.
		super.validateData(showWarn, allowModify);

		// Whatever text the field holds, even empty, is passed to saveSiteKey on every validation.
		int err = d_ck.saveSiteKey(d_siteKeyField.getTextField().getValue());

		// Zero means the key was accepted; any other value is also handed to explainErr to build
		// the message.
		if (err != 0) {
			if (showWarn) {
				String crypError = d_ck.explainErr(3, err);
				JOptionPane.showMessageDialog(null, "Software Licensing Error ("
						+ err + ").\n" + crypError, "Access Denied",
						JOptionPane.ERROR_MESSAGE);
			}

			return false;
		}

		return true;

	}

}

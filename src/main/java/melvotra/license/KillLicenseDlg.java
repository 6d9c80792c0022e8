/*
 * A dialog that lets the user permanently remove the license on this computer. doModal builds the
 * layout and then blocks: the license description, a warning, the Remove Now button, and a
 * read-only Confirmation Code field with a copy button. KillNowCmd asks for confirmation, calls
 * killLicense, queries authorization again, shows the returned confirmation code, and appends that
 * code to KillConf.txt. If writing the file fails, it shows a warning that contains the code.
 * After a successful removal, d_killed disables the button, and closing with result 16 quits the
 * application.
 */
package melvotra.license;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.Application;
import melvotra.gui.CmdButton;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

public class KillLicenseDlg extends guiDialog {
    private static final long serialVersionUID = 866517801723308824L;

    private guiTFWithButton d_confCode;
    private CmdButton d_killButton;
    private final LicenseManager d_ck;
    private boolean d_killed;

    public KillLicenseDlg(LicenseManager mgr) {
        // Flag 0x10 is always set, and 32 is added only when the application has an open document.
        super((JFrame)null, Intl.intl("Remove License"),
                0x10 | (Application.getApp().getDocument() == null ? 0 : 32));

        setHelpIDString("kill_license");
        d_ck = mgr;
        d_killed = false;
    } // ctor

    public int doModal() {
        Container c = getDialogPane();
        c.setLayout(new GridBagLayout());
        int row = 0;

        MultiLineLabel ll = new MultiLineLabel(d_ck.getLicenseDesc());
        // row++ moves down one grid row per component: the description, warning and button take
        // rows 0 to 2, and the code label and field share row 3.
        GridBagUtil.add(c, ll, 0, row++, 2, 1, 6, 0, 0, 0);

        MultiLineLabel msg = new MultiLineLabel(
                Intl.intl("ATTENTION! Clicking 'Remove Now' will destroy the license on this computer.  You will not " +
                        "be able to run the program again until you obtain a new license from Thunderhead Engineering " +
                        "Consultants. You MUST provide Thunderhead with the Confirmation Code (shown after removing " +
                        "the license) to receive a new Site Key.")
        );
        GridBagUtil.add(c, msg, 0, row++, 2, 1, 12, 0, 0, 0);

        d_killButton = new CmdButton(new KillNowCmd());
        GridBagUtil.add(c, d_killButton, 0, row++, 3, 1, 18, 0, 0, 0, 0, 0, 0, GridBagConstraints.CENTER);

        GridBagUtil.add(c, new guiLabel(Intl.intl("Confirmation Code")), 0, row, 1, 1, 18, 0, 0, 0, GridBagConstraints.VERTICAL, 0, 1 ,GridBagConstraints.WEST);
        d_confCode = new guiTFWithButton(new ClipboardTextArea());
        // The field is read-only, so it shows exactly what killLicense returned; the button copies
        // the field's text.
        d_confCode.getTextField().setEditable(false);
        d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(d_confCode.getTextField()));
        // Keeps the field's natural height and fixes its width at 250.
        int h = (int)d_confCode.getPreferredSize().getHeight();
        d_confCode.setPreferredSize(new Dimension(250, h));
        GridBagUtil.add(c, d_confCode, 1, row, 1, 1, 18, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0 ,GridBagConstraints.WEST);

        pack();

        int ret = super.doModal();
        
        // Quits only when the dialog returned 16 and a removal has succeeded; any other way of
        // closing just returns the result.
        if (ret == 16 && d_killed) {
        	Application.getApp().quit(false);
        	
        }

        return ret;

    } // doModal()

    class KillNowCmd extends AbstractCommand {

        public KillNowCmd() {
            super(Intl.intl("Remove Now"),"");
        }

        public String helpText() { return Intl.intl("Destroy authorization to run the software on this computer"); }

        /**
         * Disabled once a removal has succeeded, so the license can't be removed twice from the
         * same dialog.
         */
        public boolean isEnabled() { return !d_killed; }

        public void execute() {
            // Any answer other than OK, including closing the confirmation box, aborts before
            // anything changes.
            boolean really = JOptionPane.showConfirmDialog(KillLicenseDlg.this, Intl.intl("Permanently Terminate this Installation?"), Intl.intl("Remove License"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
            if (!really)
                return;

            LMReturn ret = d_ck.killLicense();
            // Re-query the license after removing it.
            d_ck.getAuthorization(0);
            
            // Stays null on failure, so no file is written and d_killed remains false.
            String conf = null;
            if (ret.success()) {
                conf = ret.getMessage();
                d_confCode.getTextField().setText(conf);
                d_killed = true;
            } else {
                JOptionPane.showMessageDialog(KillLicenseDlg.this, 
                        Intl.intl("Error removing license") + " (" + ret.getError() + ")\n" + ret.getMessage(), 
                        Intl.intl("Couldn't Remove License"), JOptionPane.ERROR_MESSAGE);
            }

            if (conf != null) {
                try {
                    // Opens in append mode so earlier codes already in the file are kept; the
                    // relative name resolves against the working directory.
                    FileWriter w = new FileWriter("KillConf.txt", true);
                    w.write(conf);
                    w.close();
                } catch (IOException e) {
                     // Puts the code itself in the warning so the user can still record it when
                     // the file write fails.
                     JOptionPane.showMessageDialog(KillLicenseDlg.this, 
                             Intl.intl("WARNING: Failed to write Confirmation Code to a file, so BE\n" +
                             "SURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\n" +
                             "you a replacement Site Key if you don't provide the correct\n" +
                             "Confirmation Number.\n\n" +
                             "Confirmation Code:") + conf,
                             Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
                }
            }

            // Re-evaluates isEnabled so the button turns off right after a successful removal.
            d_killButton.updateEnabled();
        } // execute()

    } // class KillNowCmd

} // class KillLicenseDlg

/*
 * A modal dialog shown when authorization has failed, offering Register, Details and Quit. The
 * inner commands share the dialog's d_status, which starts at QUIT. Register sets it to 1 only
 * when the registration dialog returns 1, and Quit sets it to QUIT; both then hide the dialog,
 * which ends doModal and hands d_status to the caller. Details queries the LicenseManager, tries
 * for a trial when the normal check fails, and explains the outcome in a message box.
 */
package melvotra.license;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.CmdButton;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

/**
 * Message and buttons that present to the user when we haven't yet authorized them.
 */
public class AuthFailedDlg extends guiDialog {
    private static final long serialVersionUID = -976668827825581984L;
    /**
     * Returned unless registration succeeds; closing the dialog without a button also yields this
     * value, because the constructor presets it.
     */
    public static final int QUIT = 10;

    private final LicenseManager d_ck;
    private final CmdButton d_registerBtn;
    private final CmdButton d_quitBtn;
    private int d_status;

    public AuthFailedDlg(JFrame parent, LicenseManager mgr) {
        super(parent, "Access Denied");
        d_ck = mgr;
        d_status = QUIT;
        setHelpIDString("site_key");
        d_registerBtn = new CmdButton(new RegisterCmd());
        d_quitBtn = new CmdButton(new QuitCmd());
        JComponent[] btns = new JComponent[]{
                d_registerBtn,
                new CmdButton(new DetailsCmd()),
                d_quitBtn
        };
        setButtons(btns);

        MultiLineLabel label = new MultiLineLabel(
                "To continue using PetraSim you must register your Site Code with Northwind Labs.  " +
                "Click 'Register' to register now.");
        label.setPreferredSize(new Dimension(200, 50));

        getDialogPane().add(label);
    }

    /**
     * Blocks in the base doModal until the dialog is hidden, then returns d_status instead of the
     * base result.
     */
    public int doModal() {
        super.doModal();
        return d_status;
    }

    class RegisterCmd extends AbstractCommand {
        public RegisterCmd() {
            super(Intl.intl("Register"), "");
        }

        public boolean isEnabled() { return true;}

        public void execute() {
            RegisterDlg dlg = new RegisterDlg(d_ck);
            int res = dlg.doModal();
            // Only a result of 1 counts as success; any other result leaves this dialog open so
            // the user can retry or quit.
            if (res == 1) {
                d_status = 1;
                AuthFailedDlg.this.setVisible(false);
            }
        }
    }

    class DetailsCmd extends AbstractCommand {
        public DetailsCmd() {
            super("Details", "");
        }

        public boolean isEnabled() { return true;}

        public void execute() {

            // If reported error, see if we can get a trial.
            int err = d_ck.getAuthorization(0);
            // Stays 0 when normal authorization succeeded, so the first branch below can be
            // reached for a valid license.
            int trialErr = 0;
            if (err != 0) {
                // A trial is attempted only after normal authorization has failed; its error code
                // feeds the message chosen below.
                trialErr = d_ck.readyToTryDays(
                        -125829120,
                        (short)5,
                        (short)2,
                        (short)1);
            }

            int version = d_ck.getVersion();
            int level = d_ck.getLevel();
            String authMsg;
            // Accepted only with no trial error, version 0 or 1, and level 0 or 3. For example,
            // err 0, version 1 and level 3 shows the license description, while err 0, version 2
            // and level 0 falls through to the newer-version message.
            if (trialErr == 0 && version <= 1 && version >= 0 && (level == 0 || level == 3)) {
                // Valid license or trial for this version.
                authMsg = d_ck.getLicenseDesc();
            } else if (err != 0) {
                // Trial attempt didn't work, or just some normal error.  Get both messages.
                String errMsg = d_ck.explainErr(1, err);
                // Reached when err is nonzero and either the trial failed or version and level
                // were rejected, so trialErr can be 0 here.
                String trialMsg = d_ck.explainErr(9, trialErr);
                authMsg = "Software Licensing Error (" + err + ").\n" + errMsg + "\n\n" +
                        "Couldn't establish trial license (" + trialErr + ")\n" + trialMsg;
            } else if (level == 1 || level == 2) {
                authMsg = "Software Licensing Error.\n\n" +
                        "This license is for an Educational or Research version of PetraSim.\n" +
                        "Please install the correct version and run again.";
            } else if (version > 1) {
                authMsg = "Software Licensing Error.\n\n" +
                        "This license is for a newer version of PetraSim.\n" +
                        "Please install the latest version and run again.";
            } else if (version < 0) {
                authMsg = "Software Licensing Error.\n\n" +
                        "This license is for an older version of PetraSim. Please contact\n" +
                        "Northwind Labs for a new Site Key and run again.";
            } else {
                authMsg =  "Unknown Software Licensing Error.";
            }

            JOptionPane.showMessageDialog(null, authMsg, "License Details", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    class QuitCmd extends AbstractCommand {
        public QuitCmd() {
            super("Quit", "");
        }

        public boolean isEnabled() { return true;}

        public void execute() {
            // Resets the status so that the caller sees QUIT once the dialog is hidden.
            d_status = QUIT;
            AuthFailedDlg.this.setVisible(false);
        }
    }

}

/*
 * Shows a registration dialog: the license description, the machine's site code (read-only, with a
 * copy button) and an empty site key field (with a paste button). When the dialog closes with
 * status 1, register() hands the entered key to CrypKeyAPI, then asks the CrypKeyLM whether the
 * product is now authorized and shows the result in a message box.
 */
package melvotra.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

public class RegisterDlg extends guiDialog
{
   private static final long serialVersionUID = -5410422866640440047L;
   /**
    * Filled by CrypKeyAPI when doModal builds the dialog; the user can only copy from it.
    */
   private guiTFWithButton  d_siteCodeField;
   /**
    * Holds the key the user pastes or types; register() reads its text.
    */
   private guiTFWithButton  d_siteKeyField;

   /**
    * Provides the license description shown at the top, the authorization check made after saving,
    * and the error text when that check fails.
    */
   private final CrypKeyLM d_ck;

   public RegisterDlg(JFrame owner, CrypKeyLM mgr)
   {
      super(owner, Intl.intl("Register"), 9);
      d_ck = mgr;
   }
   
   @Override
   public int doModal()
   {
      Container c = getDialogPane();
      c.setLayout(new GridBagLayout());
      
      // Row counter placing the description on row 0, the site code on row 1 and the site key on
      // row 2.
      int row = 0;
      
      GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 3, 1, 6, 0, 0, 0);
      
      // site code
      
      GridBagUtil.add(c, new guiLabel(Intl.intl("Site Code:")), 0, row, 1, 1, 
                      12, 0, 0, 0, 0, 0.0, 0.0, 
                      17);
      d_siteCodeField = new guiTFWithButton(new ClipboardTextArea(CrypKeyAPI.getSiteCode2()));
      d_siteCodeField.getTextField().setEditable(false);
      d_siteCodeField.setButtonCommand(new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));
      d_siteCodeField.setPreferredSize(new Dimension(300, d_siteCodeField.getPreferredSize().height));

      GridBagUtil.add(c, d_siteCodeField, 1, row++, 2, 1, 
                      12, 
                      12, 0, 0, 2,
                      1.0, 1.0);

      // site key
      
      GridBagUtil.add(c, new guiLabel(Intl.intl("Site Key:")), 0, row, 1, 1, 
                      12, 0, 0, 0, 0, 0.0, 0.0, 
                      17);
      
      d_siteKeyField = new guiTFWithButton(new ClipboardTextArea());
      d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(d_siteKeyField.getTextField()));
      
      GridBagUtil.add(c, d_siteKeyField, 1, row, 1, 1, 
                      12, 
                      12, 0, 0, 2,
                      1.0, 1.0, 
                      17);

      // Blocks until the dialog closes. A status of 1 starts registration, which maps to 1 on
      // success and 8 on failure. Any other status is passed through unchanged.
      int status = super.doModal();
      if (status == 1)
      {
         if (register())
            return 1;
         
         return 8;
      }
      
      return status;
   }
   
   /**
    * Returns true only when saveSiteKey returns 0 and the license manager then reports the product
    * as authorized.
    */
   public boolean register()
   {
      super.validateData(true, true);

      //
      // register using site key
      //
      
      int err = CrypKeyAPI.saveSiteKey(d_siteKeyField.getTextField().getValue());
      // A nonzero code is turned into readable text by explainErr and shown together with the raw
      // number.
      if (err != 0)
      {
         String crypError = CrypKeyAPI.explainErr(3, err);
         
         JOptionPane.showMessageDialog(null,
                                       "Software Licensing Error (" + err + ").\n" +
                                       crypError, 
                                       "Access Denied", JOptionPane.ERROR_MESSAGE);
         return false;
      }

      // A key that saves without error can still leave the product unauthorized, so the state is
      // checked again here.
      if (d_ck.isAuthorized())
      {
         String message = Intl.intl("Registration Successful.") + "\n\n" +
                             d_ck.getLicenseDesc();
         
         JOptionPane.showMessageDialog(null, message,
                                       Intl.intl("Thank You"), JOptionPane.INFORMATION_MESSAGE);
         
         return true;
      }

      else
      {
         String message = d_ck.getError();
         
         JOptionPane.showMessageDialog(this, message,
                                       "Access Denied", JOptionPane.INFORMATION_MESSAGE);

         return false;
      }
   }
}

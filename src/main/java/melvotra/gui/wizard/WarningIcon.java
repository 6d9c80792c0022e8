/*
 * Demo that shows an error message dialog, then prints the look-and-feel error icon and the option
 * pane's own icon. It then displays the look-and-feel icon in a black-bordered label inside a
 * guiDialog.
 */
package melvotra.gui.wizard;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;

public class WarningIcon {
	public static void main(String[] args) {
		try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());}
		catch (Exception e) {e.printStackTrace();}

		JOptionPane toHarvest = new JOptionPane("Error?", JOptionPane.ERROR_MESSAGE);
		JDialog dlg1 = toHarvest.createDialog(null, "Hello");
		// The dialog from createDialog is modal, so the prints below run only after it is closed.
		dlg1.setVisible(true);
		System.out.println(UIManager.get("OptionPane.errorIcon"));
		Icon ico = toHarvest.getIcon();
		System.out.println(ico);
		
		guiDialog dlg = new guiDialog(null, "Input?", guiDialog.OK);
		// Shows the icon from the UI defaults, not the one read from the pane.
		guiLabel label = new guiLabel((Icon) UIManager.get("OptionPane.errorIcon"));
		label.setBorder(new LineBorder(Color.BLACK));
		dlg.getDialogPane().setLayout(new FlowLayout());
		dlg.getDialogPane().add(label);
		dlg.doModal();
	}
}

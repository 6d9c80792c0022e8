package melvotra.gui;

import java.awt.Window;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import melvotra.Intl;

/**
 * Base of the single-line entry fields: a text field that can be validated and
 * tracks whether it was modified.
 */
public abstract class guiField extends JTextField implements Modifiable, Validateable {
   private static final long serialVersionUID = 1L;

   protected guiField() {
      super();
   }

   protected void showMessageBox(String msg) {
      showMessageBox(msg, false);
   }

   protected void showMessageBox(String msg, boolean removeFocusListeners) {
      FocusListener[] listeners = removeFocusListeners ? getFocusListeners() : new FocusListener[0];
      for (FocusListener listener : listeners) {
         removeFocusListener(listener);
      }
      Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
      JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
      for (FocusListener listener : listeners) {
         addFocusListener(listener);
      }
   }

   /**
    * Requests focus after the currently queued events have been processed,
    * so that earlier focus changes don't take it away again.
    */
   protected void requestFocusHack() {
      SwingUtilities.invokeLater(() -> requestFocus());
   }
}

package melvotra.gui;

/**
 * Notified when a button of a guiDialog is pressed.
 */
public interface DlgListener {
   void okPressed();

   void applyPressed();

   void resetPressed();

   void cancelPressed();

   void closePressed();

   void helpPressed();
}

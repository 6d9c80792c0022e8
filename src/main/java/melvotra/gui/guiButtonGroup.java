package melvotra.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * Button group built from its buttons; null buttons are skipped.
 */
public class guiButtonGroup extends ButtonGroup {
   private static final long serialVersionUID = 1L;

   public guiButtonGroup(AbstractButton... buttons) {
      for (AbstractButton b : buttons) {
         if (b != null) {
            add(b);
         }
      }
   }
}

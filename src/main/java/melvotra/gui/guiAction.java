package melvotra.gui;

import javax.swing.AbstractAction;

/**
 * Named action; subclasses implement actionPerformed.
 */
public abstract class guiAction extends AbstractAction {
   private static final long serialVersionUID = 1L;

   public guiAction(String name) {
      super(name);
   }
}

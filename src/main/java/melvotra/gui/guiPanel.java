package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose validation and modified state cover all the components inside it.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable {
   private static final long serialVersionUID = 1L;
   /** Relays changes of the panel's components to its observers. */
   protected final Comm d_comm = new Comm();

   public guiPanel() {
      super();
   }

   public guiPanel(LayoutManager layout) {
      super(layout);
   }

   public Comm getComm() {
      return d_comm;
   }

   @Override
   public boolean validateData(boolean showWarn, boolean allowModify) {
      return validateChildren(this, showWarn, allowModify);
   }

   private static boolean validateChildren(Container c, boolean showWarn, boolean allowModify) {
      for (Component child : c.getComponents()) {
         if (!guiUtil.shouldValidateChild(child, 0)) {
            continue;
         }
         if (child instanceof Validateable) {
            if (!((Validateable) child).validateData(showWarn, allowModify)) {
               return false;
            }
         } else if (child instanceof Container && !validateChildren((Container) child, showWarn, allowModify)) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean isModified() {
      return isModified(this);
   }

   private static boolean isModified(Container c) {
      for (Component child : c.getComponents()) {
         if (child instanceof Modifiable ? ((Modifiable) child).isModified()
               : child instanceof Container && isModified((Container) child)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void setModified(boolean modified) {
      setModified(this, modified);
   }

   private static void setModified(Container c, boolean modified) {
      for (Component child : c.getComponents()) {
         if (child instanceof Modifiable) {
            ((Modifiable) child).setModified(modified);
         } else if (child instanceof Container) {
            setModified((Container) child, modified);
         }
      }
   }
}

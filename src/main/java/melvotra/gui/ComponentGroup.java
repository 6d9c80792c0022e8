package melvotra.gui;

import java.awt.Component;

/**
 * Components enabled and shown together.
 */
public class ComponentGroup {
   private final Component[] d_components;

   public ComponentGroup(Component... components) {
      d_components = components;
   }

   /** Enables or disables the components and everything inside them. */
   public void setEnabled(boolean enabled) {
      for (Component c : d_components) {
         Utils.setEnabled(c, enabled);
      }
   }

   public void setVisible(boolean visible) {
      for (Component c : d_components) {
         c.setVisible(visible);
      }
   }
}

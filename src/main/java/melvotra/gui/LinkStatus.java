package melvotra.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * Enables components only while a button is selected (or, inverted, while it is not).
 */
public class LinkStatus {

   public static RecursiveLinkStatusListener link(AbstractButton controller, Component... components) {
      return link(controller, false, components);
   }

   public static RecursiveLinkStatusListener link(AbstractButton controller, boolean invert, Component... components) {
      RecursiveLinkStatusListener l = new RecursiveLinkStatusListener(controller, invert, components);
      controller.addItemListener(l);
      return l;
   }

   /** As link, but the components are also disabled while the button itself is disabled. */
   public static void link2(AbstractButton controller, Component... components) {
      ComponentGroup group = new ComponentGroup(components);
      Runnable update = () -> group.setEnabled(controller.isEnabled() && controller.isSelected());
      controller.addItemListener(e -> update.run());
      controller.addPropertyChangeListener("enabled", e -> update.run());
      update.run();
   }
}

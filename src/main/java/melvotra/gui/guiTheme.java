package melvotra.gui;

import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * Metal theme of the application.
 */
public class guiTheme extends DefaultMetalTheme {
   @Override
   public String getName() {
      return "melvotra";
   }
}

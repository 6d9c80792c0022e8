package melvotra.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A command with a name and an icon loaded relative to its class.
 */
public abstract class AbstractCommand extends Command {
   private final String d_name;
   private final Icon d_icon;
   /** Set by execute() to stop the commands that would run after this one. */
   protected boolean d_breakCommandChain = false;

   public AbstractCommand(String name, String iconFile) {
      d_name = name;
      URL url = (iconFile == null || iconFile.isEmpty()) ? null : getClass().getResource(iconFile);
      d_icon = url == null ? null : new ImageIcon(url);
   }

   @Override
   public String name() {
      return d_name;
   }

   @Override
   public Icon icon() {
      return d_icon;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public boolean isSelected() {
      return false;
   }

   @Override
   public void updateStatus() {
   }

   @Override
   public String helpText() {
      return d_name;
   }
}

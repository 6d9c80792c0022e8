package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * A user action shown by buttons and menu items (see CmdButton, CmdMenuItem).
 */
public abstract class Command {

   public abstract String name();

   public abstract Icon icon();

   public abstract boolean isEnabled();

   public abstract boolean isSelected();

   /** Refreshes the enabled/selected state before it is shown. */
   public abstract void updateStatus();

   public abstract String helpText();

   /** Runs the command; subclasses call super.execute() first. */
   public void execute() {
      CrashCatcher.logAction(name());
   }

   /**
    * Returns the commands of a followed by those of b; a command of b replaces
    * the one of a with the same name.
    */
   public static Command[] merge(Command[] a, Command[] b) {
      List<Command> res = new ArrayList<>(List.of(a));
      for (Command c : b) {
         int ix = -1;
         for (int i = 0; i < res.size() && ix < 0; i++) {
            if (res.get(i).name().equals(c.name())) {
               ix = i;
            }
         }
         if (ix < 0) {
            res.add(c);
         } else {
            res.set(ix, c);
         }
      }
      return res.toArray(new Command[res.size()]);
   }
}

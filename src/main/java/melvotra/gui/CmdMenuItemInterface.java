package melvotra.gui;

/**
 * A menu item that follows the enabled state of its command.
 */
public interface CmdMenuItemInterface {
   void updateEnabled();
}

package melvotra.gui;

/**
 * Supplies the commands it adds to the application.
 */
public interface Editor {
   Command[] getCommands();
}

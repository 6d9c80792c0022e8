package melvotra.gui;

/**
 * An error to show to the user.
 */
public interface guiError {
   String getMessage();
}

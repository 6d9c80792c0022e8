package melvotra.gui;

/**
 * A component whose entry can be checked before it is accepted.
 */
public interface Validateable {
   /**
    * @param showWarn show a message when the entry is invalid
    * @param allowModify accept the entry as the new value when it is valid
    * @return false if the entry is invalid
    */
   boolean validateData(boolean showWarn, boolean allowModify);
}

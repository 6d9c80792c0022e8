package melvotra.gui;

/**
 * A component whose value can be changed by the user since it was last set.
 */
public interface Modifiable {
   boolean isModified();

   void setModified(boolean modified);
}

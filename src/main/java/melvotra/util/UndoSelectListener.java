package melvotra.util;

/**
 * A single abstract method, so implementations can be lambdas.
 */
public interface UndoSelectListener {
   /** Called to indicate that an element has been selected. If this method
    * returns true, the state of the interface will be restored to the state
    * immediately after this element was added to the list (i.e. undo up to and
    * including this element).  If false, the state of the interface should
    * not be changed.
    * 
    * @param index the index of the element selected
    * @param item the string representing the selected element
    * @return true if the state of the interface should be changed, false if not
    */
   public boolean itemSelected(int index, String item);
}

package melvotra.gui;

import javax.swing.JComponent;

/**
 * Edits a property value of type T with one or more components laid out in a row.
 */
public interface IPropEditor<T> {
   int getNumComponents();

   JComponent getEditorComponent(int i);

   int getComponentWidth(int i);

   T getValue();

   void setValue(T value);
}

package melvotra.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An on/off action for check box and radio button items. When the user
 * changes it, stateChanged() is called, which by default passes the new
 * state to the consumer given at construction. Added as property change
 * listener to a button, it follows the button's "selected" property.
 */
public class BooleanAction extends AbstractAction implements PropertyChangeListener {
   private static final long serialVersionUID = 1L;
   private final Consumer<Boolean> d_onChange;

   public BooleanAction(String name, boolean selected) {
      this(name, selected, null);
   }

   public BooleanAction(String name, boolean selected, Icon icon) {
      this(name, selected, icon, null);
   }

   public BooleanAction(String name, boolean selected, Icon icon, Consumer<Boolean> onChange) {
      super(name, icon);
      d_onChange = onChange;
      putValue(SELECTED_KEY, selected);
   }

   public Icon getIcon() {
      return (Icon) getValue(SMALL_ICON);
   }

   public boolean isSelected() {
      return Boolean.TRUE.equals(getValue(SELECTED_KEY));
   }

   public void setSelected(boolean selected) {
      putValue(SELECTED_KEY, selected);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      stateChanged();
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if (("selected".equals(evt.getPropertyName()) || SELECTED_KEY.equals(evt.getPropertyName()))
            && evt.getNewValue() instanceof Boolean) {
         setSelected((Boolean) evt.getNewValue());
      }
   }

   protected void stateChanged() {
      if (d_onChange != null) {
         d_onChange.accept(isSelected());
      }
   }
}

package melvotra.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box that tracks whether the user changed its selection.
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable {
   private static final long serialVersionUID = 1L;
   private boolean d_modified = false;

   public guiComboBox() {
      super();
   }

   public guiComboBox(T[] items) {
      super(items);
   }

   @Override
   @SuppressWarnings("unchecked")
   public T getSelectedItem() {
      return (T) super.getSelectedItem();
   }

   @Override
   protected void selectedItemChanged() {
      d_modified = true;
      super.selectedItemChanged();
   }

   /** Replaces the items, keeping the selection when it can; does not mark the box modified. */
   public void setItems(Collection<? extends T> items) {
      boolean modified = d_modified;
      T sel = getSelectedItem();
      setModel(new DefaultComboBoxModel<>(new Vector<T>(items)));
      if (sel != null && (isEditable() || items.contains(sel))) {
         setSelectedItem(sel);
      }
      d_modified = modified;
   }

   public List<T> getAllItems() {
      List<T> res = new ArrayList<>(getItemCount());
      for (int i = 0; i < getItemCount(); i++) {
         res.add(getItemAt(i));
      }
      return res;
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}

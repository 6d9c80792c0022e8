package melvotra.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;

/**
 * Panel editing a value of type V. Subclasses show the value in their editor components ({@link #loadValue}),
 * read it back ({@link #saveValue}) and call {@link #updateValue()} when the user changed it, which fires the
 * property change {@link #VALUE_PROPERTY} once the edited value is valid.
 */
public abstract class AValEditor<V> extends guiPanel
{
   private static final long serialVersionUID = -1951290604516294418L;

   public static final String VALUE_PROPERTY = "value";

   private final Class<V> d_valueClass;
   private final List<Component> d_editors = new ArrayList<Component>();
   private V d_value;

   protected AValEditor(Class<V> valueClass)
   {
      d_valueClass = valueClass;
   }

   /** Adds this editor's components to a layout. */
   public abstract void add(GridBagHelper gb);

   protected abstract void loadValue(V value);

   protected abstract V saveValue();

   /** Registers an editor component, which follows this panel's enabled state. */
   protected <E extends Component> E registerEd(E editor)
   {
      d_editors.add(editor);
      editor.setEnabled(isEnabled());
      return editor;
   }

   public V getValue()
   {
      return d_value;
   }

   public void setValue(Object value)
   {
      d_value = d_valueClass.cast(value);
      loadValue(d_value);
   }

   /** Saves and fires the edited value, if the editor holds a valid one. */
   protected void updateValue()
   {
      if (!validateData(false, false))
         return;
      V old = d_value;
      d_value = saveValue();
      firePropertyChange(VALUE_PROPERTY, old, d_value);
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      for (Component ed : d_editors)
         ed.setEnabled(enabled);
   }
}

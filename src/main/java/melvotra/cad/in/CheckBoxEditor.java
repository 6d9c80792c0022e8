package melvotra.cad.in;

import java.util.List;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;

/** Edits boolean import properties, one check box each. */
public class CheckBoxEditor extends guiPanel implements IEditor<IPropertySet> {
   private static final long serialVersionUID = 1L;

   private final List<Prop<Boolean>> d_props;
   private final guiCheckBox[] d_boxes;

   /** @param labels the check box text for each property, in order */
   public CheckBoxEditor(List<Prop<Boolean>> props, String... labels) {
      d_props = props;
      d_boxes = new guiCheckBox[props.size()];
      GridBagHelper gb = new GridBagHelper(this, true);
      for (int i = 0; i < d_boxes.length; i++) {
         d_boxes[i] = new guiCheckBox(labels[i]);
         gb.addRow(d_boxes[i], 0);
      }
      gb.finalizeRows();
   }

   @Override
   public void init(IPropertySet props) {
      for (int i = 0; i < d_boxes.length; i++)
         d_boxes[i].setSelected(props.get(d_props.get(i)));
   }

   @Override
   public IPropertySet commit(IPropertySet props) {
      for (int i = 0; i < d_boxes.length; i++)
         props.setIfNotDefault(d_props.get(i), d_boxes[i].isSelected());
      return props;
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }
}

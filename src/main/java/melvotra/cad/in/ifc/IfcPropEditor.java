package melvotra.cad.in.ifc;

import static melvotra.Intl.intl;

import java.util.List;

import melvotra.cad.in.CadImportUI;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;

/** Import settings of IFC files: how objects are grouped into nodes, and whether openings are kept. */
public class IfcPropEditor extends guiPanel implements IEditor<IPropertySet> {
   private static final long serialVersionUID = 1L;

   /** How the IFC reader groups objects into nodes; the native reader takes the ordinal. */
   public static enum IfcGrouping { SPATIAL_STRUCTURE, ENTITY_TYPE, NONE }

   public static final Prop<IfcGrouping> IFC_GROUPING = new Prop<>("IfcPropEditor.IFC_GROUPING",
         IfcGrouping.SPATIAL_STRUCTURE);
   public static final List<Prop<?>> PROPS = List.of(IFC_GROUPING, CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS);

   private final guiComboBox<IfcGrouping> d_grouping = guiUtil.newCombo(IfcGrouping.SPATIAL_STRUCTURE,
         intl("By building storey"), intl("One node per site, building, storey and space, holding their elements."),
         IfcGrouping.ENTITY_TYPE, intl("By element type"), intl("One node per type of element (walls, slabs ...)."),
         IfcGrouping.NONE, intl("None"), intl("Every element is a top-level node."));
   private final guiCheckBox d_subtractions = new guiCheckBox(intl("Import openings"));

   public IfcPropEditor() {
      GridBagHelper gb = new GridBagHelper(this, true);
      gb.addRow(new guiLabel(intl("Group objects:")), d_grouping, 0);
      gb.addRow(d_subtractions, 0);
      gb.finalizeRows();
   }

   @Override
   public void init(IPropertySet props) {
      d_grouping.setSelectedItem(props.get(IFC_GROUPING));
      d_subtractions.setSelected(props.get(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS));
   }

   @Override
   public IPropertySet commit(IPropertySet props) {
      props.setIfNotDefault(IFC_GROUPING, d_grouping.getSelectedItem());
      props.setIfNotDefault(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, d_subtractions.isSelected());
      return props;
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }
}

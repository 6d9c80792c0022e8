package melvotra.cad.in.teigha;

import static melvotra.Intl.intl;

import java.util.ArrayList;
import java.util.List;

import melvotra.cad.in.GeomImportSession;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;

/** Import settings of DWG and DXF files: triangulation detail and node combining. */
public class TeighaPropEditor extends guiPanel implements IEditor<IPropertySet> {
   private static final long serialVersionUID = 1L;

   public static final List<Prop<?>> PROPS = new ArrayList<>(TeighaTriangulationPnl.PROPS);
   static {
      PROPS.add(GeomImportSession.COMBINE_NODES);
   }

   private final TeighaTriangulationPnl d_triangulation = new TeighaTriangulationPnl();
   private final guiCheckBox d_combine = new guiCheckBox(intl("Combine each block with its single child of the same name"));

   public TeighaPropEditor() {
      GridBagHelper gb = new GridBagHelper(this, true);
      gb.addFilledRow(d_triangulation);
      gb.addRow(d_combine, 0);
      gb.finalizeRows();
   }

   @Override
   public void init(IPropertySet props) {
      d_triangulation.init(props);
      d_combine.setSelected(props.get(GeomImportSession.COMBINE_NODES));
   }

   @Override
   public IPropertySet commit(IPropertySet props) {
      d_triangulation.commit(props);
      props.setIfNotDefault(GeomImportSession.COMBINE_NODES, d_combine.isSelected());
      return props;
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }
}

package melvotra.cad.in;

import static melvotra.Intl.intl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import melvotra.cad.in.CadImporter.Exporter;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IMatAttrs.Workflow;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;

/**
 * Chooses the application the file was exported from; the choice sets the material import options that suit
 * that exporter.
 */
public class ExporterPnl extends guiPanel implements IEditor<IPropertySet> {
   private static final long serialVersionUID = 1L;

   public static final Prop<Exporter> DETECTED_EXPORTER = new Prop<>("ExporterPnl.DETECTED_EXPORTER", Exporter.UNKNOWN);
   public static final Prop<Exporter> EXPORTER = new Prop<>("ExporterPnl.EXPORTER", Exporter.UNKNOWN);
   public static final List<? extends Prop<?>> PROPS = Arrays.asList(DETECTED_EXPORTER, EXPORTER);

   private final guiLabel d_detected = new guiLabel("");
   private final guiComboBox<Exporter> d_exporter = guiUtil.newCombo(Exporter.UNKNOWN, Exporter.UNKNOWN.name, "",
         Exporter.SIMLAB, Exporter.SIMLAB.name, "", Exporter.UNREAL_ENGINE, Exporter.UNREAL_ENGINE.name, "");

   public ExporterPnl(IPropertySet props) {
      GridBagHelper gb = new GridBagHelper(this, true);
      gb.addRow(d_detected, 0);
      gb.addRow(new guiLabel(intl("Exported from:")), d_exporter, 0);
      gb.finalizeRows();
      init(props);
   }

   /** Sets the exporter and the material options suited to it. */
   public static void initExporter(IPropertySet props, Exporter exporter) {
      props.set(EXPORTER, exporter);
      // SimLab writes a copy of a material for each use; Unreal Engine writes PBR materials with DirectX normal maps
      props.set(IGeomImportSession.REPLACE_IDENTICAL_MATERIALS, exporter == Exporter.SIMLAB);
      props.set(IGeomImportSession.DIRECTX_NORMALS, exporter == Exporter.UNREAL_ENGINE);
      props.set(IGeomImportSession.PBR_CONVERSION, exporter == Exporter.UNREAL_ENGINE
            ? new MaterialPbrConversion(Workflow.METALLIC, Collections.emptyMap(), 0) : MaterialPbrConversion.NONE);
   }

   @Override
   public void init(IPropertySet props) {
      d_detected.setText(String.format(intl("Detected exporter: %s"), props.get(DETECTED_EXPORTER).name));
      d_exporter.setSelectedItem(props.get(EXPORTER));
   }

   @Override
   public IPropertySet commit(IPropertySet props) {
      Exporter exporter = d_exporter.getSelectedItem();
      if (exporter != props.get(EXPORTER))
         initExporter(props, exporter);
      return props;
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }
}

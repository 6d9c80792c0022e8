package melvotra.cad.in;

import static melvotra.Intl.intl;

import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;

/**
 * Chooses the length unit of the imported file, showing the unit the file declares and the size of the model in
 * the chosen unit.
 */
public class UnitsPnl extends guiPanel implements IEditor<IPropertySet> {
   private static final long serialVersionUID = 1L;

   /** The unit the file declares, null if it declares none. */
   public static final Prop<Unit> DETECTED_UNIT = new Prop<>("UnitsPnl.DETECTED_UNIT", null);
   /** The model bounds in file units, null if they are slow to find. */
   public static final Prop<AABox> MODEL_BOUNDS = new Prop<>("UnitsPnl.MODEL_BOUNDS", null);
   public static final List<? extends Prop<?>> PROPS = Arrays.asList(IGeomImportSession.SRC_LENGTH_UNIT, DETECTED_UNIT,
         MODEL_BOUNDS);

   // indexed by the CAD length unit codes: 1 inch, 2 foot, 3 mile, 4 mm, 5 cm, 6 m, 7 km, 10 yard
   private static final Unit[] CAD_UNITS = { null, NonSI.INCH, NonSI.FOOT, Unit.valueOf("mi"), SI.MILLI(SI.METER),
         Unit.valueOf("cm"), SI.METER, Unit.valueOf("km"), null, null, Unit.valueOf("yd") };

   private final IUnitSrc d_displayUnit;
   private final guiLabel d_detected = new guiLabel("");
   private final guiLabel d_size = new guiLabel("");
   private final guiComboBox<Unit> d_unit;
   private AABox d_bounds;

   public UnitsPnl(IUnitSrc displayUnit, boolean wizardStyle) {
      d_displayUnit = displayUnit;
      d_unit = guiUtil.newCombo(CAD_UNITS[4], intl("Millimeters"), "", CAD_UNITS[5], intl("Centimeters"), "",
            CAD_UNITS[6], intl("Meters"), "", CAD_UNITS[7], intl("Kilometers"), "", CAD_UNITS[1], intl("Inches"), "",
            CAD_UNITS[2], intl("Feet"), "", CAD_UNITS[10], intl("Yards"), "", CAD_UNITS[3], intl("Miles"), "");
      d_unit.addItemListener(e -> {
         if (e.getStateChange() == ItemEvent.SELECTED)
            updateSize();
      });
      GridBagHelper gb = new GridBagHelper(this, wizardStyle);
      gb.addRow(d_detected, 0);
      gb.addRow(new guiLabel(intl("File units:")), d_unit, 0);
      gb.addRow(d_size, 0);
      gb.finalizeRows();
   }

   public static void initProps(IPropertySet props, String filename, CadImporter importer) {
      int code = importer.getLengthUnit();
      Unit unit = code > 0 && code < CAD_UNITS.length ? CAD_UNITS[code] : null;
      props.set(DETECTED_UNIT, unit);
      if (unit != null)
         props.set(IGeomImportSession.SRC_LENGTH_UNIT, unit);
      props.set(MODEL_BOUNDS, importer.isBoundsSlow() ? null : importer.getModelBounds());
   }

   @Override
   public void init(IPropertySet props) {
      Unit detected = props.get(DETECTED_UNIT);
      d_detected.setText(detected == null ? intl("The file does not give its units.")
            : String.format(intl("The file gives its units as %s."), detected));
      d_bounds = props.get(MODEL_BOUNDS);
      d_unit.setSelectedItem(props.get(IGeomImportSession.SRC_LENGTH_UNIT));
      updateSize();
   }

   private void updateSize() {
      if (d_bounds == null || !d_bounds.isValid()) {
         d_size.setText("");
         return;
      }
      Unit from = d_unit.getSelectedItem();
      Unit to = d_displayUnit != null ? d_displayUnit.getUnit() : from;
      double[] ext = { d_bounds.getMaxX() - d_bounds.getMinX(), d_bounds.getMaxY() - d_bounds.getMinY(),
            d_bounds.getHeight() };
      for (int i = 0; i < 3; i++)
         ext[i] = UnitDouble.convert(ext[i], from, to);
      d_size.setText(String.format(intl("Model size: %.4g x %.4g x %.4g %s"), ext[0], ext[1], ext[2], to));
   }

   @Override
   public IPropertySet commit(IPropertySet props) {
      props.set(IGeomImportSession.SRC_LENGTH_UNIT, d_unit.getSelectedItem());
      return props;
   }

   @Override
   public guiPanel getEditorPanel() {
      return this;
   }
}

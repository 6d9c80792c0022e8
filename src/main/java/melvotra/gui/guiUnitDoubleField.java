package melvotra.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.ValueRange;

/**
 * Field for a value in a fixed unit; the text is the number in that unit.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble> {
   private static final long serialVersionUID = 1L;
   private final Unit d_unit;

   public guiUnitDoubleField(Unit unit) {
      this(unit, UnitDoubleVR.unbounded());
   }

   public guiUnitDoubleField(Unit unit, UnitDoubleVR range) {
      super();
      d_unit = unit;
      init(new UnitDouble(0, unit), range);
   }

   @Override
   protected String format(UnitDouble value) {
      return Double.toString(value.getValue(d_unit));
   }

   @Override
   public UnitDouble parse(String text) throws ParseException {
      try {
         return new UnitDouble(Double.parseDouble(text.trim()), d_unit);
      } catch (NumberFormatException e) {
         throw new ParseException(String.format(Intl.intl("The entry \"%1$s\" is not a number."), text), 0);
      }
   }

   @Override
   protected ValueRange<UnitDouble> getUncheckedRange(UnitDouble val) {
      return UnitDoubleVR.unbounded();
   }
}

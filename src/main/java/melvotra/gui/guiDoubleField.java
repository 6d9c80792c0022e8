package melvotra.gui;

import java.text.ParseException;

import melvotra.Intl;
import melvotra.util.DoubleVR;
import melvotra.util.ValueRange;

/**
 * Field for a double value.
 */
public class guiDoubleField extends guiValueField<Double> {
   private static final long serialVersionUID = 1L;

   public guiDoubleField(double value) {
      super(value, DoubleVR.unbounded());
   }

   @Override
   protected String format(Double value) {
      return value == null ? "" : Double.toString(value);
   }

   @Override
   public Double parse(String text) throws ParseException {
      try {
         return Double.valueOf(text.trim());
      } catch (NumberFormatException e) {
         throw new ParseException(String.format(Intl.intl("The entry \"%1$s\" is not a number."), text), 0);
      }
   }

   @Override
   protected ValueRange<Double> getUncheckedRange(Double val) {
      return DoubleVR.unbounded();
   }
}

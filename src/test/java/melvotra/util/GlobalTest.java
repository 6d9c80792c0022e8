package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

class GlobalTest {

   @BeforeEach
   void useUSLocale() {
      Global.setLocale(Locale.US);
   }

   @AfterEach
   void restoreLocale() {
      Global.setLocale(Locale.getDefault());
   }

   @Test
   void formatKeepsSignificantDigits() {
      assertEquals("3.14159", Global.format(Math.PI));
      assertEquals("1234567", Global.format(1234567.4), "integer digits of large numbers are kept");
      assertEquals("0.000123457", Global.format(0.0001234567));
      assertEquals("2.5", Global.format(2.5));
      assertEquals("0", Global.format(-0.0));
      assertEquals("1.5E-9", Global.format(1.5e-9));
      assertEquals("1.235E3", Global.formatSci(1234.5, 4));
      assertEquals("2.50", Global.formatFloat(2.5, 2));
      assertEquals("3.1416", Global.formatFixedWidth(Math.PI, 6));
      assertEquals("   2.5", Global.formatFixedWidth(2.5, 6));

      Global.setLocale(Locale.GERMANY);
      assertEquals("3,14159", Global.format(Math.PI));
   }

   @Test
   void parseValuesWithUnits() throws ParseException {
      UnitDouble len = Global.parseUnitDouble("3.5 m");
      assertEquals(3.5, len.getValueNoUnit(), 0);
      assertEquals(SI.METER, len.getUnit());
      assertEquals(2.0e7, Global.parseDouble("2E+07", Locale.US), 0);
      assertEquals(1234.5, Global.parseDouble("1,234.5", Locale.GERMANY), 0);
      assertEquals(1234.5, Global.parseDouble("1.234,5", Locale.US), 0);
      ParseException e = assertThrows(ParseException.class, () -> Global.parseDouble("3.5x", Locale.US));
      assertTrue(e.getMessage().contains("3.5x"));
      assertThrows(ParseException.class, () -> Global.parseUnitDouble("3.5 furlongs-per-jiffy", SI.METER));
   }

   @Test
   void valueRangesCheckAndClamp() {
      DoubleVR unitInterval = DoubleVR.between(0, 1);
      assertTrue(unitInterval.checkValue(1.0));
      assertFalse(unitInterval.test(1.5));
      assertEquals(1.0, unitInterval.clampValue(7.0));
      assertEquals(0.0, unitInterval.clampValue(-7.0));
      assertTrue(unitInterval.isBounded());
      assertFalse(DoubleVR.unbounded().isBounded());

      DoubleVR positive = DoubleVR.gt(0);
      assertFalse(positive.checkValue(0.0));
      assertTrue(positive.clampValue(-1.0) > 0, "an exclusive bound clamps just inside");
      assertEquals(3.0, unitInterval.offset(2.0).getMaxValue());
      assertEquals("The value must lie in the range: 0 <= x <= 1", unitInterval.describeRange());

      IntVR small = IntVR.between(1, 10, true, false);
      assertTrue(small.checkValue(9));
      assertFalse(small.checkValue(10));
      assertEquals(9, small.clampValue(12));
      assertEquals(1, small.clampValue(-3));
      assertEquals(20, small.scale(2).getMaxValue());

      ValueRange<String> any = ValueRange.unbounded();
      assertTrue(any.checkValue("x"));
      assertFalse(any.isBounded());
   }
}

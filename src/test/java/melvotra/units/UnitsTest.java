package melvotra.units;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.util.DoubleVR;

class UnitsTest {
   private static final Unit M = SI.METER, FT = NonSI.FOOT;

   @Test
   void unitDoubleConvertsAndComputesAcrossUnits() {
      UnitDouble tenFeet = new UnitDouble(10, FT);
      assertEquals(3.048, tenFeet.get(M), 1e-12);
      assertEquals(M, tenFeet.convert(M).getUnit());

      UnitDouble sum = tenFeet.add(new UnitDouble(1, M));
      assertEquals(FT, sum.getUnit(), "a sum keeps the left operand's unit");
      assertEquals(10 + 1 / 0.3048, sum.getValueNoUnit(), 1e-9);
      assertEquals(10 - 1 / 0.3048, tenFeet.sub(new UnitDouble(1, M)).getValueNoUnit(), 1e-9);

      UnitDouble area = new UnitDouble(2, M).multiply(new UnitDouble(3, M));
      assertEquals(6, area.get(M.multiply(M)), 1e-12);
      assertEquals(3, area.divide(new UnitDouble(2, M)).get(M), 1e-12);
      assertEquals(2, new UnitDouble(4, M.multiply(M)).sqrt().get(M), 1e-12);
      assertEquals(8, new UnitDouble(2, M).power(3).get(M.pow(3)), 1e-12);

      UnitDouble oneMetre = new UnitDouble(1, M), threeFeet = new UnitDouble(3, FT);
      assertTrue(oneMetre.compareTo(threeFeet) > 0);
      assertSame(threeFeet, UnitDouble.min(oneMetre, threeFeet));
      assertSame(oneMetre, UnitDouble.max(oneMetre, threeFeet));
      assertTrue(new UnitDouble(0.3048, M).tolEquals(new UnitDouble(1, FT)));
      assertEquals(new UnitDouble(0.3048, M).hashCode(), new UnitDouble(1, FT).hashCode());
   }

   @Test
   void unitDoubleRefusesIncompatibleUnits() {
      UnitDouble metre = new UnitDouble(1, M);
      ConversionException e = assertThrows(ConversionException.class, () -> metre.add(new UnitDouble(1, SI.SECOND)));
      assertEquals("Cannot convert from m to s.", e.getMessage());
      assertThrows(ConversionException.class, () -> metre.get(SI.SECOND));
      assertThrows(ConversionException.class, () -> metre.compareTo(new UnitDouble(1, Unit.ONE)));
      assertFalse(UnitDouble.areCompatible(M, SI.SECOND));
      assertFalse(metre.equals(new UnitDouble(1, SI.SECOND)));
   }

   @Test
   void pointsAndBoxesGiveValuesInAnyLengthUnit() {
      Point3d p = new UnitPoint3D(1, 2, 3, FT).getValue(M);
      assertTrue(p.epsilonEquals(new Point3d(0.3048, 0.6096, 0.9144), 1e-12));

      UnitAABox box = new UnitAABox(new Point3d(0, 0, 0), new Point3d(10, 20, 30), FT);
      AABox inM = box.getValue(M);
      assertTrue(inM.getMax().epsilonEquals(new Point3d(3.048, 6.096, 9.144), 1e-12));
      assertEquals(0, inM.getMinZ());

      UnitAABox grown = box.add(new UnitAABox(new Point3d(-1, 0, 0), new Point3d(0, 0, 0), M));
      assertEquals(-1 / 0.3048, grown.minx, 1e-9);
      assertEquals(FT, grown.unit);

      UnitAABox moved = box.transform(Util.rotMat(0, 0, 1, Math.PI / 2));
      assertTrue(moved.getMin(FT).epsilonEquals(new Point3d(-20, 0, 0), 1e-9), "the box is rectified after rotation");
      assertTrue(moved.getMax(FT).epsilonEquals(new Point3d(0, 10, 30), 1e-9));

      UnitLineSeg3D seg = new UnitLineSeg3D(0, 0, 0, 1, 1, 1, FT);
      assertTrue(seg.getValue(M).p2.epsilonEquals(new Point3d(0.3048, 0.3048, 0.3048), 1e-12));
   }

   @Test
   void unitDoubleRangesCheckAcrossUnits() {
      UnitDoubleVR range = UnitDoubleVR.between(0, 10, M, true, false);
      assertTrue(range.checkValue(new UnitDouble(0, M)));
      assertTrue(range.checkValue(new UnitDouble(30, FT)));
      assertFalse(range.checkValue(new UnitDouble(10, M)), "max is exclusive");
      assertFalse(range.checkValue(new UnitDouble(33, FT)));
      assertFalse(range.checkValue(new UnitDouble(-1, FT)));

      UnitDouble clamped = range.clampValue(new UnitDouble(50, FT));
      assertTrue(clamped.get(M) < 10 && clamped.get(M) > 9.9999, "an open bound clamps just inside");
      assertEquals(0, range.clampValue(new UnitDouble(-3, M)).get(M));

      DoubleVR inFeet = range.getDoubleRange(FT);
      assertEquals(10 / 0.3048, inFeet.getMaxValue().doubleValue(), 1e-9);
      assertFalse(inFeet.isMaxInclusive());

      assertTrue(UnitDoubleVR.gt(1, FT).checkValue(new UnitDouble(1, M)));
      assertFalse(UnitDoubleVR.le(1, FT).checkValue(new UnitDouble(1, M)));
      assertTrue(UnitDoubleVR.from(DoubleVR.above(2, true), M).checkValue(new UnitDouble(2, M)));
      assertThrows(ConversionException.class, () -> range.checkValue(new UnitDouble(1, SI.SECOND)));
   }
}

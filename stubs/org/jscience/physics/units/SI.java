// Stand-in for org.jscience.physics.units.SI of JScience 2 (served by no registry): the SI units of javax.measure (JScience 4.3.1).
package org.jscience.physics.units;

public final class SI {
   public static final Unit METER = new Unit(javax.measure.unit.SI.METRE);
   public static final Unit SECOND = new Unit(javax.measure.unit.SI.SECOND);
   public static final Unit RADIAN = new Unit(javax.measure.unit.SI.RADIAN);

   private SI() {
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   public static Unit MILLI(Unit unit) {
      return new Unit(javax.measure.unit.SI.MILLI((javax.measure.unit.Unit) unit.d_unit));
   }
}

// Stand-in for org.jscience.physics.units.NonSI of JScience 2 (served by no registry): the non-SI units of javax.measure (JScience 4.3.1).
package org.jscience.physics.units;

public final class NonSI {
   public static final Unit DEGREE_ANGLE = new Unit(javax.measure.unit.NonSI.DEGREE_ANGLE);
   public static final Unit PERCENT = new Unit(javax.measure.unit.NonSI.PERCENT);
   public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT);
   public static final Unit INCH = new Unit(javax.measure.unit.NonSI.INCH);

   private NonSI() {
   }
}

// Stand-in for org.jscience.physics.units.Converter of JScience 2 (served by no registry): wraps javax.measure.converter.UnitConverter of JScience 4.3.1.
package org.jscience.physics.units;

import javax.measure.converter.UnitConverter;

public class Converter {
   private final UnitConverter d_cvt;

   Converter(UnitConverter cvt) {
      d_cvt = cvt;
   }

   public double convert(double x) {
      return d_cvt.convert(x);
   }
}

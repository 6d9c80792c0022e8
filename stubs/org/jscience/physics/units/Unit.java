// Stand-in for org.jscience.physics.units.Unit of JScience 2 (served by no registry): wraps javax.measure.unit.Unit of JScience 4.3.1.
package org.jscience.physics.units;

import java.io.Serializable;

public class Unit implements Serializable {
   private static final long serialVersionUID = 1L;

   public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE);

   final javax.measure.unit.Unit<?> d_unit;

   Unit(javax.measure.unit.Unit<?> unit) {
      d_unit = unit;
   }

   public static Unit valueOf(CharSequence name) {
      return new Unit(javax.measure.unit.Unit.valueOf(name));
   }

   public Unit getSystemUnit() {
      return new Unit(d_unit.getStandardUnit());
   }

   public boolean isCompatible(Unit that) {
      return d_unit.isCompatible(that.d_unit);
   }

   public Converter getConverterTo(Unit that) throws ConversionException {
      try {
         return new Converter(d_unit.getConverterTo(that.d_unit));
      } catch (javax.measure.converter.ConversionException e) {
         throw new ConversionException(e.getMessage());
      }
   }

   public Unit multiply(Unit that) {
      return new Unit(d_unit.times(that.d_unit));
   }

   public Unit divide(Unit that) {
      return new Unit(d_unit.divide(that.d_unit));
   }

   public Unit pow(int n) {
      return new Unit(d_unit.pow(n));
   }

   public Unit root(int n) {
      return new Unit(d_unit.root(n));
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof Unit && d_unit.equals(((Unit) obj).d_unit);
   }

   @Override
   public int hashCode() {
      return d_unit.hashCode();
   }

   @Override
   public String toString() {
      return d_unit.toString();
   }
}

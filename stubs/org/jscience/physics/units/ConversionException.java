// Stand-in for org.jscience.physics.units.ConversionException of JScience 2 (served by no registry); unchecked, as there.
package org.jscience.physics.units;

public class ConversionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ConversionException(String message) {
      super(message);
   }
}

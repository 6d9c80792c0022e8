package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.util.IObserver;

/**
 * A unit source that never changes, so it keeps no observers.
 */
public class ConstantUnitSrc implements IUnitSrc, Serializable {
   private static final long serialVersionUID = 1L;

   private final Unit d_unit;

   public ConstantUnitSrc(Unit unit) {
      d_unit = unit;
   }

   @Override
   public Unit getUnit() {
      return d_unit;
   }

   @Override
   public void addObserver(IObserver observer, boolean weakRef) {
   }

   @Override
   public void deleteObserver(IObserver observer) {
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof ConstantUnitSrc && d_unit.equals(((ConstantUnitSrc) obj).d_unit);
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

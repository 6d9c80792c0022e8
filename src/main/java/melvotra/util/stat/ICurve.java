package melvotra.util.stat;

import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/** A probability distribution of a quantity, bounded by a minimum and a maximum. */
public interface ICurve {
   boolean isConstant();

   /** @param getDisplayUnit gives the unit to show for a value's unit */
   String format(UnaryOperator<Unit> getDisplayUnit);

   UnitDouble getMin();

   UnitDouble getMax();

   UnitDouble getAvg();

   /** @return a value drawn from the distribution, within [min, max] */
   UnitDouble getValue(Random rand);
}

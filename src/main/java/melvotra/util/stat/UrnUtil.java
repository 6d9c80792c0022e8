package melvotra.util.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class UrnUtil {

	/**
	 * Find out if new IUrn probabilities can be expressed as a finite
	 * number of selected values from input Collection, and generate accordingly.
	 * A finite Urn is used only if all weights are equal.
	 */
	public static <T> IUrn<T> newUrn(Map<T, Double> weightedValues)
	{
		// NaN means no weight has been seen yet. The first entry sets it.
		double weight = Double.NaN;
		for(Map.Entry<T, Double> entry : weightedValues.entrySet())
		{
			if(Double.isNaN(weight))
				weight = entry.getValue();
			else if(!theUtil.eq(weight, entry.getValue(), 1e-6))
				return new InfiniteUrn<T>(weightedValues); // If values are different, stay infinite
		}
		// Reached when all weights are equal, or for zero or one entries. Each key becomes one
		// ball, so {a: 0.5, b: 0.5} gives [a, b].
		return new Urn<T>(weightedValues.keySet());
	}

	/** Converts the distribution into a finite Urn with {@code ballCount} balls in it */
	public static <T> Urn<T> makeFinite(IUrn<T> urn, int ballCount)
	{
		// An Urn already holding ballCount balls is returned as is. Any other size is rebuilt from
		// its weights.
		if(urn instanceof Urn) {
			Urn<T> burn = (Urn<T>) urn;
			if(burn.getValues().size() == ballCount) {
				return burn;
			}
		} else if(urn instanceof InfiniteUrn) {
			return ((InfiniteUrn<T>)urn).distribute(ballCount);
		}
		Map<T, Double> weights = urn.getWeights();
		return new InfiniteUrn<T>(weights).distribute(ballCount);
	}

	public static <T> InfiniteUrn<T> makeInfinite(IUrn<T> urn)
	{
		if(urn instanceof InfiniteUrn) return (InfiniteUrn<T>) urn;
		return new InfiniteUrn<T>(urn.getWeights());
	}

	/** Returns the value with the greatest weight, or null if no value has a positive weight */
	public static <T> T getDominant(IUrn<T> urn) {
		// Starting at 0 means non-positive weights never win. On ties the first entry in iteration
		// order is kept.
		double maxWeight = 0;
		T maxValue = null;
		for(Map.Entry<T, Double> entry : urn.getWeights().entrySet()) {
			if(entry.getValue() > maxWeight) {
				maxWeight = entry.getValue();
				maxValue = entry.getKey();
			}
		}
		return maxValue;
	}

	public static class UrnStats {
		public final UnitDouble min, max, avg;
		public UrnStats(UnitDouble min, UnitDouble max, UnitDouble avg) {
			this.min = min; this.max = max; this.avg = avg;
		}
	}

	public static UrnStats getUrnStats(IUrn<UnitDouble> urn, Supplier<UrnStats> emptyUrn) {
		List<UnitDouble> vals = new ArrayList<>();
		// The average is the plain mean of what getUnique adds, with no weighting.
		urn.getUnique(vals);
		if(vals.isEmpty()) return emptyUrn.get();
		Unit unit = vals.get(0).getUnit();
		UnitDouble avg = new UnitDouble(0, unit);
		UnitDouble min = vals.get(0);
		UnitDouble max = vals.get(0);
		for(UnitDouble v : vals) {
			avg = avg.add(v);
			// Compared with zero tolerance.
			if(v.lt(min, 0)) min = v;
			if(v.gt(max, 0)) max = v;
		}
		// The sum is read in the first value's unit. For example, 2, 4 and 9 give 5.
		avg = new UnitDouble(avg.get(unit)/vals.size(), unit);
		return new UrnStats(min, max, avg);
	}
}

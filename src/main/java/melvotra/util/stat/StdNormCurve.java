/*
 * Samples a normal distribution cut off at [min, max] by rejection. Random.nextGaussian is scaled
 * by the stdev and shifted by the mean. After 100 rejected draws, a UniformCurve over the same
 * bounds supplies the value. Equality, hashing and formatting cover the bounds, the mean and the
 * stdev.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class StdNormCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;
	private final UnitDouble d_min;
	private final UnitDouble d_max;

	private final UnitDouble d_mean;
	private final UnitDouble d_stdDev;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		assert stdDev.getValueNoUnit() >= 0;
		d_min = min; d_max = max; d_mean = mean; d_stdDev = stdDev;
	}

	@Override
	public int hashCode() {
		// Sums the hashes of the same four fields that equals compares.
		return 420575 + d_min.hashCode() + d_max.hashCode() + d_mean.hashCode() + d_stdDev.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof StdNormCurve)) return false;
		StdNormCurve curve = (StdNormCurve)obj;
		if(!d_min.equals(curve.d_min)) return false;
		if(!d_max.equals(curve.d_max)) return false;
		if(!d_mean.equals(curve.d_mean)) return false;
		if(!d_stdDev.equals(curve.d_stdDev)) return false;
		return true;
	}

	@Override
	public boolean isConstant() {
		return d_min.equals(d_max);
	}

	public String format(UnaryOperator<Unit> getDisplayUnit, int maxFractionDigits)
	{
		StringBuffer buf = new StringBuffer();
		// All values are formatted in the display unit chosen for the mean's unit.
		Unit dispu = getDisplayUnit.apply(d_mean.getUnit());
		buf.append("u="); buf.append(Global.format(d_mean, dispu, maxFractionDigits));
		buf.append(" s="); buf.append(Global.format(d_stdDev, dispu, maxFractionDigits));
		buf.append(" [");
		buf.append(Global.format(d_min, dispu, maxFractionDigits));
		buf.append(", "); buf.append(Global.format(d_max, dispu, maxFractionDigits));
		buf.append("]");
		return buf.toString();
	}

	@Override
	public String format(UnaryOperator<Unit> getDisplayUnit)
	{
		return format(getDisplayUnit, 2);
	}

	@Override
	public String toString()
	{
		return format(u -> u, 6);
	}

	/**
	 * @return the min
	 */
	@Override
	public UnitDouble getMin() {
		return d_min;
	}


	/**
	 * @return the max
	 */
	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public UnitDouble getAvg() {
		// Returns the mean of the normal without the cut-off, so the bounds do not enter it.
		return d_mean;
	}

	/** The stdev of the normal distribution */
	public UnitDouble getStdDev() {
		return d_stdDev;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		int timeout = 0;
		UnitDouble value;
		do {
			double gauss = rand.nextGaussian();
			// Example: mean 10, stdev 2 and a gauss of −0.5 give 9.
			value = d_stdDev.scale(gauss).add(d_mean);
			if(++timeout > 100) return (new UniformCurve(d_min, d_max).getValue(rand));
		} while(value.compareTo(d_min) < 0 || value.compareTo(d_max) > 0);
		// Accepted samples are converted to the mean's unit before they are returned.
		return value.convert(d_mean.getUnit());
	}

}

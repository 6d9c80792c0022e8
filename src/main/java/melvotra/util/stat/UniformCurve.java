/*
 * Samples evenly between a min and a max by linear interpolation with a fraction from Random. It
 * is also the fallback for the normal and log-normal curves once their rejection sampling stops
 * trying. Equality, hashing and formatting use only the two bounds.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class UniformCurve implements ICurve, Serializable {
	static final long serialVersionUID = 1;

	private final UnitDouble d_min;
	private final UnitDouble d_max;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min; d_max = max;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only min and max.
		return 944781 + d_min.hashCode() + d_max.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof UniformCurve)) return false;
		UniformCurve curve = (UniformCurve)obj;
		if(!d_min.equals(curve.d_min)) return false;
		if(!d_max.equals(curve.d_max)) return false;
		return true;
	}

	@Override
	public boolean isConstant() {
		return d_min.equals(d_max);
	}

	public String format(UnaryOperator<Unit> getDisplayUnit, int maxFractionDigits)
	{
		StringBuffer buf = new StringBuffer();
		// Both bounds are shown in the display unit chosen for min's unit.
		Unit dispu = getDisplayUnit.apply(d_min.getUnit());
		buf.append("[");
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
		Unit baseUnit = d_min.getUnit();
		// Takes the midpoint in min's unit, with max converted to that unit; min 2 and max 6 give
		// 4.
		double avg = (d_min.get(baseUnit) + d_max.get(baseUnit))/2;
		return new UnitDouble(avg, baseUnit);
	}

	@Override
	public UnitDouble getValue(Random rand) {
		// t lies in [0, 1), so the result is min + t·(max − min); min 2, max 6 and t 0.25 give 3.
		// When min equals max, every draw returns that bound.
		double t = rand.nextDouble();
		UnitDouble value = d_max.sub(d_min);
		value = value.scale(t);
		value = value.add(d_min);
		return value;
	}

}

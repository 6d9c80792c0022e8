/*
 * A Double-valued range is built only through static factories, which choose the checked bounds
 * and whether each is inclusive; an unchecked bound is given 0 and never tested. The class
 * supplies the addition, multiplication and formatting the generic base needs. It clamps values to
 * just inside an exclusive bound.
 */
package melvotra.util;

import java.io.Serializable;

public final class DoubleVR extends AbstractValueRange<Double> implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * All four flags are false, so neither bound is checked.
	 */
	public final static DoubleVR UNBOUNDED = new DoubleVR(0d, 0d, false, false, false, false);

	private DoubleVR(double min, double max, boolean checkMin, boolean checkMax,
			boolean minInclusive, boolean maxInclusive)
	{
		super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
	}

	public static DoubleVR unbounded()
	{
		return UNBOUNDED;
	}

	@Override
	public DoubleVR clone()
	{
		return (DoubleVR) super.clone();
	}

	public static DoubleVR ge(double min)
	{
		return above(min, true);
	}

	public static DoubleVR gt(double min)
	{
		return above(min, false);
	}

	public static DoubleVR above(double min, boolean inclusive)
	{
		return new DoubleVR(min, 0d, true, false, inclusive, false);
	}

	public static DoubleVR le(double max)
	{
		return below(max, true);
	}

	public static DoubleVR lt(double max)
	{
		return below(max, false);
	}

	public static DoubleVR below(double max, boolean inclusive)
	{
		return new DoubleVR(0d, max, false, true, false, inclusive);
	}

	public static DoubleVR between(double minInclusive, double maxInclusive)
	{
		return between(minInclusive, maxInclusive, true, true);
	}

	public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive)
	{
		return new DoubleVR(min, max, true, true, minInclusive, maxInclusive);
	}

	/**
	 * Builds an inclusive range whose min equals its max.
	 */
	public static DoubleVR eq(double expected)
	{
		return DoubleVR.between(expected, expected);
	}

	@Override
	protected Double offset(Double val, Double amount)
	{
		return val + amount;
	}

	@Override
	protected Double scale(Double val, Double factor)
	{
		return val * factor;
	}

	@Override
	public DoubleVR offset(Double amount)
	{
		return (DoubleVR) super.offset(amount);
	}

	@Override
	public DoubleVR scale(Double factor)
	{
		return (DoubleVR) super.scale(factor);
	}

	@Override
	public String format(Object value)
	{
		return Global.format(((Double) value).doubleValue());
	}

	@Override
	protected Double clampMaxUnincl(Double val)
	{
		assert getMaxValue() != null;
		// When both bounds are checked and equal, no value lies strictly inside, so null is
		// returned.
		if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
		{ // unclampable
			return null;
		}
		// A value at or above max moves to max minus the offset: for the range (0, 10), 12 becomes
		// 10 - 0.00001 = 9.99999.
		if (val != null && val >= getMaxValue().doubleValue())
		{
			return getMaxValue().doubleValue() - getClampOffset();
		}
		return val;
	}

	@Override
	protected Double clampMinUnincl(Double val)
	{
		assert getMinValue() != null;
		if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
		{ // unclampable
			return null;
		}
		// Mirror of the max clamp: a value at or below min moves to min plus the offset.
		if (val != null && val <= getMinValue().doubleValue())
		{
			return getMinValue().doubleValue() + getClampOffset();
		}
		return val;
	}

	private double getClampOffset()
	{
		// With both bounds set, the offset is one millionth of the width; otherwise it is a fixed
		// 0.01, so lt(5) clamps 7 to 4.99.
		if (checksMin() && checksMax())
		{
			double diff = getMaxValue().doubleValue() - getMinValue().doubleValue();
			return diff * 0.000001d;
		}
		return 0.01d;
	}
}

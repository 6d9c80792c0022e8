package melvotra.util;

import java.io.Serializable;

/** Represents an integer value range (e.g. min >= 3). */
public class IntVR extends AbstractValueRange<Integer> implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private IntVR(int min, int max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive)
	{
		super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
	}
	
	/**
	 * The zero bounds are placeholders; both checks are off, so every value is accepted.
	 */
	public static final IntVR UNBOUNDED = new IntVR(0, 0, false, false, false, false);
	
	public static IntVR unbounded() {
		return UNBOUNDED;
	}

	/** Creates an instance with only a minimum bound. */
	public static IntVR above(int min, boolean inclusive) {
		// The unused maximum is 0 but never checked.
		return new IntVR(min, 0, true, false, inclusive, false);
	}
	
	/** Creates an instance with only a maximum bound. */
	public static IntVR below(int max, boolean inclusive) {
		return new IntVR(0, max, false, true, false, inclusive);
	}
	
	/** Creates an instance with both a maximum and minimum bound. */
	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, true, true, minInclusive, maxInclusive);
	}

	/** Creates an instance with only a <b>greater than</b> minimum bound (left-sided). */
	public static IntVR gt(int min) { return above(min, false); }

	/** Creates an instance with only a <b>greater than or equal to</b> minimum bound (left-sided). */
	public static IntVR ge(int min) { return above(min, true); }

	/** Creates an instance with only a <b>less than</b> maximum bound (right-sided). */
	public static IntVR lt(int max) { return below(max, false); }

	/** Creates an instance with only a <b>less than or equal to</b> maximum bound (right-sided). */
	public static IntVR le(int max) { return below(max, true); }
	
	/** Creates an instance with both a maximum and minimum bound. */
	public static IntVR eq(int expected) {
		// Both ends inclusive, so only the expected value passes.
		return between(expected, expected, true, true);
	}
	
	//----------------------------------------------------------------------------------------------------
	
	@Override
	public String format(Object value)
	{
		// A null value throws NullPointerException.
		return value.toString();
	}
	
	//----------------------------------------------------------------------------------------------------
	
	@Override
	protected Integer offset(Integer val, Integer amount) {
		// Plain int arithmetic, so results beyond the int range wrap around without error.
		return val + amount;
	}

	@Override
	protected Integer scale(Integer val, Integer factor) {
		return val * factor;
	}

	@Override
	public IntVR offset(Integer amount) {
		// The cast requires super.offset to return an IntVR; anything else throws
		// ClassCastException.
		return (IntVR) super.offset(amount);
	}

	@Override
	public IntVR scale(Integer factor) {
		return (IntVR) super.scale(factor);
	}

	//----------------------------------------------------------------------------------------------------
	
	@Override
	protected Integer clampMinUnincl(Integer val) {
		// For an exclusive minimum, the nearest valid integer is min + 1 (gt(3) clamps to 4); val
		// is not used. The assert rules out an exclusive bound equal to a checked max, which would
		// leave no valid value.
		assert !checksMax() || !getMinValue().equals(getMaxValue());
		return getMinValue() + 1;
	}
	
	@Override
	protected Integer clampMaxUnincl(Integer val) {
		assert !checksMin() || !getMinValue().equals(getMaxValue());
		// Mirror of the minimum case: lt(10) clamps to 9.
		return getMaxValue() - 1;
	}
}

/*
 * Defines a range of Comparable values with an optional lower and upper bound, each of which can
 * be inclusive or exclusive. checkValue tests a value against the bounds that are turned on.
 * clampValue returns either the value itself or a substitute taken from overridable hooks. offset
 * and scale clone the range and move its bounds through arithmetic that subclasses provide.
 * toString and describeError build localized messages through Intl, using the subclass's format
 * for each bound.
 */
package melvotra.util;

import melvotra.Intl;

public abstract class AbstractValueRange<T extends Comparable> implements ValueRange<T>, Cloneable
{
	/**
	 * The bounds can be changed through the setters, but whether each bound is inclusive is fixed
	 * at construction.
	 */
	private T d_min, d_max;	
	private final boolean d_minInclusive, d_maxInclusive;
	private boolean d_checkMin = false, d_checkMax = false;
	
	public abstract String format(Object val);
	
	/** @param min may be null if checkMin is false.
	 * @param max may be null if checkMax is false.
	 */
	protected AbstractValueRange(T min, T max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive)
	{
		d_min = min;
		d_max = max;
		d_minInclusive = minInclusive;
		d_maxInclusive = maxInclusive;
		d_checkMin = checkMin;
		d_checkMax = checkMax;		
	}
	
	public AbstractValueRange<T> clone()
	{
		try
		{
			// A shallow copy: the clone shares the same bound objects and copies the flags.
			return (AbstractValueRange<T>) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// Can't happen
			assert false;
			return null;
		}		
	}
	
	public boolean isMinInclusive() { return d_minInclusive; }
	public boolean isMaxInclusive() { return d_maxInclusive; }
	public T getMinValue() { return d_min; }
	public void setMinValue(T min) { d_min = min; }
	public T getMaxValue() { return d_max; }	
	public void setMaxValue(T max) { d_max = max; }
	public boolean checksMin() { return d_checkMin; }
	public boolean checksMax() { return d_checkMax; }
	
	/**
	 * A side whose check is off counts as satisfied and its bound is never read, so it may be
	 * null. For example, with min 0 exclusive and max 10 inclusive, 0 fails, 10 passes and 10.5
	 * fails.
	 */
	public boolean checkValue(T valueObj)
	{   
	   boolean minOk = true, maxOk = true;

	   if(d_checkMin)
	   {		   
		   if(d_minInclusive)
		   {
			   minOk = valueObj.compareTo(d_min) >= 0;
		   }
		   else
		   {
			   minOk = valueObj.compareTo(d_min) > 0;
		   }
	   }
	   
	   if(d_checkMax)
	   {		   
		   if(d_maxInclusive)
		   {
			   maxOk = valueObj.compareTo(d_max) <= 0;
		   }
		   else
		   {
			   maxOk = valueObj.compareTo(d_max) < 0;
		   }
	   }
	      
	   return minOk && maxOk;  
	}
	
	public boolean test(T o)
	{
		return checkValue(o);
	}
		
	protected T clampMinIncl(T val)
	{
		// By default a value below an inclusive minimum is replaced with the minimum itself.
		return d_min;
	}
	
	protected T clampMinUnincl(T val)
	{
		// An exclusive bound has no general nearest value inside the range, so null is returned
		// unless a subclass overrides this.
		return null;	// Don't attempt to correct this
	}
	
	protected T clampMaxIncl(T val)
	{
		return d_max;
	}
	
	protected T clampMaxUnincl(T val)
	{
		return null;	// Don't attempt to correct this
	}
	
	public ValueRange<T> offset(T amount)
	{
		// Both stored bounds are passed to the subclass's offset even when a side is unchecked,
		// and such a bound may be null; newRange keeps only the checked results.
		return newRange(offset(d_min, amount), offset(d_max, amount));
	}
	
	public ValueRange<T> scale(T factor)
	{
		return newRange(this.scale(d_min, factor), scale(d_max, factor));
	}
		
	/** Returns value + amount */
	protected abstract T offset(T value, T amount);

	/** Returns value * factor */
	protected abstract T scale(T value, T factor);

	protected ValueRange<T> newRange(T min, T max)
	{
		// The clone keeps the inclusiveness and check flags. An unchecked bound keeps its old
		// value instead of the computed one.
		AbstractValueRange<T> range = clone();
		
		if(range.checksMin())
			range.d_min = min;

		if(range.checksMax())
			range.d_max = max;

		return range;
	}
	
	public T clampValue(T value)
	{   
	   // The minimum is tested first, and a value that fails it returns at once without the
	   // maximum being checked. For example, with [0, 10] inclusive, -3 gives 0 and 12 gives 10;
	   // with an exclusive minimum of 0, the value 0 gives null.
	   if(d_checkMin)
	   {		   
		   int comp = value.compareTo(d_min);
		   
		   if(d_minInclusive && comp < 0)
			   return clampMinIncl(value);
		   else if(!d_minInclusive && comp <= 0)
			   return clampMinUnincl(value);
	   }
	   
	   if(d_checkMax)
	   {		   
		   int comp = value.compareTo(d_max);
		   
		   if(d_maxInclusive && comp > 0)
			   return clampMaxIncl(value);
		   else if(!d_maxInclusive && comp >= 0)
			   return clampMaxUnincl(value);
	   }    

	   return value;		
	}
	
	public String describeError(String name)
    {
        // The localized template is filled with the caller's field name and the full range
        // sentence from toString.
        return String.format(Intl.intl("%s must be %s"), name, toString());
    }

	public String describeRange()
	{
		return toString();
	}
	
	public String toString()
    {    
        // One message is chosen for each combination of checked sides and inclusiveness; with no
        // checked side, any value is reported as allowed.
        if(d_checkMin && d_checkMax)
        {
            if(d_minInclusive && d_maxInclusive)
                return String.format(Intl.intl("The value must lie in the range: %s <= x <= %s"), format(d_min), format(d_max));
            else if(d_minInclusive)
                return String.format(Intl.intl("The value must lie in the range: %s <= x < %s"), format(d_min), format(d_max));
            else if(d_maxInclusive)
                return String.format(Intl.intl("The value must lie in the range: %s < x <= %s"), format(d_min), format(d_max));
            else
                return String.format(Intl.intl("The value must lie in the range: %s < x < %s"), format(d_min), format(d_max));
        }
        else if(d_checkMin)
        {
            if(d_minInclusive)
                return String.format(Intl.intl("The value must lie in the range: x >= %s"), format(d_min));
            else
                return String.format(Intl.intl("The value must lie in the range: x > %s"), format(d_min));

        }
        else if(d_checkMax)
        {
            if(d_maxInclusive)
                return String.format(Intl.intl("The value must lie in the range: x <= %s"), format(d_max));
            else
                return String.format(Intl.intl("The value must lie in the range: x < %s"), format(d_max));
        }        
        else
        {
            return Intl.intl("Any value is allowed.");
        }
        
    }
	
}

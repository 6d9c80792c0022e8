/*
 * A range of UnitDouble values with optional lower and upper bounds, each open or closed, built on
 * AbstractValueRange, which holds the bounds and their flags. This class supplies the unit-aware
 * parts: offsetting and scaling through UnitDouble add and multiply, formatting, and the clamp
 * values for open bounds. Static factories build each bound shape from UnitDouble values or from a
 * raw double plus a Unit. from and getDoubleRange convert to and from a unitless DoubleVR.
 */
package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.util.AbstractValueRange;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

public class UnitDoubleVR extends AbstractValueRange<UnitDouble> implements Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Shared instance with null bounds and no bound checked; both unbounded() and from return this
     * same object.
     */
    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(
            null, null, false, false, false, false);
    
    protected UnitDoubleVR(UnitDouble min, UnitDouble max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive) {
        super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
    }

    public static UnitDoubleVR unbounded() {
        return UNBOUNDED;
    }

    public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
        return new UnitDoubleVR(
                min, null,
                true, false, inclusive, false);
    }

    public static UnitDoubleVR below(UnitDouble max, boolean inclusive) {
        return new UnitDoubleVR(
                null, max,
                false, true, false, inclusive);
    }

    public static UnitDoubleVR between(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive) {
        return new UnitDoubleVR(
                min, max,
                true, true, minInclusive, maxInclusive);
    }
    
    
    ///////////////////////////////////////////////////////////////////////
    // Factories taking a raw value and its unit
    ///////////////////////////////////////////////////////////////////////
    
    public static UnitDoubleVR above(double min, Unit u, boolean inclusive) {
        // Each raw-value factory wraps the number in a UnitDouble with the given unit. gt, ge, lt
        // and le choose the inclusive flag, so ge(0, m) means value >= 0 m.
        return new UnitDoubleVR(
                new UnitDouble(min, u), null,
                true, false, inclusive, false);
    }

    public static UnitDoubleVR gt(double min, Unit u) {
        return above(min, u, false);
    }

    public static UnitDoubleVR ge(double min, Unit u) {
        return above(min, u, true);
    }

    public static UnitDoubleVR lt(double max, Unit u) {
        return below(max, u, false);
    }

    public static UnitDoubleVR le(double max, Unit u) {
        return below(max, u, true);
    }

    public static UnitDoubleVR below(double max, Unit u, boolean inclusive) {
        return new UnitDoubleVR(
                null, new UnitDouble(max, u),
                false, true, false, inclusive);
    }

    public static UnitDoubleVR between(double min, double max, Unit u, boolean minInclusive, boolean maxInclusive) {
        return new UnitDoubleVR(
                new UnitDouble(min, u), new UnitDouble(max, u),
                true, true, minInclusive, maxInclusive);
    }
    ///////////////////////////////////////////////////////////////////////

    
    @Override
    protected UnitDouble offset(UnitDouble val, UnitDouble amount) {
        // These override the base class's hooks. An offset keeps the unit of the bound being
        // moved, since UnitDouble.add converts the amount into it, while multiply combines the two
        // units.
        return val.add(amount);
    }

    @Override
    protected UnitDouble scale(UnitDouble val, UnitDouble factor) {
        return val.multiply(factor);
    }
    
    @Override
    public UnitDoubleVR offset(UnitDouble amount) {
        // Casts the base result to this type so callers get a UnitDoubleVR back.
        return (UnitDoubleVR) super.offset(amount);
    }
    
    @Override
    public UnitDoubleVR scale(UnitDouble factor) {
        return (UnitDoubleVR) super.scale(factor);
    }
    
    public static UnitDoubleVR from(DoubleVR range, Unit u) {
        // The four cases follow which bounds the DoubleVR checks. Each bound value is wrapped with
        // unit u without conversion, and the inclusive flags are copied across.
        if (!range.checksMin() && !range.checksMax() ) {
            return UnitDoubleVR.unbounded();
        }
        if (!range.checksMin() && range.checksMax() ) {
            return UnitDoubleVR.below(new UnitDouble( range.getMaxValue().doubleValue(), u ), range.isMaxInclusive());
        }
        if (range.checksMin() && !range.checksMax() ) {
            return UnitDoubleVR.above(new UnitDouble( range.getMinValue().doubleValue(), u ), range.isMinInclusive());
        }   
            return UnitDoubleVR.between(new UnitDouble( range.getMinValue().doubleValue(), u ), new UnitDouble( range.getMaxValue().doubleValue(), u ), range.isMinInclusive(), range.isMaxInclusive());
    }
    
    @Override
    public String format(Object object) {
        return Global.format((UnitDouble)object);
    }
    
    
    public DoubleVR getDoubleRange(Unit u) {
        if (!checksMin() && !checksMax() ) {
            return DoubleVR.unbounded();
        }
        if (!checksMin() && checksMax() ) {
            // Bound values are converted into u, so a range below 2 km read in metres becomes
            // below 2000; an incompatible u throws ConversionException.
            return DoubleVR.below(getMaxValue().getValue(u), isMaxInclusive());
        }
        if (checksMin() && !checksMax() ) {
            return DoubleVR.above(getMinValue().getValue(u), isMinInclusive());
        }   
            return DoubleVR.between(getMinValue().getValue(u), getMaxValue().getValue(u), isMinInclusive(), isMaxInclusive());
    }
    
    
    @Override
    protected UnitDouble clampMaxUnincl(UnitDouble val) {
        //Check for fixed range
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
            return val;
        // An open upper bound is clamped to max minus getClampOffset, whatever val is. When min
        // equals max, val is returned instead, since the width and so the offset would be zero.
        return getMaxValue().sub(getClampOffset());
    }

    @Override
    protected UnitDouble clampMinUnincl(UnitDouble val) {
        //Check for fixed range
        if (checksMin() && checksMax() && getMinValue().equals(getMaxValue()))
            return val;
        return getMinValue().add(getClampOffset());
    }

    
    
    /**
     * Get a suitable amount by which to clamp open bounds.
     */
    private UnitDouble getClampOffset() {
        //If the range is bounded on both sides, use 1e-6 of its width
        if (checksMin() && checksMax()) {
            // For a two-sided range the offset is one millionth of the width, in the max bound's
            // unit: a range from 2 m to 12 m gives 1e-5 m. A one-sided range uses a fixed 0.01 in
            // the bound's own unit.
            Unit u = getMaxValue().getUnit();
            double diff = getMaxValue().getValue(u) - getMinValue().getValue(u);
            return new UnitDouble(diff*1e-6, u);
        } else {
            Unit u = checksMin() ? getMinValue().getUnit() : getMaxValue().getUnit();
            return new UnitDouble(0.01, u);
        }
    }
    
}

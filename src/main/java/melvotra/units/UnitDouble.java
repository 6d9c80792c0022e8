/*
 * A double tagged with a JScience Unit and treated as a value: every arithmetic operation returns
 * a new instance and leaves both operands unchanged. Operands in different units are reconciled
 * through areCompatible; when a pair fails it, formatError raises a ConversionException with a
 * localised message. Addition, subtraction, min and max work in the left operand's unit.
 * compareTo, equals and hashCode convert to the system unit, so 1 km and 1000 m compare as equal.
 * Multiplication, division, powers and roots combine the units themselves rather than converting
 * values.
 */
package melvotra.units;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Objects;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.util.theUtil;

/**
 * Equality/comparison operations on this class must be used with extreme care.  
 * Prefer the tolerance based checks such as epsilonEquals(UnitDouble, double) or tolEquals(UnitDouble).
 */
public class UnitDouble implements Serializable, Comparable<UnitDouble> {
    static final long serialVersionUID = 1L;
    
    private final double d_value;
    private final Unit d_unit;
    
    
    /**
     * @param unit needn't be SI base units
     */
    public UnitDouble(double value, Unit unit) throws ConversionException {
        // The value is stored exactly as given, with no conversion to SI, so getRawValue returns
        // it unchanged.
        d_value = value;
        d_unit = unit;
    }
    
    public UnitDouble reinterpret(Unit newUnit) {
        return isCompatible(newUnit) ? this : new UnitDouble(d_value, newUnit);
    }
    
    
    /**
     * Convert this value to the specified unit, which needn't be SI base units.
     */
    public UnitDouble convert(Unit unit) throws ConversionException {
        // Goes through the static from, so an incompatible target unit throws ConversionException.
        return from(d_value, d_unit, unit);
    }
    
    /**
     * Utility for code brevity
     * @param to this can be any integral, non-SI base units
     */
    public static UnitDouble from(double val, Unit from, Unit to) {
        return new UnitDouble(convert(val, from, to), to);
    }
    
    public static UnitDouble maxValue(Unit unit) {
        return new UnitDouble(Double.MAX_VALUE, unit);
    }
    
    public static UnitDouble maxNegValue(Unit unit) {
        return new UnitDouble(-Double.MAX_VALUE, unit);
    }
    
    public boolean isInfinite() {
        return Double.isInfinite(d_value);
    }
    
    public boolean isCompatible(Unit unit) {
        return areCompatible(d_unit, unit);
    }
    
    public double getValue(Unit unit) throws ConversionException {
        return get(unit);
    }
    /**
     * @param unit needn't be an SI base unit, but MUST be compatible 
     *      with this UnitDouble's units.
     */
    public double get(Unit unit) throws ConversionException {
        double returnValue = 0;
        //short circuit equal units
        if (d_unit == unit) {
            returnValue = d_value;
        }
        else if (!areCompatible(d_unit, unit)) {
            throw formatError(d_unit, unit);
        }
        else {
            returnValue = d_unit.getConverterTo(unit).convert(d_value);
        }
        return returnValue;
    }
    
    public double getValueNoUnit() {
        return d_value;
    }
    
    public double getRawValue() {
        return d_value;
    }
    
    public Unit getUnit() {
        return d_unit;
    }
    
    
    public static double convert(double value, Unit from, Unit to) throws ConversionException {
        // Uses equals rather than identity, so equal units return the value untouched. For
        // example, convert(2.5, km, m) gives 2500, while convert(2.5, m, m) returns 2.5 directly.
        if (from.equals(to)) {
            return value;
        }
        else if (areCompatible(from, to)) {
            return from.getConverterTo(to).convert(value);
        }
        else {
            throw formatError(from, to);
        }
    }

    
    /**
     * Returns absolute(this - val) (in this units)
     */
    public UnitDouble diff(UnitDouble val) {
        assert(val != null);
        // With assertions off, a null val is replaced by this, so the difference is zero in this
        // unit.
        val = Objects.requireNonNullElse(val, this);
        
        if (d_unit == val.d_unit) {
            double diff = Math.abs(d_value - val.d_value);
            return new UnitDouble(diff, d_unit);
        } else if (d_unit == null && val.d_unit != null) {
            double diff = Math.abs(d_value - val.d_value);
            return new UnitDouble(diff, val.d_unit);
        } else if (d_unit != null && val.d_unit == null) {
            double diff = Math.abs(d_value - val.d_value);
            return new UnitDouble(diff, d_unit);
        } else if (d_unit == null && val.d_unit == null) {
            double diff = Math.abs(d_value - val.d_value);
            return new UnitDouble(diff, null);
        } else {
            // Both units are set and differ, so the other value is converted into this unit before
            // subtracting; 1 m diff 50 cm gives 0.5 m.
            Unit otherUnit = val.getUnit();
            Converter cvt = otherUnit.getConverterTo(d_unit);
            double otherVal = cvt.convert(val.d_value);
            double diff = Math.abs(d_value - otherVal);
            return new UnitDouble(diff, d_unit);
        }
    }
    
    public UnitDouble add(UnitDouble rhs) throws ConversionException {
        assert(rhs != null);
        // With assertions off, a null right operand counts as zero in this unit, so the value
        // comes back unchanged.
        rhs = Objects.requireNonNullElseGet(rhs, ()->new UnitDouble(0, d_unit));
        return add(rhs.d_value, rhs.d_unit);
    }
    
    protected UnitDouble add(double val, Unit unit) throws ConversionException {
        double newValue;
        if (d_unit == unit) {
            newValue = d_value + val;
        } else if (!areCompatible(d_unit, unit)) {
            throw formatError(d_unit, unit);
        } else {
            // The right operand is converted into this unit, so the sum keeps the left unit: 1 m +
            // 50 cm gives 1.5 m.
            newValue = d_value + unit.getConverterTo(d_unit).convert(val);    
        }
        
        return new UnitDouble(newValue, d_unit);
    }
    
    public UnitDouble sub(UnitDouble rhs) throws ConversionException {
        assert(rhs != null);
        rhs = Objects.requireNonNullElseGet(rhs, ()->new UnitDouble(0, d_unit));
        // Subtraction adds the negated raw value in the right operand's own unit, so the same
        // conversion applies: 1 m - 50 cm gives 0.5 m.
        return add(-rhs.d_value, rhs.d_unit);
    }
    
    public UnitDouble multiply(UnitDouble rhs) {
        assert(rhs != null);
        rhs = Objects.requireNonNullElseGet(rhs, ()->new UnitDouble(1.0, d_unit));
        // Multiplies the two units without converting either value, so 2 km times 3 m yields 6 in
        // the unit km·m. With assertions off, a null right operand counts as 1 in this unit.
        return new UnitDouble(this.d_value * rhs.d_value, d_unit.multiply(rhs.d_unit));
    }
    
    public UnitDouble divide(UnitDouble rhs) {
        assert(rhs != null);
        rhs = Objects.requireNonNullElseGet(rhs, ()->new UnitDouble(1.0, d_unit));
        return new UnitDouble(this.d_value / rhs.d_value, d_unit.divide(rhs.d_unit));
    }
    
    public UnitDouble scale(double rhs) {
        return new UnitDouble(this.d_value * rhs, d_unit);
    }
     
    
    public UnitDouble sqrt() {
        // The unit is rooted along with the value, so 9 m² gives 3 in the square root of m².
        return new UnitDouble(Math.sqrt(this.d_value), d_unit.root(2));
    }

    public UnitDouble power(int pow) {
        return new UnitDouble(Math.pow(d_value, pow), d_unit.pow(pow));
    }

    public UnitDouble root(int root) {
        return new UnitDouble(Math.pow(d_value, 1.0/root), d_unit.root(root));
    }

    
    public UnitDouble abs() {
        return new UnitDouble(Math.abs(this.d_value), d_unit);
    }
    
    public UnitDouble negate() {
        return new UnitDouble(-this.d_value, d_unit);
    }
    
    
    public static UnitDouble min(UnitDouble ud1, UnitDouble ud2) throws ConversionException {
        ud1 = Objects.requireNonNull(ud1);
        ud2 = Objects.requireNonNull(ud2);
        
        Unit unit1 = ud1.getUnit();
        Unit unit2 = ud2.getUnit();
        
        UnitDouble ud;
        if (unit1 == unit2) {
            // When both share one Unit object the raw values are compared; otherwise ud2 is
            // converted into ud1's unit. A tie returns ud2, and the chosen operand keeps its own
            // unit.
            ud =  ud1.getValue(unit1) < ud2.getValue(unit2) ? ud1 : ud2;
        } else if (!UnitDouble.areCompatible(unit1, unit2)) {
            throw formatError(unit1, unit2);
        } else {
            ud =  ud1.getValue(unit1) < unit2.getConverterTo(unit1).convert(ud2.getValue(unit2)) ? ud1 : ud2;
        }
        return ud;
    }
    
    public static UnitDouble max(UnitDouble ud1, UnitDouble ud2) throws ConversionException {
        ud1 = Objects.requireNonNull(ud1);
        ud2 = Objects.requireNonNull(ud2);
        
        Unit unit1 = ud1.getUnit();
        Unit unit2 = ud2.getUnit();
        
        UnitDouble ud;
        if (unit1 == unit2) {
            // Same scheme as min: a tie returns ud2, and the chosen operand keeps its original
            // unit.
            ud =  ud1.getValue(unit1) > ud2.getValue(unit2) ? ud1 : ud2;
        } else if (!UnitDouble.areCompatible(unit1, unit2)) {
            throw formatError(unit1, unit2);
        } else {
            ud =  ud1.getValue(unit1) > unit2.getConverterTo(unit1).convert(ud2.getValue(unit2)) ? ud1 : ud2;
        }
        return ud;
    }    
    
    
    /**
     * Note: prefer compareTo(UnitDouble, double)
     */
    @Override
    public int compareTo(UnitDouble other) throws ConversionException {
        // Both sides are converted to this value's system unit. For example, 1 km against 500 m
        // compares 1000 with 500 and returns a positive number.
        other = Objects.requireNonNull(other);
        
        if (d_unit == other.d_unit) {
            return Double.compare(d_value, other.d_value);
        } else if (areCompatible(d_unit, other.d_unit)) {
            double a = d_unit.getConverterTo(d_unit.getSystemUnit()).convert(d_value);
            double b = other.d_unit.getConverterTo(d_unit.getSystemUnit()).convert(other.d_value);
            return Double.compare(a, b);
        } else {
            throw formatError(d_unit, other.d_unit);
        }
    }
    
    
    
    /**
     * Tolerance comparison through theUtil.compare. When the units differ, both values are first
     * converted to this value's system unit, so epsilon is read in that unit. When both share the
     * same Unit object, epsilon is read in the stored unit.
     */
    public int compareTo(UnitDouble d, double epsilon) throws ConversionException {
        Unit unit = d.getUnit();
        
        int result;
        if (d_unit == unit){
            result = theUtil.compare(d_value, d.d_value, epsilon);
        } else if (!areCompatible(d_unit, unit)) {
            throw formatError(d_unit, unit);
        } else {
            result = theUtil.compare(d_unit.getConverterTo(d_unit.getSystemUnit()).convert(d_value),  
                                    unit.getConverterTo(d_unit.getSystemUnit()).convert(d.d_value),
                                    epsilon);
        }
        return result;
    }
    
    /**
     * lt, le, gt and ge all come from compareTo(UnitDouble, double) with the same epsilon; eq uses
     * epsilonEquals instead, whose tolerance is in this value's unit.
     */
    public boolean lt(UnitDouble v, double epsilon) throws ConversionException {
        return compareTo(v, epsilon) < 0;
    }
    
    public boolean le(UnitDouble v, double epsilon) throws ConversionException {
        return compareTo(v, epsilon) <= 0;
    }

    public boolean gt(UnitDouble v, double epsilon) throws ConversionException {
        return compareTo(v, epsilon) > 0;
    }
    
    public boolean ge(UnitDouble v, double epsilon) throws ConversionException {
        return compareTo(v, epsilon) >= 0;
    }

    public boolean eq(UnitDouble v, double epsilon) throws ConversionException {
        return epsilonEquals(v, epsilon);
    }
    
    
    private static ConversionException formatError(Unit invalidUnit, Unit expectedUnit) {
        String msg = String.format(Intl.intl("Cannot convert from %1$s to %2$s."), invalidUnit, expectedUnit);
        throw new ConversionException(msg);
    }

    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (! (obj instanceof UnitDouble)) {
            return false;
        } else {
            UnitDouble val = (UnitDouble) obj;
            // Incompatible units make equals return false rather than throw as compareTo does.
            if (!areCompatible(d_unit, val.d_unit)) {
                return false;
            } else {
                return compareTo(val) == 0;
            }
        }
    }
    
    @Override
    public int hashCode() {
        return hashCode(d_value, d_unit);
    }
    
    public static int hashCode(double val, Unit u) {
        // Hashes the value after converting it to the system unit, so values that convert to the
        // same system value hash alike, in line with equals, which also compares in system units.
        Unit systemUnit = u.getSystemUnit();
        double systemVal = u.getConverterTo(systemUnit).convert(val);
        return theUtil.hashCode(systemVal);   
    }

    
    /**
     * Compares with a relative tolerance of 1e-6 of the smaller value (in this value's units).
     */
    public boolean tolEquals(UnitDouble obj) {
        // The other value is converted into this unit, and the tolerance is one millionth of the
        // absolute value of the smaller of the two. For example, 1000 against 1000.0005 gives diff
        // 0.0005 and tol 0.001, so true. If the smaller value is 0, only an exact match passes. An
        // incompatible unit throws rather than returning false.
        if (obj == null) {
            return false;
        } else {
            final double a = d_value;
            final double b = convert(obj.getValue(obj.getUnit()), obj.getUnit(), getUnit());
            double diff = Math.abs(a - b);
            if (diff == 0) {
                return true;
            }
            
            double tol = Math.abs(Math.min(a, b)/1e6);
            return diff <= tol;
        }
    }
    
    /**
     * Compares with an absolute tolerance, in this value's units.
     */
    public boolean epsilonEquals(UnitDouble obj, double tol) {
        // The tolerance is absolute and in this value's unit: 1 m against 1001 mm with tol 0.01
        // gives a diff of 0.001 m, so true.
        if (obj == null) {
            return false;
        } else {
            final double a = d_value;
            final double b = convert(obj.getValue(obj.getUnit()), obj.getUnit(), getUnit());
            double diff = Math.abs(a - b);
            return diff <= tol;
        }        
    }
    
    public String format(NumberFormat nf) {
        return nf.format(d_value) + " " + d_unit;
    }
    
    @Override
    public String toString() {
        return d_value + " " + d_unit;
    }
    
    
    
    /**
     * Check whether u1 may be converted to u2.
     * @return true only if Unit#isCompatible() returned true and 
     *           Unit#getConverterTo() did not throw a ConversionException
     */
    public static boolean areCompatible(Unit u1, Unit u2) {
        // isCompatible alone is not relied on; a converter is also built, and a
        // ConversionException there is reported as incompatibility instead of propagating.
        if (!u1.isCompatible(u2)) {
            return false;
        }
        try {
            u1.getConverterTo(u2);
            return true;
        } catch (ConversionException e) {
            return false;
        }
    }
}

package melvotra.gui;

import java.text.Format;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.DoubleFormat;
import melvotra.gui.format.IValueFormat;
import melvotra.gui.format.IntFormat;
import melvotra.gui.format.LongFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.ValueRange;

/**
 * Helper class to create {@link guiFormattedFld} instances.
 * Examines the Class type parameter, sets the appropriate formatters and validators, and returns the value field.
 */
public class ValueFields {

  // ====== Basic Type Fields ======

  /** Creates a field of the corresponding class type */
  public static <T> ValueField<T> fld(final Class<T> type) throws IllegalArgumentException {
    // Only Double, Integer and Long are accepted, each starting at zero. Any other type throws
    // IllegalArgumentException.
    return new ValueField<T>(getFormat(type), getInitVal(type));
  }


  /** Creates a field using the type of the initialized value supplied */
  public static <T> ValueField<T> fld(final T initValue) throws NullPointerException, IllegalArgumentException {
    // The runtime class of initValue picks the format. A null initValue throws
    // NullPointerException here.
    @SuppressWarnings({"unchecked"})
    final Class<T> type = (Class<T>) initValue.getClass();
    return new ValueField<T>(getFormat(type), initValue);
  }


  /**
   * Creates a field using supplied predicate
   * @param defValue  initial value
   */
  public static <T> ValueField<T> fld(final T defValue, final Predicate<T> filter, final Class<T> type)
    throws IllegalArgumentException {
    return new ValueField<T>(new guiFormattedFld.Formatter<T>(getFormat(type), filter), defValue);
  }


  // ==== Value Range Based for Doubles and Ints =====================================

  public static <T> ValueField<T> fld(final ValueRange<T> range, final Class<T> type) throws IllegalArgumentException {
    // The start value is zero clamped into the range. For example, a range of 5..10 starts at 5.
    final T initVal = range.clampValue(getInitVal(type));
    return new ValueField<T>(new guiFormattedFld.Formatter<T>(getFormat(type), range), initVal);
  }


  /** Creates a field using supplied predicate */
  public static <T> ValueField<T> fld(final T initValue, final Predicate<T> filter)
    throws NullPointerException, IllegalArgumentException {
    @SuppressWarnings({"unchecked"})
    final Class<T> type = (Class<T>) initValue.getClass();
    return new ValueField<T>(new guiFormattedFld.Formatter<T>(getFormat(type), filter), initValue);
  }


  public static <T> IValueFormat<T> getFormat(final ValueField<T> field) {
    return field.getValueFormat().orElse(null);
  }


  /** Get appropriate format for the supplied class */
  @SuppressWarnings("unchecked")
  protected static <T> Format getFormat(final Class<T> type) throws IllegalArgumentException {
    // These are final classes, so isAssignableFrom accepts the same three types that getInitVal
    // matches with equals.
    if (Double.class.isAssignableFrom(type))
      return new DoubleFormat();
    if (Integer.class.isAssignableFrom(type))
      return new IntFormat();
    if (Long.class.isAssignableFrom(type))
      return new LongFormat();
    throw new IllegalArgumentException();
  }


  /** Get an appropriate initialization value for the supplied class */
  @SuppressWarnings("unchecked")
  protected static <T> T getInitVal(final Class<T> type) throws IllegalArgumentException {
    if (type.equals(Long.class))
      return (T) Long.valueOf(0L);
    if (type.equals(Double.class))
      return (T) Double.valueOf(0.0);
    if (type.equals(Integer.class))
      return (T) Integer.valueOf(0);
    throw new IllegalArgumentException();
  }


  // ====== Double ================================

  public static ValueField<Double> doubleFld() {
    return doubleFld(Double.valueOf(0.0));
  }


  public static ValueField<Double> doubleFld(final Double initValue) {
    return new ValueField<Double>(new DoubleFormat(), initValue);
  }


  /** Creates a field restricted to the supplied range */
  public static ValueField<Double> doubleFld(final DoubleVR range) {
    // Zero clamped into the range. For example, 1.5..3.0 starts at 1.5.
    final Double initVal = range.clampValue(Double.valueOf(0.0));
    return ValueFields.doubleFld(initVal, range);
  }


  /**
   * Creates a field using supplied predicate
   * @param initValue  initial value
   */
  public static ValueField<Double> doubleFld(final Double initValue, final Predicate<Double> filter) {
    return new ValueField<>(new guiFormattedFld.Formatter<>(new DoubleFormat(), filter), initValue);
  }


  // ====== Int ===================================

  public static ValueField<Integer> intFld() {
    return intFld(Integer.valueOf(0));
  }


  public static ValueField<Integer> intFld(final Integer initValue) {
    return new ValueField<Integer>(new IntFormat(), initValue);
  }


  public static ValueField<Integer> intFld(final IntVR range) {
    final Integer initVal = range.clampValue(Integer.valueOf(0));
    return ValueFields.intFld(initVal, range);
  }


  /**
   * Creates a field using supplied predicate
   * @param initValue  initial value
   */
  public static ValueField<Integer> intFld(final Integer initValue, final Predicate<Integer> filter) {
    return new ValueField<Integer>(new guiFormattedFld.Formatter<Integer>(new IntFormat(), filter), initValue);
  }


  // ====== UnitDouble ===============================

  public static ValueField<UnitDouble> udFld(final IUnitSrc u) {
    // Starts at zero in the source's current unit.
    return ValueFields.udFld(new UnitDouble(0.0, u.getUnit()), u);
  }


  /** Create a field of UnitDouble using a UnitSrc and a range */
  public static ValueField<UnitDouble> udFld(final IUnitSrc u, final UnitDoubleVR range) {
    return ValueFields.udFld(range.clampValue(new UnitDouble(0.0, u.getUnit())), range, u);
  }


  /** Creates a field of UnitDouble with the supplied value and unit (uses UnitDoubleFormat) */
  public static ValueField<UnitDouble> udFld(final double value, final Unit unit) {
    return new ValueField<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(unit)), new UnitDouble(value, unit));
  }


  /** Creates a field based on UnitDoubleFormat using the supplied UnitDouble */
  public static ValueField<UnitDouble> udFld(final UnitDouble value) {
    return new ValueField<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(value.getUnit())), value);
  }


  /** Creates a field based on UnitDoubleFormat using the supplied UnitDouble and unit source */
  public static ValueField<UnitDouble> udFld(final UnitDouble value, final IUnitSrc displayUnit) {
    return new ValueField<UnitDouble>(new UnitDoubleFormat(displayUnit), value);
  }


  /** Creates with default value and specified unit; uses UnitDoubleFormat */
  @Deprecated
  public static ValueField<UnitDouble> udFld(final Unit u, final DoubleVR range) {
    return ValueFields.udFld(range, u);
  }


  /** Create a field of UnitDouble using a Unit, a range, and a default value */
  public static ValueField<UnitDouble> udFld(final DoubleVR range, final Unit u) {
    // Zero is clamped as a plain double, and UnitDoubleVR.from then ties the range to the unit.
    return ValueFields.udFld(range.clampValue(Double.valueOf(0.0)).doubleValue(), range, u);
  }


  /** Create a field of UnitDouble using value, a range, and a Unit */
  public static ValueField<UnitDouble> udFld(final double value, final DoubleVR range, final Unit unit) {
    // The range is read in unit, and values are shown through a fixed unit source for that same
    // unit.
    return new ValueField<UnitDouble>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(unit)),
                                                                UnitDoubleVR.from(range, unit)),
                                      new UnitDouble(value, unit));
  }


  /** Creates a field of UnitDoubles based on UnitDoubleVR range, using range for default value */
  public static ValueField<UnitDouble> udFld(final UnitDoubleVR range, final Unit u) {
    return new ValueField<UnitDouble>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(u)), range),
                                      range.clampValue(new UnitDouble(0.0, u)));
  }


  /** Creates with different unit than default - both for default value and for formatting */
  public static ValueField<UnitDouble> udFld(final double value, final Unit unit, final IUnitSrc displayUnit) {
    // The value is held in unit but formatted through displayUnit.
    return new ValueField<UnitDouble>(new UnitDoubleFormat(displayUnit), new UnitDouble(value, unit));
  }


  /** Creates with different unit than default, and a range */
  public static ValueField<UnitDouble> udFld(final double value,
                                             final DoubleVR range,
                                             final Unit unit,
                                             final IUnitSrc displayUnit) {
    return new ValueField<UnitDouble>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(displayUnit),
                                                                UnitDoubleVR.from(range, unit)),
                                      new UnitDouble(value, unit));
  }


  /** Creates with different unit than default, and a range */
  public static ValueField<UnitDouble> udFld(final DoubleVR range, final Unit unit, final IUnitSrc displayUnit) {
    return ValueFields.udFld(range.clampValue(Double.valueOf(0.0)).doubleValue(), range, unit, displayUnit);
  }


  /** Creates using the supplied UnitDouble and a filter */
  public static ValueField<UnitDouble> udFld(final UnitDouble value, final Predicate<UnitDouble> filter) {
    return new ValueField<UnitDouble>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(value.getUnit())),
                                                                filter),
                                      value);
  }


  /** Creates using the supplied UnitDouble and a filter */
  public static ValueField<UnitDouble> udFld(final UnitDouble value,
                                             final Predicate<UnitDouble> filter,
                                             final IUnitSrc displayUnit) {
    return new ValueField<UnitDouble>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(displayUnit), filter), value);
  }


  /**
   * Null when the field is not formatted by a UnitDoubleFormat.
   */
  public static IUnitSrc getUnitSource(final ValueField<UnitDouble> field) {
    if (field.getFormat() instanceof UnitDoubleFormat)
      return ((UnitDoubleFormat) field.getFormat()).getUnitType();
    else
      return null;
  }


  /**
   * Does nothing when the field has no unit source or the source is unchanged. The value is
   * cleared while the formatter is swapped and set back afterwards, so it is shown through the new
   * format.
   */
  @SuppressWarnings("unchecked")
  public static void setUnitSource(final ValueField<UnitDouble> field, final IUnitSrc src) {
    final IUnitSrc currSrc = getUnitSource(field);
    if ((currSrc == null) || currSrc.equals(src))
      return;

    final Unit currUnit = currSrc.getUnit();
    final Unit newUnit = src.getUnit();

    UnitDouble currVal = field.getValue();
    final boolean compatible = UnitDouble.areCompatible(currUnit, newUnit);
    // Incompatible units, such as length to time, have the number reinterpreted in the new unit.
    // Compatible units keep the value as it is.
    if ((currVal != null) && !compatible) {
      currVal = currVal.reinterpret(newUnit);
    }

    field.setValue(null);

    UnitDoubleFormat format = (UnitDoubleFormat) field.getFormat();
    // Aliases and the filter carry over only between compatible units; otherwise the new format
    // and formatter start without them.
    final Map<String, UnitDouble> aliases = compatible ? format.getAliases() : Collections.emptyMap();
    format = format.newFormat(src, aliases);

    // Only a guiFormattedFld.Formatter is rebuilt around the new format.
    if (field.getFormatter() instanceof guiFormattedFld.Formatter) {
      guiFormattedFld.Formatter<UnitDouble> formatter = (guiFormattedFld.Formatter<UnitDouble>) field.getFormatter();
      formatter = compatible ?
                  formatter.newFormatter(format, formatter.getFilter()) :
                  formatter.newFormatter(format);
      field.setFormatter(formatter);
    }

    field.setValue(currVal);
  }


} // class ValueFields

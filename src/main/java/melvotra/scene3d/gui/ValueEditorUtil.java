/*
 * Registers entry choices on a ValueEditor under two value types, LOCATION for one x,y,z point and
 * OFFSET for either a single distance or an x,y,z triple read as a relative offset or an absolute
 * position. The configure methods add the choices, and the get and set methods convert between the
 * editor's current content and Point3d or IOffset values. The integer choice ids tie each
 * configured field to how getOffset and setOffset interpret its value, so the ids must match
 * across these methods.
 */
package melvotra.scene3d.gui;

import java.util.Objects;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.ValueEditor;
import melvotra.gui.ValueFields;
import melvotra.gui.format.UDListFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Utility class for GUI code.
 */
public class ValueEditorUtil {

    public final static String LOCATION = "LOCATION";
    public final static String OFFSET = "OFFSET";
    /**
     * Choice ids within OFFSET; getOffset reads any id other than OFFSET_DISTANCE and
     * OFFSET_RELATIVE as an absolute position.
     */
    public static final int OFFSET_DISTANCE = 0;
    public static final int OFFSET_RELATIVE = 1;
    public static final int OFFSET_ABSOLUTE = 2;

    public static void configureLocation(final ValueEditor editor, final IUnitSrc lenUnit,
            final String desc) {
        // The location field uses the same list format as the relative and absolute offset fields.
        editor.addChoice(LOCATION, new ValueEditor.Choice(0, desc,
                new guiFormattedFld(
                        new UDListFormat(lenUnit, 3, 3), null)));
    }

    public static void configureOffset(final ValueEditor editor, final IUnitSrc lenUnit,
            final String distDesc, final String relOffsetDesc, final String absPosDesc) {
        // A null description skips that choice, so callers can offer only some forms of offset.
        if (distDesc != null) {
            editor.addChoice(OFFSET, new ValueEditor.Choice(OFFSET_DISTANCE, distDesc,
                    ValueFields.udFld(lenUnit)));
        }
        if (relOffsetDesc != null) {
            editor.addChoice(OFFSET, new ValueEditor.Choice(OFFSET_RELATIVE, relOffsetDesc,
                    new guiFormattedFld(
                            new UDListFormat(lenUnit, 3, 3), null)));
        }
        if (absPosDesc != null) {
            editor.addChoice(OFFSET, new ValueEditor.Choice(OFFSET_ABSOLUTE, absPosDesc,
                    new guiFormattedFld(
                            new UDListFormat(lenUnit, 3, 3), null)));
        }
    }

    /**
     * Only the names LOCATION and OFFSET have an effect; other entries are ignored, and passing
     * both configures the location choice before the offset choices.
     */
    public static void configure(final ValueEditor editor, final IUnitSrc lenUnit, final String... valueTypes) {
        if (contains(valueTypes, LOCATION)) {
            configureLocation(editor, lenUnit, Intl.intl("First Point (x,y,z)"));
        }
        if (contains(valueTypes, OFFSET)) {
            configureOffset(editor, lenUnit, Intl.intl("Distance"),
                    Intl.intl("Relative Offset (x,y,z)"),
                    Intl.intl("Absolute Position (x,y,z)"));
        }
    }

    /**
     * Linear scan with Objects.equals, so null entries compare without error; an empty array
     * yields false.
     */
    private static boolean contains(final Object[] values, final Object value) {
        for (final Object val : values) {
            if (Objects.equals(val, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless the current value type is LOCATION and the editor holds a value; the
     * cast expects the array of UnitDouble produced by the location field, converted to
     * dstLocUnit.
     */
    public static Point3d getLocation(final ValueEditor editor, final Unit dstLocUnit) {
        final String key = editor.getCurrentValueType();
        if (LOCATION.equals(key)) {
            final UnitDouble[] vals = (UnitDouble[]) editor.getValue();
            if (vals == null) {
                return null;      // not enough valid data is available
            }
            final UnitPoint3D pt = new UnitPoint3D(vals);
            return pt.getPoint3dValue(dstLocUnit);
        }
        return null;
    }

    /**
     * Wraps each coordinate in srcLocUnit and passes the array to the editor without changing its
     * value type; loc must be non-null.
     */
    public static void setLocation(final ValueEditor editor, final Point3d loc, final Unit srcLocUnit) {
        final UnitDouble[] vals = {new UnitDouble(loc.x, srcLocUnit),
            new UnitDouble(loc.y, srcLocUnit),
            new UnitDouble(loc.z, srcLocUnit)
        };
        editor.setValue(vals);
    }

    public static IOffset getOffset(final ValueEditor editor) {
        final String key = editor.getCurrentValueType();
        if (OFFSET.equals(key)) {
            // The distance choice holds one UnitDouble and becomes a Distance offset.
            if (editor.getCurrentChoiceId() == OFFSET_DISTANCE) {
                final UnitDouble val = (UnitDouble) editor.getValue();
                return ((val == null) ? null : new IOffset.Distance(val));
            }
            // Only OFFSET_RELATIVE gives relative true, so OFFSET_ABSOLUTE gives false; for
            // example a relative choice holding (1, 2, 3) returns a DirOffset of (1, 2, 3) with
            // relative set.
            final boolean relative = (editor.getCurrentChoiceId() == OFFSET_RELATIVE);
            final UnitDouble[] vals = (UnitDouble[]) editor.getValue();
            // Fewer than three values cannot form a point, so null is returned as for an empty
            // field.
            if (vals == null || vals.length < 3) {
                return null;         // not enough valid data is available
            }
            final UnitPoint3D p = new UnitPoint3D(vals[0], vals[1], vals[2]);
            return new IOffset.DirOffset(p, relative);
        }
        return null;
    }

    /**
     * Always switches the editor to OFFSET; a Distance goes to choice OFFSET_DISTANCE, a DirOffset
     * to the relative or absolute choice by its flag, and any other offset, or null, changes only
     * the value type.
     */
    public static void setOffset(final ValueEditor editor, final IOffset offset, final boolean changeChoice) {
        editor.setValueType(OFFSET);
        if (offset instanceof IOffset.Distance) {
            editor.setValue(((IOffset.Distance) offset).dist, OFFSET_DISTANCE, changeChoice);
        } else if (offset instanceof IOffset.DirOffset) {
            final IOffset.DirOffset dirOffset = (IOffset.DirOffset) offset;
            final int choice = ((dirOffset.relative) ? OFFSET_RELATIVE : OFFSET_ABSOLUTE);
            final UnitDouble[] vals = {dirOffset.offset.xu(), dirOffset.offset.yu(), dirOffset.offset.zu()};
            editor.setValue(vals, choice, changeChoice);
        }

    }
}

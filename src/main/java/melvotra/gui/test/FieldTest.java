package melvotra.gui.test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.format.IntFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFormattedFld;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

public class FieldTest {

    public static void main(String[] args) {
        guiDialog dlg = new guiDialog(null, "guiFormattedFld test", guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        guiFormattedFld<Integer> iFld1 = newIntFld(false, true, null);
        iFld1.setCommitOnValidEdit(false);
        guiFormattedFld<Integer> iFld2 = newIntFld(false, false, null);
        iFld2.setCommitOnValidEdit(true);
        guiFormattedFld<Integer> iFld3 = newIntFld(true, true, null);
        guiFormattedFld<Integer> iFld4 = newIntFld(false, false, IntVR.between(3, 9, true, false));
        ValueField<UnitDouble> udFld1 = ValueFields.udFld(DoubleVR.above(0.0, false), SI.METER);
        UnitDoubleFormat udFormat = new UnitDoubleFormat(new ConstantUnitSrc(SI.METER), false);
        udFormat.alias(new UnitDouble(3.0, SI.METER),"blah","blah2");
        guiFormattedFld<UnitDouble> udFld2 = new guiFormattedFld<UnitDouble>(udFormat, null);
        iFld1.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!Objects.equals(evt.getOldValue(), evt.getNewValue())) {
                    System.out.println("iFld1 changed: " + iFld1.getValue());
                }
            }
        });
        iFld2.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!Objects.equals(evt.getOldValue(), evt.getNewValue())) {
                    System.out.println("iFld2 changed: " + iFld2.getValue() + " " + evt.getOldValue() + " "
                            + evt.getNewValue());
                }
            }
        });
        udFld1.setValue(new UnitDouble(-1.0,NonSI.FOOT));
        gb.addRow("[nullAllowed, yieldOnError, filter]", 0);
        gb.addRow("Int1 [f,t,null]:", iFld1);
        gb.addRow("Int2 [f,f,null]:", iFld2);
        gb.addRow("Int3 [t,t,null]:", iFld3);
        gb.addRow("Int4 [f,f,3 <= x < 9]:", iFld4);
        gb.addRow("UD1  [f,f,x > 0]:",udFld1);
        gb.addRow("UD2  [f,f,blah,blah2]:",udFld2);

        gb.finalizeRows();
        if (dlg.doModal() == guiDialog.OK) {
            System.out.println(iFld1.getValue());
            System.out.println(iFld2.getValue());
            System.out.println(iFld3.getValue());
            System.out.println(iFld4.getValue());
            System.out.println(udFld1.getValue());
            System.out.println(udFld2.getValue());
        }
    }

    private static guiFormattedFld<Integer> newIntFld(boolean nullAllowed, boolean yieldFocOnError,
            Predicate<Integer> filter) {
        guiFormattedFld<Integer> fld = new guiFormattedFld<Integer>(
                new guiFormattedFld.Formatter(new IntFormat(), filter, nullAllowed), null);
        fld.setYieldFocusOnError(yieldFocOnError);
        return fld;
    }

}

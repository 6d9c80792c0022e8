/*
 * Pairs a check box with a numeric field in a left-aligned row and treats the pair as one
 * modifiable input. Clicking the box runs updateCheck, which disables the field while the box is
 * checked. setChecked changes the box without firing that action, so updateCheck has to be called
 * after setting the box from code to bring the field in line.
 */
package melvotra.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class guiCheckBoxDoubleField extends guiPanel implements Modifiable,
        Validateable {
    private static final long serialVersionUID = -3082226451846251898L;
    private final guiCheckBox d_checkBox;
    private final guiDoubleField d_doubleField;

    public guiCheckBoxDoubleField(String checkBoxText, double dfInit) {
        d_checkBox = new guiCheckBox(checkBoxText);
        d_doubleField = new guiDoubleField(dfInit);
        setLayout(new FlowLayout(FlowLayout.LEFT, 12, 0));
        add(d_checkBox);
        add(d_doubleField);
        // Register this as a listener to keep disabled field up to date.
        d_checkBox.addActionListener(new CheckBoxListener());
    }

    @Override public boolean isModified() {
        // Modified if either part is, so a change to only the number still counts.
        return d_checkBox.isModified() || d_doubleField.isModified();
    }
    
    @Override public void setModified(boolean modified) {
        d_checkBox.setModified(modified);
        d_doubleField.setModified(modified);
    }

    private class CheckBoxListener implements ActionListener {
        @Override public void actionPerformed(ActionEvent evt) {
            updateCheck();
        }
    }

    /** Keeps the double field disabled while the box is checked. */
    public void updateCheck() {
        // Checked means disabled: a checked box gives setEnabled(false), and an unchecked box
        // gives setEnabled(true).
        d_doubleField.setEnabled(!d_checkBox.isSelected());
    }

    public boolean isChecked() {
        return d_checkBox.isSelected();
    }

    public void setChecked(boolean checked) {
        d_checkBox.setSelected(checked);
    }

    public double getValue() {
        // Reads the field's current number as a primitive double.
        return d_doubleField.getValue().doubleValue();
    }

    public void setValue(double value) {
        d_doubleField.setValue(value);
    }

    public guiCheckBox getCheckBox() {
        return d_checkBox;
    }
    
    public guiDoubleField getDoubleField() {
        return d_doubleField;
    }
    
}

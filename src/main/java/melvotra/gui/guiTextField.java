/*
 * A single-line input field that keeps a committed value apart from its displayed text and can
 * enforce a character-count range. setValue and setText replace text and value together, turning
 * null into "" and throwing IllegalArgumentException when an enabled range check fails.
 * validateData checks the typed text and either commits it, raising a sticky modified flag on
 * change, or shows a warning and requests focus back. isModified is true when that flag is set or
 * when the text differs from the committed value.
 */
package melvotra.gui;

import melvotra.Intl;

/**
 * User input text field component.  This accepts any string by default.
 *
 */
public class guiTextField extends guiField {
    private static final long serialVersionUID = -3051932075333109567L;
    
    private String d_value;
    private int d_minChars;
    private int d_maxChars;
    private boolean d_rangeCheck;
    private boolean d_modified;


    public guiTextField() {
        // Defaults are set before the first setValue, so range checking is off and the empty
        // initial value is always accepted.
        init();
        setValue("");
    }

    public guiTextField(String value) {
        init();
        // A null argument is shown and stored as "".
        setValue(value);
    }

    private void init() {
        d_value = "";
        d_minChars = 0;
        d_maxChars = Integer.MAX_VALUE;
        d_rangeCheck = false;
        d_modified = false;
        setHorizontalAlignment(javax.swing.JTextField.LEFT);
    }

    /**
     * \brief Set the object value.  This method throws IllegalArgument
     * exception if the range is checking and the value is out of range.
     */
    public void setValue(String value) {
        String tmpValue = value == null ? "" : value;
        if (d_rangeCheck && !rangeCheck(tmpValue)) {
            String msg = "Value out of range in guiTextField.setValue()";
            throw new IllegalArgumentException(msg);
        }
        // Calls the inherited setText directly, since this class's override would send it back
        // into setValue.
        super.setText(tmpValue);
        d_value = tmpValue;
    }
    
    @Override
    public void setText(String value) {
        setValue(value);
    }

    public String getValue() {
        return d_value;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        try {
            String newValue = getText();
            // error if required
            if (d_rangeCheck && !rangeCheck(newValue)) {
                // This exception only diverts a range failure to the warning path below.
                throw new Exception();
            }
            // update value if requested
            if (allowModify) {
                // Committing unchanged text leaves the sticky flag as it was.
                if (!d_value.equals(newValue)) {
                    d_modified = true;
                }
                d_value = newValue;
            }
            return true;
        } catch (Exception e) {
            // Without showWarn, failure only returns false: no dialog and no focus request.
            if (showWarn) {
                String msg = Intl.intl("The entry ") + "\"" + getText() + "\"" + Intl.intl("is invalid.");
                if (d_rangeCheck) {
                    msg += "\nPlease enter an expression containing " + d_minChars + " to " + d_maxChars + " characters.";
                }

                showMessageBox(msg);
                requestFocusHack();
            }
            return false;
        }
    }

    private boolean rangeCheck(String value) {
        // Inclusive bounds: with min 1 and max 3, "ab" passes, while "" and "abcd" fail.
        return (value.length() >= d_minChars) && (value.length() <= d_maxChars);
    }

    @Override
    public boolean isModified() {
        // Typed but uncommitted edits also count, because the text is compared with the committed
        // value.
        if (d_modified) {
            return true;
        }
        String newValue = getText();
        return !d_value.equals(newValue);
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    public void setMinChars(int min) {
        d_minChars = min;
    }

    public void setMaxChars(int max) {
        d_maxChars = max;
    }

    public void setRangeCheck(boolean check) {
        d_rangeCheck = check;
    }
}

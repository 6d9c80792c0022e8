package melvotra.gui;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;
import melvotra.util.Pair;
import melvotra.util.ValueRange;

/**
 * A parameterized value field
 */
public abstract class guiValueField<T> extends guiField {

    private static final long serialVersionUID = 1L;

    /**
     * Subclasses supply text conversion and the range used when none is given; the range is
     * checked by validateData, not by parse.
     */
    protected abstract String format(T value);
    
    public abstract T parse(String text) throws ParseException;

    protected abstract ValueRange<T> getUncheckedRange(T val);

    private T d_value;

    private ValueRange<T> d_range;

    private boolean d_modified;

    private DocumentListener d_modListener;

    /**
     * Insertion order matters: when several texts alias one value, setValue shows the first one
     * added.
     */
    private final Map<String, T> d_specialValMap = new LinkedHashMap<>(1);

    /**
     * One permit, taken with tryAcquire: a setValue nested inside another, for example from a
     * document listener, is dropped rather than blocking.
     */
    private final Semaphore d_writeLock = new Semaphore(1);

    /**
     * Leaves d_range null; a subclass must call init before setValue or validateData.
     */
    protected guiValueField() {
        super();
    }

    public guiValueField(T value, ValueRange<T> range) {
        super();
        init(value, range);
    }

    /**
     * Maps each of the given texts to the given value.
     *
     * @param val
     *            The value to alias
     * @param aliases
     *            The aliases for the given value
     */
    public void aliasValue(T val, String... aliases) {
        for (String alias : aliases)
            addSpecialValue(alias, val);
    }

    /**
     * \brief Special result parsing support, mostly for aliasing
     *
     * @param text
     *            The special text
     * @param val
     *            The value the text maps to
     * @return
     *         The old value of the special text, or null if not present
     */
    public T addSpecialValue(String text, T val) {
        return d_specialValMap.put(text, val);
    }

    /**
     * \brief Removes the given special value mapping.
     *
     * @return
     *         The old value mapped to the given text
     */
    public T removeSpecialValue(String text) {
        T oldVal = d_specialValMap.remove(text);
        return oldVal;
    }

    public T getSpecialValue(String text) {
        return d_specialValMap.get(text);
    }

    /**
     * \brief Sets the range and value, and starts tracking document changes
     */
    protected void init(T val, ValueRange<T> range) {
        d_modified = false;
        setHorizontalAlignment(JTextField.LEFT);
        d_range = range;
        // Without a range, accept any value
        if (d_range == null) {
            d_range = getUncheckedRange(val);
        }
        // The value is shown before the listener is attached, so the initial text does not mark
        // the field modified.
        setValue(val);
        d_modListener = new ModifyListener();
        getDocument().addDocumentListener(d_modListener);
    }

    public boolean getConvertDecimalToLocaleSeparator() {
        return true;
    }

    @Override
    public String getText() {
        // Trimmed, so " 5 " parses as "5", and blank text matches the "" alias and counts as
        // empty.
        return super.getText().trim();
    }

    /**
     * \brief Set the object value and show its text, using a special text
     * if one maps to the value.  Ignored while another write is in progress.
     */
    public void setValue(T value) {
        if (!d_writeLock.tryAcquire())
            return;
        try {
            String text = "";

            // Allow 1-to-many mapping for sets of strings to the same value.
            boolean specialFound = false;
            for (Map.Entry<String, T> entry : d_specialValMap.entrySet()) {
                // Objects.equals lets a null value find the "" alias added by
                // setEmptyAllowed(true).
                if (Objects.equals(entry.getValue(), value)) {
                    specialFound = true;
                    text = entry.getKey();
                    break;
                }
            }
            if (!specialFound) {
                // This is checked only when assertions are enabled.
                assert (value != null && d_range.checkValue(value)) : "Value cannot be null and must lie in range.";
                text = format(value);
            }
            try {
                // The document refuses changes made during its own notifications; the old value is
                // then kept.
                super.setText(text);
            } catch (IllegalStateException e) {
                // Don't update value if text isn't set
                return;
            }
            d_value = value;
            // Must follow super.setText, whose document events set d_modified through
            // ModifyListener.
            d_modified = false;
            setCaretPosition(0);
        } finally {
            d_writeLock.release();
        }
    }

    
    @Override
    public void setText(String text) {
        // Text that neither matches an alias nor parses is ignored; no range check happens here.
        Pair<T, Exception> valResult = getValue(text);
        if (valResult.v2 == null)
            setValue(valResult.v1);
    }


    /**
     * \brief Gets the value indicated by the string, from the special
     * values or by parsing, without a range check
     *
     * @return
     *         The value and null, or null and the parse error
     */
    protected Pair<T, Exception> getValue(String text) {
        // Uses containsKey rather than get because an alias may map to null.
        if (d_specialValMap.containsKey(text)) {
            T specialVal = d_specialValMap.get(text);
            return new Pair<>(specialVal, null);
        }
        try {
            T value = parse(text);
            return new Pair<>(value, null);
        } catch (Exception e) {
            return new Pair<>(null, e);
        }
    }

    /**
     * @return
     *         The current value
     */
    public T getValue() {
        return d_value;
    }

    public ValueRange<T> getValueRange() {
        return d_range;
    }

    public void setValueRange(ValueRange<T> range) {
        d_range = range;
        if (d_range == null) {
            d_range = getUncheckedRange(d_value);
        }

        // This also clears d_modified, since setValue resets it.
        setValue(d_range.clampValue(d_value));
    }

    protected ParseException getDefaultNumParseException() {
        String msg = String.format(Intl.intl("The entry \"%1$s\" is invalid. \n%2$s."),
                getText(), d_range.describeRange());
        return new ParseException(msg, 0);
    }

    @Override
    public boolean validateData(boolean warn, boolean modify) {
        Pair<T, Exception> newValueResult = getValue(getText());
        if (newValueResult.v2 != null) {
            if (warn) {
                showMessageBox(newValueResult.v2.getLocalizedMessage(), true);
                requestFocusHack();
            }
            return false;
        }

        T newValue = newValueResult.v1;

        // Values out of range are rejected
        if (newValue != null && !d_range.checkValue(newValue)) {
            if (warn) {
                String msg = String.format(Intl.intl("The entry \"%1$s\" is out of range. \n%2$s."),
                        getText(), d_range.describeRange());
                showMessageBox(msg, true);
                requestFocusHack();
            }

            return false;
        }

        // update value if requested
        if (modify) {
            if (isModified()) {
                // Set value to check string case for special
                // strings
                setValue(newValue);
                // setValue rewrites the text into its canonical form and clears d_modified, so the
                // flag is raised again here.
                setModified(true);
            }
        } else
            d_value = newValue;

        return true;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    public void setEmptyAllowed(boolean emptyAllowed) {
        if (emptyAllowed)
            addSpecialValue("", null);
        else
            removeSpecialValue("");
    }

    /**
     * @return
     *         True if empty text maps to a special value
     */
    public boolean getEmptyAllowed() {
        return d_specialValMap.containsKey("");
    }

    /**
     * @return
     *         True if String text is empty, regardless of whether this is a mapping
     */
    public boolean isEmpty() {
        return getText().equals("");
    }

    /**
     * Every edit sets the flag, including edits made by setValue, which clears it afterwards.
     */
    private class ModifyListener implements DocumentListener {
        @Override
        public void changedUpdate(DocumentEvent e) {
            d_modified = true;
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            d_modified = true;
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            d_modified = true;
        }
    }
}

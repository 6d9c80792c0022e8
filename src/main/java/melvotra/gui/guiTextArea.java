/*
 * A multi-line text area that keeps a committed value apart from the text on screen, can enforce a
 * character-count range, and offers a right-click edit menu. setValue and setText commit text at
 * once and throw when range checking rejects it. validateData compares the typed text with the
 * committed value, then either commits it and marks a change, or warns in a dialog and takes focus
 * back. Focus listeners select all text on focus gain unless a mouse press came first, and
 * validate on permanent focus loss when auto-validate is on. The popup menu is built once, and its
 * actions are re-enabled each time it opens.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import melvotra.Intl;

/**
 * Basic JTextArea component with right-click menu and Modifiable interface.
 *
 */
public class guiTextArea extends JTextArea implements Modifiable, Validateable {
    private static final long serialVersionUID = 7424863980906433441L;
    // action names
    private static final String CUT = "cut-to-clipboard";
    private static final String COPY = "copy-to-clipboard";
    private static final String PASTE = "paste-from-clipboard";
    private static final String DELETE_SELECTION = "delete-selection";
    private static final String SELECT_ALL = "select-all";
    
    /** Implements select all on focus when true */
    private boolean d_selectAll;
    /** Validates the entry when focus is lost, when true */
    private boolean d_validate = false;
    /** Map of right click menu option (String) to actions (Action) */
    private Map<Object, Action> d_rightClickMenuActions;
    /** The right click list of options */
    private JPopupMenu d_rightClickMenu;

    // Options for range validation
    private String d_value;
    /**
     * Inclusive bounds on text length, from 0 to Integer.MAX_VALUE by default, applied only while
     * d_rangeCheck is true.
     */
    private int d_minChars;
    private int d_maxChars;
    private boolean d_rangeCheck;
    /**
     * Sticky flag: set when validation commits a changed value, and cleared only through
     * setModified.
     */
    private boolean d_modified;


    public guiTextArea(int rows, int columns) {
        super(rows, columns);
        // Select-all starts armed; a mouse press disarms it so a click that places the caret is
        // not overridden.
        d_selectAll = true;
        initListeners();
        initVars();
    }


    private void initVars() {
        d_value = "";
        d_minChars = 0;
        d_maxChars = Integer.MAX_VALUE;
        d_rangeCheck = false;
        d_modified = false;
    }

    /**
     * \brief Set the object value.  This method throws IllegalArgument
     * exception if the range is checking and the value is out of range.
     */
    public void setValue(String value) {
        // Null becomes "", so d_value is never null, which the equals calls in isModified and
        // validateData rely on.
        String tmpValue = value == null ? "" : value;
        // With range checking on and bounds 2 to 5, setValue("abcdef") throws and leaves both text
        // and value untouched.
        if (d_rangeCheck && !rangeCheck(tmpValue)) {
            String msg = "Value out of range in guiTextField.setValue()";
            throw new IllegalArgumentException(msg);
        }
        // Calls the inherited setText directly, because the override below would loop back into
        // setValue.
        super.setText(tmpValue);
        // Setting a value in code leaves d_modified alone; since text and value now match,
        // isModified reports false unless the sticky flag was already set.
        d_value = tmpValue;
    }
    
    @Override
    public void setText(String value) {
        // Routes every text replacement through setValue, so it gets the same null handling and
        // range check.
        setValue(value);
    }

    public String getValue() {
        return d_value;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        try {
            // The Exception thrown below only routes a failed range check to the warning path; any
            // other exception in this block would reach the same path.
            String newValue = getText();
            // error if required
            if (d_rangeCheck && !rangeCheck(newValue))
                throw new Exception();
            // update value if requested
            if (allowModify) {
                // Only a real change raises the sticky flag; committing identical text keeps the
                // flag as it was.
                if (!d_value.equals(newValue)) {
                    d_modified = true;
                }
                d_value = newValue;
            }
            return true;
        } catch (Exception e) {
            // With showWarn false a bad entry is rejected silently, with no dialog and no change
            // of focus.
            if (showWarn) {
                String msg = Intl.intl("The entry ") + "\"" + getText() + "\"" + Intl.intl("is invalid.");
                if (d_rangeCheck)
                    msg += "\nPlease enter an expression containing " + d_minChars + " to " + d_maxChars + " characters.";

                showMessageBox(msg);
                // Focus is requested after queued events run, so the user is returned to the
                // rejected entry.
                requestFocusHack();
            }
            return false;
        }
    }

    private boolean rangeCheck(String value) {
        // Both bounds are inclusive: with bounds 2 to 5, "abc" (length 3) passes, while "" and
        // "abcdef" fail.
        return (value.length() >= d_minChars) && (value.length() <= d_maxChars);
    }

    @Override
    public boolean isModified() {
        // True if the sticky flag is set, or if the displayed text differs from the committed
        // value, as when the value is "abc" and the user has typed "abcd" without validating.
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

    private void initListeners() {
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Deferred so it runs after events already queued, letting a mouse press handled
                // in the meantime cancel the selection.
                SwingUtilities.invokeLater(() -> {
                    if (d_selectAll) {
                        selectAll();
                    }
                });
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus losses are ignored; only a permanent loss re-arms select-all
                // and, with auto-validate on, validates with a warning and commits.
                if (!e.isTemporary()) {
                    d_selectAll = true;
                    if (d_validate) {
                        validateData(true, true);
                    }
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                d_selectAll = false;
                // The popup trigger is checked on both press and release because platforms differ
                // on which of these events marks it.
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                Component c = e.getComponent();
                // A disabled component never shows the menu.
                if (c.isEnabled() && e.isPopupTrigger()) {
                    JPopupMenu menu = getRightClickMenu();
                    menu.setLocation(e.getPoint());
                    menu.show(c, e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Built lazily on the first right click; the map lets later calls look up each action by name
     * to toggle whether it is enabled.
     */
    private JPopupMenu getRightClickMenu() {
        if (d_rightClickMenu == null) {
            d_rightClickMenu = new JPopupMenu();
            d_rightClickMenuActions = new HashMap<>();

            // The editor-kit actions act on the text component that has or last had focus, rather
            // than being bound to this area.
            Action cut = new DefaultEditorKit.CutAction();
            cut.putValue(Action.NAME, Intl.intl("Cut"));
            Action copy = new DefaultEditorKit.CopyAction();
            copy.putValue(Action.NAME, Intl.intl("Copy"));
            Action paste = new DefaultEditorKit.PasteAction();
            paste.putValue(Action.NAME, Intl.intl("Paste"));

            Action delete = new AbstractAction(Intl.intl("Delete")) {
                private static final long serialVersionUID = -4566325145788641247L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Replacing the selection with "" deletes it without touching the clipboard.
                    replaceSelection("");
                }
            };

            Action selectAll = new AbstractAction(Intl.intl("Select All")) {
                private static final long serialVersionUID = -968277647213482481L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    selectAll();
                }
            };

            d_rightClickMenuActions.put(CUT, cut);
            d_rightClickMenuActions.put(COPY, copy);
            d_rightClickMenuActions.put(PASTE, paste);
            d_rightClickMenuActions.put(DELETE_SELECTION, delete);
            d_rightClickMenuActions.put(SELECT_ALL, selectAll);
            
            d_rightClickMenu.add(cut);
            d_rightClickMenu.add(copy);
            d_rightClickMenu.add(paste);
            d_rightClickMenu.add(delete);
            d_rightClickMenu.addSeparator();
            d_rightClickMenu.add(selectAll);
        }
        String selText = getSelectedText();
        // getSelectedText gives null when nothing is selected; cut and delete need both a
        // selection and an editable, enabled area.
        boolean canEdit = isEnabled() && isEditable();

        d_rightClickMenuActions.get(CUT).setEnabled(selText != null && canEdit);
        d_rightClickMenuActions.get(COPY).setEnabled(selText != null);
        d_rightClickMenuActions.get(PASTE).setEnabled(canEdit);
        d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(selText != null && canEdit);
        // Select All is enabled only when there is text that is not already fully selected: with
        // "abc" all selected it is disabled, and with nothing selected it is enabled.
        d_rightClickMenuActions.get(SELECT_ALL).setEnabled(getText().length() > 0 && (selText == null || selText.length() < getText().length()));

        return d_rightClickMenu;
    }

    public void setAutoValidate(boolean flag) {
        d_validate = flag;
    }

    protected void showMessageBox(String msg) {
        showMessageBox(msg, false);
    }
    
    /**
     * When asked, focus listeners are removed while the modal dialog is up, so focus moving to the
     * dialog cannot trigger validation and a second dialog; they are re-added after it closes.
     */
    protected void showMessageBox(String msg, boolean removeFocusListeners) {
        FocusListener[] listeners = null;
        if (removeFocusListeners) {
            listeners = getFocusListeners();
            for (FocusListener listener : listeners) {
                removeFocusListener(listener);
            }
        }
        // The nearest enclosing window parents the dialog; if there is none, the parent is null
        // and JOptionPane uses its default frame.
        Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
        JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
        if (removeFocusListeners) {
            for (FocusListener listener : listeners) {
                addFocusListener(listener);
            }
        }
    }

    /**
     * Requests focus after the currently queued events have been processed,
     * so that earlier focus changes don't take it away again.
     */
    protected void requestFocusHack() {
        SwingUtilities.invokeLater(() -> requestFocus());
    }
}

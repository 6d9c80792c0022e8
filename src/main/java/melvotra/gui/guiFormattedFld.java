package melvotra.gui;

import static melvotra.Intl.intl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

import melvotra.util.Filters;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

/**
 * Extends on JFormattedTextField with additional functionality.
 *
 * @param <T> value type
 */
public class guiFormattedFld<T> extends JFormattedTextField implements Modifiable, Validateable {
  private static final long serialVersionUID = 5101260294381441396L;

  private enum ValueAction {
    /**
     * Each id is a distinct bit, so ids combine as masks: VAL_COMMIT | VAL_CHANGE is 1 | 4 = 5.
     * Each name is the property name fired for that action; "value" is the field's own value
     * property, so CHANGE listeners hear every setValue.
     */
    COMMIT("commit", 1 << 0), CANCEL("cancel", 1 << 1), CHANGE("value", 1 << 2);
    public final String name;
    public final int id;

    ValueAction(String name, int id) {
      this.name = name;
      this.id = id;
    }
  }

  public enum Property {
    LAST_ERROR
  }

  public static final int VAL_COMMIT = ValueAction.COMMIT.id;
  public static final int VAL_CANCEL = ValueAction.CANCEL.id;
  public static final int VAL_CHANGE = ValueAction.CHANGE.id;

  private static final String CUT = "cut-to-clipboard";
  private static final String COPY = "copy-to-clipboard";
  private static final String PASTE = "paste-from-clipboard";
  private static final String DELETE_SELECTION = "delete-selection";
  private static final String SELECT_ALL = "select-all";

  /**
   * A one-shot flag. A mouse press clears it so a click places the caret, and a permanent focus
   * loss sets it again.
   */
  private boolean d_selectAll;
  /**
   * Set by the value listener only when the value really changes. Cleared only through
   * setModified.
   */
  private boolean d_modified;
  /**
   * True (default) if should select all on focus.
   */
  private boolean d_selectAllOnFocusEnabled;
  /**
   * True to always request focus if validation fails.
   */
  private boolean d_requestFocusOnFailedValidate;
  /**
   * Listener highlighting the field if value doesn't validate (null if disabled).
   */
  private PropertyChangeListener d_highlightOnErrorListener;
  /**
   * True if perform full validation on validate call (default false).
   */
  private boolean d_accurateValidate = false;

  private Map<Object, Action> d_rightClickMenuActions;
  private JPopupMenu d_rightClickMenu;

  /**
   * Construct a new formatted text field using the given Format
   * (DefaultFormatterFactory).
   *
   * @param format      Format used to parse/generate text.
   * @param initValue   Initial value for field.
   */
  public guiFormattedFld(Format format, T initValue) {
    this(new Formatter<>(format), initValue);
  }

  /**
   * Construct a new formatted text field using the given formatter
   * (DefaultFormatterFactory).
   *
   * @param formatter Formatter used to parse/generate text.
   * @param initValue Initial value for field.
   */
  public guiFormattedFld(Formatter<T> formatter, T initValue) {
    this(new DefaultFormatterFactory(formatter), initValue);
  }

  /**
   * Construct a new formatted text field using the given formatter factory or
   * guiFormattedFld.FormatterFactory (wraps anything as a
   * guiFormattedFld.FormatterFactory).
   *
   * @param formatterFactory formatter factory used to parse/generate text.
   * @param initValue        Initial value for field.
   */
  public guiFormattedFld(JFormattedTextField.AbstractFormatterFactory formatterFactory, T initValue) {
    // Wrapping here means every factory the field holds is a FormatterFactory, so the cast in
    // getFormatterFactory holds from construction on.
    super(formatterFactory instanceof FormatterFactory ? (FormatterFactory) formatterFactory
        : new FormatterFactory(formatterFactory, false));

    init(initValue);
  }

  private void init(T initValue) {
    // select all on focus by default
    d_selectAll = true;
    d_selectAllOnFocusEnabled = true;
    d_highlightOnErrorListener = null;
    d_requestFocusOnFailedValidate = true;

    Dimension d = this.getPreferredSize();
    // Only the width is forced, to 90; the look-and-feel height is kept.
    this.setPreferredSize(new Dimension(90, d.height));

    this.setHorizontalAlignment(SwingConstants.LEFT);

    // install a more reasonable verifier since we verify fully in validate calls
    setInputVerifier(new Verifier<>(true));

    this.addMouseListener(new MouseAdapter() {
      @Override
      /**
       * Overridden so that the focus gained by a mouse press does not select all text.
       */
      public void mousePressed(MouseEvent e) {
        d_selectAll = false;
        maybeShowPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e) {
        Component c = e.getComponent();
        if (c.isEnabled() && e.isPopupTrigger()) {
          JPopupMenu menu = getRightClickMenu();
          menu.setLocation(e.getPoint());
          menu.show(c, e.getX(), e.getY());
        }
      }
    });

    // Objects.equals treats null to null as unchanged, so re-setting the same value, even null,
    // does not mark the field modified.
    addValueListener(VAL_CHANGE, evt -> {
      if (!Objects.equals(evt.getOldValue(), evt.getNewValue())) {
        d_modified = true;
      }
    });

    // initialize some reasonable defaults
    setHighlightOnError(true);
    // On focus loss, parseable text is committed. Text that cannot be parsed stays as typed.
    setFocusLostBehavior(JFormattedTextField.COMMIT);

    // tracking modification state
    setValue(initValue);

    setModified(false);
  }

  @Override
  public void commitEdit() throws ParseException {
    try {
      super.commitEdit();
    } catch (ParseException e) {
      throw e;
    }

    // commit succeeded so fire commit
    firePropertyChange(ValueAction.COMMIT.name, false, true);
  }

  /**
   * Returns the format used by the Formatter in this text field.
   *
   * @return Format
   */
  public Format getFormat() {
    if (getFormatter() instanceof Formatter) {
      return ((Formatter<?>) getFormatter()).getFormat();
    }
    return null;
  }

  /**
   * Returns the filter to apply to the value.
   *
   * @return filter
   */
  public Predicate<T> getFilter() {
    // Without a Formatter, no filter applies, so every value is accepted.
    return getFormatter() instanceof Formatter ? ((Formatter<T>) getFormatter()).getFilter() : Filters.acceptAll();
  }

  /**
   * Sets the filter to apply to the value.
   *
   * @param filter
   */
  public void setFilter(Predicate<T> filter) {
    if (getFormatter() instanceof Formatter) {
      ((Formatter<T>) getFormatter()).setFilter(filter);
    }
  }

  /**
   * Returns whether a null value is considered valid.
   *
   * @return boolean True is value can be empty.
   */
  public boolean getNullAllowed() {
    // Without a Formatter there is no null check, so null counts as allowed.
    return !(getFormatter() instanceof Formatter) || ((Formatter<T>) getFormatter()).d_nullAllowed;
  }

  /**
   * Sets whether a null value is considered acceptable (default false).
   *
   * @param allowed Allow empty values.
   */
  public void setNullAllowed(boolean allowed) {
    if (getFormatter() instanceof Formatter) {
      ((Formatter<T>) getFormatter()).setNullAllowed(allowed);
    }
  }

  /**
   * Sets whether the field is highlighted if editValid is false.
   *
   * @param highlight
   */
  public void setHighlightOnError(boolean highlight) {
    // This is idempotent: the listener is added at most once and removed only if present.
    if (highlight && d_highlightOnErrorListener == null) {
      d_highlightOnErrorListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          updateValidState();
        }
      };
      super.addPropertyChangeListener("editValid", d_highlightOnErrorListener);
    } else if (!highlight && d_highlightOnErrorListener != null) {
      this.removePropertyChangeListener("editValid", d_highlightOnErrorListener);
      d_highlightOnErrorListener = null;
    }

    // This runs on every call, so the border matches the new setting at once.
    updateValidState();
  }

  /**
   * Returns whether the text field is highlighted if the edit is invalid.
   */
  public boolean getHightlightOnError() {
    return d_highlightOnErrorListener != null;
  }

  @Override
  /**
   * Overridden to return to autoselect behavior.
   */
  protected void processFocusEvent(FocusEvent e) {
    // super runs first, so listeners and the focus-lost commit finish before the selection
    // changes.
    super.processFocusEvent(e);

    // if the focus change is temporary, ignore it
    if (e.isTemporary()) {
      return;
    }

    if (e.getID() == FocusEvent.FOCUS_LOST) {
      // reset to auto selection once focus is lost
      d_selectAll = true;
    } else if (d_selectAllOnFocusEnabled && d_selectAll) {
      // if focus is received and needs to select all then do it
      selectAll();
    }
  }

  /**
   * Make the border red if it is in a 'bad' value.
   */
  protected void updateValidState() {
    // The current border is wrapped only once. On a valid edit the wrapper is removed and its
    // inner border restored.
    if (getHightlightOnError() && !isEditValid()) {
      final Border border = getBorder();
      if (!(border instanceof InvalidBorder)) {
        setBorder(new InvalidBorder(border));
      }
    } else {
      final Border border = getBorder();

      if (border instanceof InvalidBorder) {
        final InvalidBorder iborder = (InvalidBorder) border;
        final Border existing = iborder.getInsideBorder();
        setBorder(existing);
      }
    }
  }

  /**
   * Border used to highlight a field that is in an invalid state.
   */
  protected static class InvalidBorder extends CompoundBorder {
    private static final long serialVersionUID = -1819982702681140047L;

    /**
     * Constructs the border by combining a custom border with a line border.
     *
     * @param innerBorder Border to show when valid.
     */
    public InvalidBorder(Border innerBorder) {
      // The red line sits outside the original border.
      super(BorderFactory.createLineBorder(Color.RED), innerBorder);
    }

    @Override
    /**
     * Overridden to return the inner border's insets rather than the combined insets of the CompoundBorder, so the
     * field does not change size when this border is added or removed.
     */
    public Insets getBorderInsets(Component c) {
      return getInsideBorder().getBorderInsets(c);
    }
  }

  /**
   * Sets whether gaining focus selects all text.
   *
   * @param enabled
   */
  public void setSelectAllOnFocus(boolean enabled) {
    d_selectAllOnFocusEnabled = enabled;
  }

  /**
   * Returns true if gaining focus selects all text.
   *
   * @return boolean
   */
  public boolean getSelectAllOnFocus() {
    return d_selectAllOnFocusEnabled;
  }

  /**
   * True (default) to request focus if validation fails.
   *
   * @param requestFocus
   */
  public void setRequestFocusOnFailedValidate(boolean requestFocus) {
    d_requestFocusOnFailedValidate = requestFocus;
  }

  /**
   * Returns true if a failed validate causes a request for focus (when done by an
   * action causing a commit).
   *
   * @return boolean
   */
  public boolean isRequestFocusOnFailedValidate() {
    return d_requestFocusOnFailedValidate;
  }

  /**
   * Set to true to perform full validation on validate calls, else uses the much quicker simple validation (default).
   *
   * @see #validateData(boolean, boolean)
   * @param accurate
   */
  public void setAccurateValidate(boolean accurate) {
    this.d_accurateValidate = accurate;
  }

  /**
   * Returns true if validate performs full validation, else false if the simple validation is used.
   *
   * @see #validateData(boolean, boolean)
   * @return boolean
   */
  public boolean getSimpleValidate() {
    return d_accurateValidate;
  }

  /**
   * Sets whether the focus can move on an error.
   *
   * @param enabled
   */
  public void setYieldFocusOnError(boolean enabled) {
    // init installs a Verifier and the setter refuses other types, so this cast holds.
    getInputVerifier().setYieldFocusOnErrorEnabled(enabled);
  }

  /**
   * Returns whether a focus can move on an error.
   *
   * @return boolean
   */
  public boolean getYieldFocusOnError() {
    return getInputVerifier().isYieldFocusOnErrorEnabled();
  }

  /**
   * Sets a default command for the input field which is executed when enter is pushed.
   *
   * @param command default action to execute.
   */
  public void setDefaultCommand(Consumer<? super ActionEvent> command) {
    // setup command for enter key
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "defaultCommand");
    getActionMap().put("defaultCommand", new AbstractAction() {
      private static final long serialVersionUID = 4680545841224438126L;

      @Override
      public void actionPerformed(ActionEvent e) {
        command.accept(e);
      }
    });
  }

  /**
   * Sets whether to trigger commit if a valid edit occurs on keyboard input.
   *
   * @param enabled
   */
  public void setCommitOnValidEdit(boolean enabled) {
    FormatterFactory current = getFormatterFactory();
    if (current != null) {
      current.setCommitOnValidEdit(this, enabled);
    }
  }

  /**
   * Returns whether to trigger commit if a valid edit occurs on keyboard input.
   */
  public boolean getCommitOnValidEdit() {
    return getFormatterFactory().d_commitOnValidEdit;
  }

  /**
   * Adds given listener for value changes (see VAL_CHANGE). Just redirects
   * request to addValueListener.
   *
   * @param listener
   */
  public void addValueChangeListener(PropertyChangeListener listener) {
    addValueListener(VAL_CHANGE, listener);
  }

  /**
   * Removes given listener from value changes (see VAL_CHANGE). Just redirects
   * request to removeValueListener.
   *
   * @param listener
   */
  public void removeValueChangeListener(PropertyChangeListener listener) {
    removeValueListener(VAL_CHANGE, listener);
  }

  /**
   * Returns all listeners for value changes (see VAL_CHANGE). Just redirects
   * request to getValueListeners.
   */
  public PropertyChangeListener[] getValueChangeListeners() {
    return theUtil.toArray(getValueListeners(VAL_CHANGE), PropertyChangeListener.class);
  }

  /**
   * Adds given listener for value commits (see VAL_COMMIT). Just redirects
   * request to addValueListener.
   *
   * @param listener
   */
  public void addValueCommitListener(PropertyChangeListener listener) {
    addValueListener(VAL_COMMIT, listener);
  }

  /**
   * Removes given listener from value commits (see VAL_COMMIT). Just redirects
   * request to removeValueListener.
   *
   * @param listener
   */
  public void removeValueCommitListener(PropertyChangeListener listener) {
    removeValueListener(VAL_COMMIT, listener);
  }

  /**
   * Returns all listeners for value commits (see VAL_COMMIT). Just redirects
   * request to getValueListeners.
   */
  public PropertyChangeListener[] getValueCommitListeners() {
    return theUtil.toArray(getValueListeners(VAL_COMMIT), PropertyChangeListener.class);
  }

  /**
   * An unknown name returns -1. Used as a mask, -1 has every bit set, so it selects all actions.
   * The name must be non-null.
   */
  public static int getValueChangeId(String name) {
    for (ValueAction type : ValueAction.values()) {
      if (name.equals(type.name)) {
        return type.id;
      }
    }
    return -1;
  }

  /**
   * Example: VAL_COMMIT | VAL_CANCEL = 3 registers the listener under both "commit" and "cancel".
   */
  public void addValueListener(int types, PropertyChangeListener listener) {
    for (ValueAction type : ValueAction.values()) {
      if ((types & type.id) == type.id) {
        super.addPropertyChangeListener(type.name, listener);
      }
    }
  }

  public void removeValueListener(int types, PropertyChangeListener listener) {
    for (ValueAction type : ValueAction.values()) {
      if ((types & type.id) == type.id) {
        super.removePropertyChangeListener(type.name, listener);
      }
    }
  }

  /**
   * A listener registered for several selected actions appears once per action.
   */
  public Collection<PropertyChangeListener> getValueListeners(int types) {
    List<PropertyChangeListener> listeners = new ArrayList<>();
    for (ValueAction type : ValueAction.values()) {
      if ((types & type.id) == type.id) {
        listeners.addAll(Arrays.asList(super.getPropertyChangeListeners(type.name)));
      }
    }
    return listeners;
  }

  /**
   * The menu and its actions are built once. Their enabled state is refreshed on every show.
   */
  private JPopupMenu getRightClickMenu() {
    if (d_rightClickMenu == null) {
      d_rightClickMenu = new JPopupMenu();
      d_rightClickMenuActions = new HashMap<>();

      Action cut = new DefaultEditorKit.CutAction();
      cut.putValue(Action.NAME, intl("Cut"));
      cut.putValue(Action.SMALL_ICON, guiUtil.loadTeciIcon("Cut16.gif"));

      Action copy = new DefaultEditorKit.CopyAction();
      copy.putValue(Action.NAME, intl("Copy"));
      copy.putValue(Action.SMALL_ICON, guiUtil.loadTeciIcon("Copy16.gif"));

      Action paste = new DefaultEditorKit.PasteAction();
      paste.putValue(Action.NAME, intl("Paste"));
      paste.putValue(Action.SMALL_ICON, guiUtil.loadTeciIcon("Paste16.gif"));

      Action delete = new AbstractAction(intl("Delete")) {
        private static final long serialVersionUID = -2365232490186313447L;

        @Override
        public void actionPerformed(ActionEvent e) {
          replaceSelection("");
        }
      };
      delete.putValue(Action.SMALL_ICON, guiUtil.loadTeciIcon("Delete16.gif"));

      Action selectAll = new AbstractAction(intl("Select All")) {
        private static final long serialVersionUID = -8414207112790828637L;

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

    // update state of menu
    String selText = getSelectedText();
    boolean canEdit = isEnabled() && isEditable();
    d_rightClickMenuActions.get(CUT).setEnabled(selText != null && canEdit);
    d_rightClickMenuActions.get(COPY).setEnabled(selText != null);
    d_rightClickMenuActions.get(PASTE).setEnabled(canEdit);
    d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(selText != null && canEdit);
    // Example: text "12.5" with "12" selected gives 2 < 4, so Select All is enabled. With all four
    // characters selected, it is disabled.
    d_rightClickMenuActions.get(SELECT_ALL)
        .setEnabled(!getText().isEmpty() && (selText == null || selText.length() < getText().length()));

    return d_rightClickMenu;
  }

  /**
   * Returns the typed value of this field (objects after having been parsed
   * with its Format).
   */
  @SuppressWarnings("unchecked")
  @Override
  public T getValue() {
    // The cast is unchecked. A value of another type set through setValue(Object) fails only where
    // the caller uses it as T.
    return (T) super.getValue();
  }

  /**
   * Sets the typed value of this field (objects after having been parsed with
   * its Format).
   */
  public void setTypedValue(T value) {
    super.setValue(value);
  }

  /**
   *
   * @return  true if no parseable data is present (just whitespace is ignored), else false if there is useful data.
   */
  public boolean isEmpty() {
    // Example: "   " counts as empty.
    return getText().trim().equals("");
  }

  @Override
  public boolean isModified() {
    return d_modified;
  }

  @Override
  public void setModified(boolean modified) {
    d_modified = modified;
  }

  // key strokes that commit or cancel an edit
  private static final KeyStroke s_commitKS = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
  private static final KeyStroke s_cancelKS = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    // Super runs first so bound actions, the default command included, run before this. The extras
    // happen only when the key was consumed.
    boolean processed = super.processKeyBinding(ks, e, condition, pressed);

    // The reselect after Enter means the next keystroke replaces the whole committed text.
    if (processed && ks.equals(s_commitKS) && isEditValid()) {
      // commit new value to ensure that keys that don't actually modify data still trigger commit
      setValue(getValue());

      // if successfully parses and committed then reselect all text
      selectAll();
    } else if (processed && ks.equals(s_cancelKS)) {
      // on escape reselect all text and notify cancel listeners
      selectAll();

      // The fixed false-to-true pair makes sure the event is always delivered. Property change
      // support drops events whose old and new values are equal and non-null.
      firePropertyChange(ValueAction.CANCEL.name, false, true);
    }

    return processed;
  }

  @Override
  protected void processKeyEvent(KeyEvent e) {
    super.processKeyEvent(e);
  }

  /**
   * Validates data (check acceptance by formatter).
   *
   * @param showWarn     if true shows warning on validation failure
   * @param allowModify  to allow modification behaviour on successful
   *                        validation
   *
   * @return boolean to indicate success of validation
   */
  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    // The accurate path only reads state: the edit-valid flag, then null and filter rules on the
    // committed value. It never commits. The simple path re-parses the current text and commits it
    // only when allowModify is true.
    try {
      if (d_accurateValidate) {
        if (!isEditValid()) {
          // The message stored by Formatter.stringToValue is used when there is one. A formatter
          // of another type never stores it, so the generic message is the fallback.
          String lastErr = (String) getClientProperty(Property.LAST_ERROR.name());
          if (lastErr != null) {
            throw new ParseException(lastErr, 0);
          } else {
            throw new ParseException(intl("Enter a valid value."), 0);
          }
        } else if (getFormatter() instanceof Formatter) {
          ((Formatter) getFormatter()).validateValue(getValue());
        }
      } else {
        // use simple validation method
        Verifier<T> verifier = getInputVerifier();
        verifier.check(this);

        // commit the parsed text when modification is allowed
        if (allowModify) {
          this.commitEdit();
        }
      }
    } catch (ParseException e) {
      if (showWarn) {
        // remove focus listeners while the dialog is shown
        showMessageBox(e.getLocalizedMessage(), true);
      }

      // on failure request focus
      if (allowModify && isRequestFocusOnFailedValidate()) {
        // invokeLater defers the request until current event handling, such as the closing dialog,
        // has finished.
        requestFocusHack();
      }

      return false;
    }

    return true;
  }

  protected void showMessageBox(String msg) {
    showMessageBox(msg, false);
  }

  /**
   * While the warning dialog has focus, PERSIST keeps the text from being committed or reverted,
   * and the removed listeners miss the focus loss. Both are restored in their original order once
   * the modal dialog returns.
   */
  protected void showMessageBox(String msg, boolean removeFocusListeners) {
    // remove focus listeners so dialog is modal
    int focusLostBehavior = getFocusLostBehavior();
    FocusListener[] listeners = null;
    if (removeFocusListeners) {
      setFocusLostBehavior(JFormattedTextField.PERSIST);

      listeners = getFocusListeners();
      for (FocusListener listener : listeners) {
        removeFocusListener(listener);
      }
    }

    // prompt and re-establish listeners
    Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);

    JOptionPane.showMessageDialog(parent, msg, intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);

    if (removeFocusListeners) {
      for (FocusListener listener : listeners) {
        addFocusListener(listener);
      }
      setFocusLostBehavior(focusLostBehavior);
    }
  }

  /**
   * Requests focus for this field later on the event dispatch thread.
   */
  protected void requestFocusHack() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        requestFocus();
      }
    });
  }

  @Override
  /**
   * Overridden to accept only Verifier instances; any other verifier is ignored.
   */
  @Deprecated
  public final void setInputVerifier(InputVerifier inputVerifier) {
    // Any other verifier, null included, is silently ignored. This keeps the Verifier cast in
    // getInputVerifier valid, and the installed verifier can never be cleared.
    if (!(inputVerifier instanceof Verifier)) {
      return;
    }

    setInputVerifier((Verifier) inputVerifier);
  }

  public void setInputVerifier(Verifier<T> inputVerifier) {
    super.setInputVerifier(inputVerifier);
  }

  @Override
  public Verifier<T> getInputVerifier() {
    return (Verifier<T>) super.getInputVerifier();
  }

  @Override
  public AbstractFormatter getFormatter() {
    return super.getFormatter();
  }

  /**
   * The result is wrapped twice: in a DefaultFormatterFactory here, then in a FormatterFactory by
   * setFormatterFactory.
   */
  public void setFormatter(Formatter formatter) {
    // the factory is wrapped by setFormatterFactory so previous factory settings are kept
    setFormatterFactory(new DefaultFormatterFactory(formatter));
  }

  @Override
  public void setFormatterFactory(JFormattedTextField.AbstractFormatterFactory tf) {
    // if custom formatter factory was given then override with this one
    if (!(tf instanceof FormatterFactory)) {
      // A plain factory is wrapped in a clone of the current FormatterFactory, so the
      // commit-on-valid-edit setting carries over. A FormatterFactory passed directly keeps its
      // own setting.
      FormatterFactory curr = getFormatterFactory();
      // inherit all previous properties (commit etc)
      tf = curr != null ? curr.newFactory(tf) : new FormatterFactory(tf, false);
    }

    super.setFormatterFactory(tf);
  }

  @Override
  public FormatterFactory getFormatterFactory() {
    return (FormatterFactory) super.getFormatterFactory();
  }

  /**
   * Used to allow formatters to persist across installs of textfields and custom
   * AbstractFormatterFactory to be inheritable.
   */
  public static class FormatterFactory extends JFormattedTextField.AbstractFormatterFactory implements Cloneable {
    private boolean d_commitOnValidEdit;
    private JFormattedTextField.AbstractFormatterFactory d_baseFactory;

    public FormatterFactory(JFormattedTextField.AbstractFormatterFactory baseFactory, boolean commitOnValidEdit) {
      this.d_baseFactory = baseFactory;
      this.d_commitOnValidEdit = commitOnValidEdit;
    }

    @Override
    public AbstractFormatter getFormatter(JFormattedTextField tf) {
      // Every fetch pushes this factory's commit-on-valid-edit setting onto the returned
      // formatter. A formatter shared by several fields ends up with the setting of whichever
      // factory fetched it last.
      JFormattedTextField.AbstractFormatter formatter = d_baseFactory.getFormatter(tf);
      updateFormatter(formatter);
      return formatter;
    }

    @Override
    public FormatterFactory clone() {
      try {
        // This is a shallow copy. The base factory is shared until newFactory replaces it.
        FormatterFactory factory = (FormatterFactory) super.clone();
        return factory;
      } catch (CloneNotSupportedException e) {
        assert (false); // not possible
        return null;
      }
    }

    public FormatterFactory newFactory(AbstractFormatterFactory baseFactory) {
      FormatterFactory clone = clone();
      clone.d_baseFactory = baseFactory;
      return clone;
    }

    public void setCommitOnValidEdit(JFormattedTextField field, boolean enabled) {
      this.d_commitOnValidEdit = enabled;

      // also apply the setting to the formatter currently installed on the field
      updateFormatter(field.getFormatter());
    }

    public void updateFormatter(AbstractFormatter formatter) {
      // Only DefaultFormatter subclasses accept the setting; other formatters ignore it. Formatter
      // qualifies through InternationalFormatter.
      if (formatter instanceof DefaultFormatter) {
        ((DefaultFormatter) formatter).setCommitsOnValidEdit(d_commitOnValidEdit);
      }
    }
  }

  /**
   * Formatter wrapping a Format which reinstalls itself when an observable format changes and supports filtering of
   * values.
   *
   * a) adds filters to allow restricting allowed values
   * b) null allowed values
   * c) cloning, so a formatter can be derived for another format
   */
  public static class Formatter<T> extends InternationalFormatter implements IObserver {
    private static final long serialVersionUID = -4879020537506543801L;

    /**
     * Cursor placement to apply when the formatter is installed.
     */
    public static enum CursorPosition {
      DEFAULT(new TriConsumer<JFormattedTextField, Integer, Integer>() {
        @Override
        public void accept(JFormattedTextField ftf, Integer oldLength, Integer oldPosition) {
          // if new text is same length as old then focus should be same
          if (oldLength.intValue() == ftf.getDocument().getLength()) {
            ftf.setCaretPosition(oldPosition);
          }
        }
      }),
      PREVIOUS(new TriConsumer<JFormattedTextField, Integer, Integer>() {
        @Override
        public void accept(JFormattedTextField ftf, Integer oldLength, Integer oldPosition) {
          // keep the previous position if it is still inside the text
          if (oldPosition.intValue() <= ftf.getDocument().getLength()) {
            ftf.setCaretPosition(oldPosition);
          }
        }
      }),
      BEGIN(new TriConsumer<JFormattedTextField, Integer, Integer>() {
        @Override
        public void accept(JFormattedTextField ftf, Integer oldLength, Integer oldPosition) {
          ftf.setCaretPosition(0);
        }
      }),
      END(new TriConsumer<JFormattedTextField, Integer, Integer>() {
        @Override
        public void accept(JFormattedTextField ftf, Integer oldLength, Integer oldPosition) {
          ftf.setCaretPosition(ftf.getDocument().getLength());
        }
      });
      public final TriConsumer<JFormattedTextField, Integer, Integer> func;

      CursorPosition(TriConsumer<JFormattedTextField, Integer, Integer> func) {
        this.func = func;
      }
    }

    private Predicate<T> d_filter;
    private boolean d_nullAllowed;
    /**
     * DEFAULT restores the caret only when the text length is unchanged.
     */
    private TriConsumer<JFormattedTextField, Integer, Integer> d_cursorInstallPos = CursorPosition.DEFAULT.func;

    public Formatter(Format format) {
      this(format, null, false);
    }

    public Formatter(Format format, Predicate<T> filter) {
      this(format, filter, false);
    }

    public Formatter(Format format, boolean nullAllowed) {
      this(format, null, nullAllowed);
    }

    public Formatter(Format format, Predicate<T> filter, boolean nullAllowed) {
      super(format);

      if (format instanceof IObservable) {
        ((IObservable) format).addObserver(this, true);
      }

      d_filter = filter;
      d_nullAllowed = nullAllowed;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      // The shallow clone registers itself with an observable format, so both the original and the
      // clone are notified of changes.
      Formatter clone = (Formatter) super.clone();
      if (clone.getFormat() instanceof IObservable) {
        ((IObservable) clone.getFormat()).addObserver(clone, true);
      }

      return clone;
    }

    public Formatter newFormatter(Format format) {
      return newFormatter(format, null);
    }

    /**
     * Creates a clone but with a custom format and filter.
     *
     * @param format
     * @param filter
     * @return
     */
    public Formatter newFormatter(Format format, Predicate<T> filter) {
      try {
        Formatter formatter = (Formatter) clone();
        // setFormat removes the clone's registration with the old format, so the clone observes
        // only the new one.
        formatter.setFormat(format);
        // The one-argument overload passes null here, which means no filter.
        formatter.d_filter = filter;
        formatter.d_nullAllowed = d_nullAllowed;
        formatter.d_cursorInstallPos = d_cursorInstallPos;
        return formatter;
      } catch (CloneNotSupportedException e) {
        assert (false); // not possible
        return new Formatter(format);
      }
    }

    @Override
    public void setFormat(Format format) {
      // if previous format was observable then remove observer
      if (getFormat() instanceof IObservable) {
        ((IObservable) getFormat()).deleteObserver(this);
      }

      super.setFormat(format);

      if (format instanceof IObservable) {
        ((IObservable) format).addObserver(this, true);
      }
    }

    @Override
    /**
     * Overridden to format directly with the Format; without a Format null prints as empty text.
     */
    public String valueToString(Object value) {
      Format f = getFormat();
      if (f == null) {
        if (value == null) {
          return "";
        }
        return value.toString();
      }
      // Null always prints as empty text, with or without a Format.
      return value == null ? "" : f.format(value);
    }

    @Override
    /**
     * Overridden to apply the cursor install position when installed on the first or the same field.
     */
    public void install(JFormattedTextField ftf) {
      if (ftf != null) {
        JFormattedTextField oldField = getFormattedTextField();

        // Length and caret are read before super.install, because installing rewrites the text.
        // The cursor hook runs only on a first install or a reinstall onto the same field, never
        // when moving to another field.
        int oldLength = ftf.getDocument().getLength();
        int oldPosition = ftf.getCaretPosition();

        super.install(ftf);

        // reset cursor position if appropriate when field changes
        if (oldField == null || oldField == ftf) {
          // The hook receives the field, the old length and the old caret position.
          d_cursorInstallPos.accept(ftf, oldLength, oldPosition);
        }
      } else {
        super.install(ftf);
      }
    }

    @Override
    /**
     * Detects when the format has changed.
     */
    public void update(IObservable source, Object arg) {
      JFormattedTextField fld = getFormattedTextField();
      // The formatter is not reinstalled while the field owns focus, so a format change does not
      // rewrite text being typed. The change shows only on a later notification received while
      // unfocused.
      if (fld != null && !fld.isFocusOwner()) {
        // reinstall only when the field is not being edited so typed text is not reverted
        uninstall();

        // The formatter re-attaches only if it is still the field's active formatter. Otherwise
        // install(null) leaves it detached.
        if (fld.getFormatter() == this) {
          install(fld);
        } else {
          install(null);
        }
      }
    }

    /**
     * Null fails unless allowed. The filter sees only non-null values, and its toString becomes
     * the message shown to the user.
     */
    public void validateValue(T value) throws ParseException {
      // test for null
      if (value == null && !isNullAllowed()) {
        throw new ParseException(intl("Empty values are not allowed."), 0);
      }
      // test against filter
      else if (d_filter != null && value != null && !d_filter.test(value)) {
        throw new ParseException(d_filter.toString(), 0);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object stringToValue(String text) throws ParseException {
      JFormattedTextField ftf = getFormattedTextField();

      try {
        // Blank or whitespace-only text maps to null only when nulls are allowed. Otherwise blank
        // text goes to the Format like any other text, and a null result is still rejected by
        // validateValue.
        T value = d_nullAllowed && (text == null || text.trim().isEmpty()) ? null : (T) super.stringToValue(text);
        validateValue(value);

        // value is valid so clear the last error
        if (ftf != null) {
          // The LAST_ERROR client property carries the newest parse or filter message to
          // validateData's accurate path. It is cleared on success so an old message cannot
          // outlive a valid edit.
          ftf.putClientProperty(Property.LAST_ERROR.name(), null);
        }

        return value;
      } catch (ParseException e) {
        if (ftf != null) {
          ftf.putClientProperty(Property.LAST_ERROR.name(), e.getLocalizedMessage());
        }
        throw e;
      }
    }

    /**
     * Returns the filter to apply to the value.
     *
     * @return filter
     */
    public Predicate<T> getFilter() {
      return d_filter;
    }

    /**
     * Sets the filter to apply to the value.
     *
     * @param filter
     */
    public void setFilter(Predicate<T> filter) {
      d_filter = filter;
    }

    /**
     * Returns whether a null value is considered valid.
     *
     * @return boolean True is value can be empty.
     */
    public boolean isNullAllowed() {
      return d_nullAllowed;
    }

    /**
     * Sets whether a null value is considered acceptable (default false).
     *
     * @param allowed Allow empty values.
     */
    public void setNullAllowed(boolean allowed) {
      d_nullAllowed = allowed;
    }

    /**
     * Sets what happens to the cursor position when the formatter is installed on the first or the same text field.
     *
     * @param cursor One of the enum values.
     */
    public void setCursorInstallPosition(CursorPosition cursor) {
      d_cursorInstallPos = cursor.func;
    }

    /**
     * Sets custom cursor action to perform when ftf is installed.
     *
     * @param cursor argument 1 is the new ftf, argument 2 is the length of the document when changing, argument 3 is the cursor position when changing.
     */
    public void setCursorInstallPosition(TriConsumer<JFormattedTextField, Integer, Integer> cursor) {
      d_cursorInstallPos = cursor;
    }
  }

  /**
   * InputVerifier that is easier to use in Java. It has two main improvements:
   * a) it allows one to set whether a verification error triggers a change of
   * focus (ie. ability to be lenient on focus change) b) no need to keep track of
   * whether it was a focus event, just do the check (throws ParseException)
   *
   * @param <T> type
   */
  public static class Verifier<T> extends InputVerifier {
    private boolean d_yieldFocusOnError;

    public Verifier(boolean yieldFocusOnError) {
      d_yieldFocusOnError = yieldFocusOnError;
    }

    public boolean isYieldFocusOnErrorEnabled() {
      return d_yieldFocusOnError;
    }

    public void setYieldFocusOnErrorEnabled(boolean enabled) {
      d_yieldFocusOnError = enabled;
    }

    @Override
    public boolean verify(JComponent input) {
      // perform the check and return true on success, otherwise return false
      try {
        check(input);
        return true;
      } catch (ParseException e) {
        return false;
      }
    }

    @Override
    public boolean shouldYieldFocus(JComponent source, JComponent target) {
      // When yielding is enabled, focus always moves even on a parse error. Otherwise focus stays
      // while verify fails.
      return isYieldFocusOnErrorEnabled() || super.shouldYieldFocus(source, target);
    }

    /**
     * This works only on guiFormattedFld; any other component fails the cast. It parses the text
     * without committing it and passes when no formatter is installed.
     */
    public void check(JComponent input) throws ParseException {
      assert (input instanceof guiFormattedFld<?>);
      guiFormattedFld<T> fld = (guiFormattedFld<T>) input;

      AbstractFormatter formatter = fld.getFormatter();
      if (formatter != null) {
        String text = fld.getText();
        // The parsed value is discarded. The call still updates LAST_ERROR as a side effect.
        formatter.stringToValue(text);
      }
    }
  }
}

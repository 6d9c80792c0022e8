/*
 * Shows one labelled value at a time in a hover window, picked from lists of alternative choices
 * grouped under a string key, and lets the user switch the shown value into an editable formatted
 * field. Choices are registered per key with addChoice. setValueType picks the key, nextChoice and
 * setChoice pick a position, and beginEditing and endEditing switch between the read-only label
 * and the field. Each state change goes through set, which stores key, position and edit flag and
 * then rebuilds the content pane and shows or hides the window. Listeners are told about each
 * silently valid edit and each committed edit.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.util.Pair;

public class ValueEditor extends HoverWindow implements Validateable {

  private static final long serialVersionUID = 1L;

  /**
   * Tab typed on the attached component while a choice is current switches to editing. When the
   * field first gains focus, it is cleared and the same key event is replayed into it on a later
   * event-queue pass.
   */
  private final KeyAdapter d_activateKeyListener = new KeyAdapter() {
    @Override
    public void keyTyped(final KeyEvent ke) {
      final Choice choice = getCurrentChoice();
      if (choice == null)
        return;
      if (ke.getKeyChar() == '\t') {
        beginEditing();
        choice.field.addFocusListener(new FocusAdapter() {
          @Override
          public void focusGained(final FocusEvent e) {
            EventQueue.invokeLater(new Runnable() {
              @Override
              public void run() {
                choice.field.setText("");
                choice.field.dispatchEvent(ke);
              }
            });
            // The focus listener removes itself, so only the first focus gain after this Tab
            // replays the key.
            choice.field.removeFocusListener(this);
          }
        });
      }
    }
  };

  /**
   * Put on every choice field by addChoice. Consuming the events keeps the field from handling
   * them: Tab moves to the next choice, Enter commits, Escape cancels. Tab only arrives here
   * because addChoice disables focus traversal keys on the field.
   */
  private final KeyAdapter d_editorKeyListener = new KeyAdapter() {
    @Override
    public void keyPressed(final KeyEvent e) {
      switch (e.getKeyCode()) {
      case KeyEvent.VK_TAB:
        e.consume();
        nextChoice();
        break;

      case KeyEvent.VK_ENTER:
        e.consume();
        endEditing(true);
        break;

      case KeyEvent.VK_ESCAPE:
        e.consume();
        endEditing(false);
        break;
      }
    }
  }; // d_editorKeyListener

  /**
   * Ordered choices per value type key; d_currChoice is a position in the list for d_currKey.
   */
  private final Map<String, List<Choice>> d_values;

  private String d_currKey = null;

  /**
   * Integer.MAX_VALUE marks "no choice", since isChoosing needs the position to be below the list
   * size.
   */
  private int d_currChoice = Integer.MAX_VALUE;

  private boolean d_editing = false;

  /**
   * Insertion order sets notification order.
   */
  private final Set<IListener> d_listeners = new LinkedHashSet<IListener>();


  public ValueEditor(final Component parent) {
    // Uses the nearest enclosing Window of parent as the owner.
    this((Window) SwingUtilities.getAncestorOfClass(Window.class, parent), parent);
  }


  public ValueEditor(final Window window, final Component parent) {
    super(window, parent);
    d_values = new HashMap<String, List<Choice>>();
  }


  public void addListener(final IListener listener) {
    // Removing first moves a listener that is already registered to the end of the notification
    // order.
    d_listeners.remove(listener);
    d_listeners.add(listener);
  }


  public void removeListener(final IListener listener) {
    d_listeners.remove(listener);
  }


  public void addChoice(final String valueKey, final Choice choice) {
    // A repeated key appends to the existing list, so the first choice added under a key sits at
    // position 0.
    List<Choice> choices = d_values.get(valueKey);
    if (choices == null) {
      choices = new ArrayList<Choice>();
      d_values.put(valueKey, choices);
    }
    choices.add(choice);
    choice.field.addKeyListener(d_editorKeyListener);

    choice.field.addValueChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        // Sends committed=false to listeners only while this exact choice is shown and being
        // edited, and only if the field validates without warnings or changes.
        if (!isVisible() || !ValueEditor.this.isChoosing() || !ValueEditor.this.isEditing())
          return;
        final Choice c = getCurrentChoice();
        if (c != choice)
          return;
        if (!validateData(false, false))
          return;
        // Iterates over a copy so listeners may add or remove listeners while being notified.
        for (final IListener listener : new ArrayList<IListener>(d_listeners)) {
          listener.valueEditorChanged(ValueEditor.this, false);
        }
      }
    });
    choice.field.setCommitOnValidEdit(true);
    choice.field.setFocusTraversalKeysEnabled(false); // for tab key - allows consuming it
  }


  @Override
  public void attach() {
    super.attach();
    // Applies the stored key, position and edit flag again. This rebuilds and shows the window if
    // a choice is current.
    getAttachedComponent().addKeyListener(d_activateKeyListener);
    set(d_currKey, d_currChoice, d_editing);
  }


  @Override
  public void detach() {
    // Resets to no key and no choice, which hides the window, before detaching.
    getAttachedComponent().removeKeyListener(d_activateKeyListener);
    set(null, Integer.MAX_VALUE, false);
    super.detach();
  }


  public <T> void setValue(final T val) {
    setValue(val, getCurrentChoice());
  }


  public <T> void setValue(final T val, final int choiceId, final boolean showChoice) {
    // Looks up the id only among the current key's choices; an unknown id leaves everything
    // unchanged.
    final Choice c = getChoice(choiceId).v2;
    if (c != null) {
      if (showChoice) {
        setChoice(choiceId);
      }
      setValue(val, c);
    }
  }


  protected <T> void setValue(final T val, final Choice choice) {
    if (choice == null)
      return;
    // Stop editing if the field we're changing value for is currently being edited
    if (choice == getCurrentChoice()) {
      // Leaves editing without committing, so unfinished input in the field does not compete with
      // the value set here.
      endEditing(false);
    }
    @SuppressWarnings("unchecked")
    final guiFormattedFld<T> field = choice.field;
    field.setValue(val);
    // The read-only label mirrors the field's formatted text.
    choice.lbl.setText(choice.field.getText());
    if (choice == getCurrentChoice()) {
      // Resizes the window to the new label text, but only if this choice is on screen.
      pack();
    }
  }


  @SuppressWarnings("unchecked")
  public <T> T getValue() {
    // Returns null when no choice is current.
    if (!isChoosing())
      return null;
    final guiFormattedFld<T> field = (guiFormattedFld<T>) d_values.get(d_currKey).get(d_currChoice).field;
    return field.getValue();
  }


  @Override
  protected void setCursorLocation(final Point p) {
    super.setCursorLocation(p);
    // A cursor move with nothing chosen hides a visible window.
    if (isVisible() && !isChoosing()) {
      setVisible(false);
    }
  }


  public boolean isChoosing() {
    // True only if a key is set, has registered choices, and the stored position falls below that
    // list's size.
    return (d_currKey != null) && d_values.containsKey(d_currKey) && (d_currChoice < d_values.get(d_currKey).size());
  }


  public Choice getCurrentChoice() {
    if (!isChoosing())
      return null;
    return d_values.get(d_currKey).get(d_currChoice);
  }


  public int getCurrentChoiceId() {
    final Choice c = getCurrentChoice();
    if (c == null)
      return -1;
    return c.id;
  }


  public void setValueType(final String key) {
    // Re-selecting the same key keeps the current position. A new key starts at its first choice
    // and keeps the edit flag.
    if (Objects.equals(key, d_currKey))
      return;
    set(key, 0, d_editing);
  }


  public String getCurrentValueType() {
    return d_currKey;
  }


  public void clear() {
    set(null, Integer.MAX_VALUE, false);
  }


  public void nextChoice() {
    // Can only go within choices for current key
    if (!d_values.containsKey(d_currKey))
      return;
    final List<Choice> choices = d_values.get(d_currKey);
    // Wraps around: with 3 choices, position 2 gives (2+1)%3 = 0.
    final int nextChoice = (d_currChoice + 1) % choices.size();
    set(d_currKey, nextChoice, d_editing);
  }


  /**
   * Returns the position and the choice with the given id in the current key's list. The first
   * match wins, and (-1, null) is returned when there is no list or no match.
   */
  protected Pair<Integer, Choice> getChoice(final int id) {
    final List<Choice> choices = d_values.get(d_currKey);
    if (choices == null)
      return new Pair<Integer, Choice>(-1, null);
    for (int m = 0; m < choices.size(); ++m) {
      if (choices.get(m).id == id)
        return new Pair<Integer, Choice>(m, choices.get(m));
    }
    return new Pair<Integer, Choice>(-1, null);
  }


  public void setChoice(final int choiceId) {
    set(d_currKey, getChoice(choiceId).v1, d_editing);
  }


  protected void set(final String key, final int choiceIx, final boolean edit) {
    // Skips only when nothing changes and the window is already visible, so a hidden window with
    // the same state is rebuilt and shown.
    if (Objects.equals(d_currKey, key) && (choiceIx == d_currChoice) && isVisible() && (edit == d_editing))
      return;

    // Set choice whether we're going visible or not
    d_currKey = key;
    d_currChoice = choiceIx;
    d_editing = edit;

    final Choice choice = getCurrentChoice();
    // No current choice (unknown key, or a position past the end) hides the window.
    if (choice == null) {
      setVisible(false);
      return;
    }

    // Make sure we keep focus on this component (avoid having owner window gain focus)
    getAttachedComponent().requestFocus();
    // Lets Tab reach d_activateKeyListener instead of moving focus.
    getAttachedComponent().setFocusTraversalKeysEnabled(false); // allows consuming tab key

    getContentPane().removeAll();

    // Height is the taller of the field and the label, so switching between them does not change
    // the window height.
    final guiPanel panel = new guiPanel() {
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        final Dimension d = new Dimension(super.getPreferredSize());
        d.height = Math.max(choice.field.getPreferredSize().height, choice.lbl.getPreferredSize().height);
        return d;
      }
    };
    panel.setOpaque(false);
    final GridBagHelper gb = new GridBagHelper(panel);
    final Component showComp = d_editing ? choice.field : choice.lbl;
    // The bold description uses a localized "%s:" pattern.
    final String desc = "<html><b>" + String.format(Intl.intl("%s:"), choice.desc) + "</b></html>";
    gb.addRow(desc, showComp);

    getContentPane().add(panel, BorderLayout.CENTER);

    // Set focusable first prior to showing, to prevent disruption of owner window's focus
    pack();
    // Hiding, setting focusability from the edit flag, then showing again means the window can
    // take focus only while editing.
    setVisible(false);
    setFocusableWindowState(d_editing);
    setVisible(true, d_editing);
  }


  public void beginEditing() {
    set(d_currKey, d_currChoice, true);
  }


  public void endEditing(final boolean commit) {
    // Does nothing unless a choice is shown and being edited.
    if (!isVisible() || !isChoosing() || !isEditing())
      return;
    if (commit) {
      // A commit that fails validation (with warnings, changes allowed) stays in editing mode.
      if (!validateData(true, true))
        return;
    }
    set(d_currKey, d_currChoice, false);
    // Listeners get committed=true only after the window has switched back to the label.
    if (commit) {
      for (final IListener listener : new ArrayList<IListener>(d_listeners)) {
        listener.valueEditorChanged(this, true);
      }
    }
  }


  @Override
  public boolean validateData(final boolean showWarn, final boolean allowModify) {
    // Reports valid when nothing is being edited.
    if (!isVisible() || !isChoosing() || !isEditing())
      return true;
    final Choice choice = getCurrentChoice();
    return choice.field.validateData(showWarn, allowModify);
  }


  public boolean isEditing() {
    return d_editing;
  }


  public String getStatusMessage() {
    if (isChoosing()) {
      final List<Choice> choices = d_values.get(d_currKey);
      final Choice choice = choices.get(d_currChoice);
      // With a single choice the next position wraps to the same choice, so the hint about
      // alternatives is left out.
      final Choice nextChoice = choices.get((d_currChoice + 1) % choices.size());
      String msg = null;
      if (choice != nextChoice) {
        msg = String.format(Intl.intl("Press TAB to begin entering <i>%s</i>. Press TAB again for alternatives"),
                            choice.desc);
      } else {
        msg = String.format(Intl.intl("Press TAB to begin entering <i>%s</i>"), choice.desc);
      }
      // Wrapped in HTML, with the angle brackets escaped so they show as text.
      msg = "<html>&lt;" + msg + "&gt;</html>";
      return msg;
    }
    // Empty when no choice is current.
    return "";
  }


  public interface IListener {
    /**
     * committed is false for silently valid intermediate edits and true when an edit is committed
     * through endEditing.
     */
    public void valueEditorChanged(final ValueEditor se, final boolean committed);
  }


  /**
   * The two-argument constructor gives id 0. Each choice owns its field and a label that shows the
   * field's text while it is not being edited.
   */
  public static class Choice {
    public final int id;


    public Choice(final String desc, final guiFormattedFld field) {
      this(0, desc, field);
    }


    public Choice(final int id, final String desc, final guiFormattedFld field) {
      this.id = id;
      this.desc = desc;
      this.field = field;
      this.lbl = new guiLabel();
    }


    public final String desc;
    public final guiFormattedFld field;
    public final guiLabel lbl;
  } // class Choice

} // class ValueEditor

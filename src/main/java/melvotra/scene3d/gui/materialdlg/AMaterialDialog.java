/*
 * Shows a resizable dialog for browsing and editing materials. The left side lists the materials
 * from a material database, either as a text list or as a grid of icon buttons. The right side is
 * an editor for the selected material's size, diffuse color or texture, opacity and masking, with
 * an "Advanced Materials" sub-dialog for the remaining channels. When a material is selected,
 * setChoice loads a clone of it into the editor, and every edit is applied to that clone for the
 * live preview. The real material changes only through commitMaterial, which runs on OK or Apply,
 * or when the user agrees to save before switching materials or closing. While the dialog is shown
 * it observes an Events source so it can add, remove or refresh materials, and it stops observing
 * when it is hidden.
 */
package melvotra.scene3d.gui.materialdlg;

import static melvotra.Intl.intl;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.gui.Comm;
import melvotra.gui.DlgListener;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IListenerStripper;
import melvotra.gui.ImageBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.ValueRange;
import melvotra.util.theUtil;

/**
 * Generic over the material type it lists and the database it reads them from. Subclasses supply
 * the unit sources, the image-chooser listener, the New/Import/Remove/Remove Unused handlers and
 * commitMaterial. The layout, the selection handling, the save-or-discard prompts and event-driven
 * list maintenance are implemented here.
 */
public abstract class AMaterialDialog<
    TMaterial extends IAdvancedMaterial, TMatDB extends IMaterialDB>
  extends guiDialog implements IEventObserver, DlgListener {

  private static final long serialVersionUID = 1L;
  /**
   * Preference key that remembers which view was last shown; its stored value is LIST_OPTION or
   * ICONS_OPTION.
   */
  public static final String MATERIAL_DLG_VIEW = "MaterialDlg.View";

  /**
   * These two keys are stored under MATERIAL_DLG_VIEW and are also used as the CardLayout names of
   * the list and icon views in IconsPanel.
   */
  public static final String LIST_OPTION = "list option";
  public static final String ICONS_OPTION = "icons option";

  /**
   * Source that is observed from construction until the dialog is hidden; setVisible(false)
   * unregisters this dialog from it.
   */
  private final Events d_events;
  /**
   * Passed to the database's flatten and to Events.getEvents, so that only materials of this class
   * are listed and tracked.
   */
  private final Class<TMaterial> d_materialClass;
  /**
   * Materials sorted by name, with the null "no material" entry first when includeNull was
   * requested; update(Events) adds to it and removes from it directly.
   */
  protected List<TMaterial> d_materials;
  /**
   * Material currently loaded in the editor, or null when nothing (or the null entry) is selected;
   * the editor only ever edits a clone of it.
   */
  protected TMaterial d_choice;
  protected final TMatDB d_texDB;
  private final EditorPnl d_editor;
  private final IconsPanel d_iconsPanel;
  private final JButton d_removeBtn;
  private final JButton d_removeUnusedBtn;

  /**
   * These unit hooks are called by the EditorPnl constructor, which runs inside this class's
   * constructor, so subclass overrides execute before the subclass's own constructor body and its
   * field initializers.
   */
  protected abstract IUnitSrc getPercentageUnit();
  protected abstract IUnitSrc getLengthUnit();
  protected abstract IUnitSrc getUnitlessUnit();
  /**
   * Also called by setChoice, which the constructor invokes, so it too must work before subclass
   * fields are initialized.
   */
  protected abstract IImageBtnListener getImageBtnListener();

  /**
   * Invoked from the New, Import, Remove Unused and Remove buttons through the small guiAction
   * classes near the end of the class.
   */
  protected abstract void actionNew(ActionEvent event);
  protected abstract void actionImport(ActionEvent event);
  protected abstract void actionRemoveUnused(ActionEvent e);
  protected abstract void actionRemove(ActionEvent event);

  /**
   * Builds starting attributes for a new material: it uses the given diffuse texture, redirects
   * ambient to the diffuse channel and ORs 0x10 into the default OPTIONS value; 0x10 is the same
   * bit (16) that the advanced dialog's Y-Down normals checkbox toggles.
   */
  protected static MatAttrs newAttrs(Texture diffTex) {
    return new MatAttrs(
      IMatAttrs.DIFFUSE_TEXTURE, diffTex,
      IMatAttrs.AMBIENT_REDIRECT, MatChannel.DIFFUSE,
      IMatAttrs.OPTIONS, IMatAttrs.OPTIONS.defVal | 0x10);
  }

  /**
   * Called by EditorPnl.commit with the editor clone's width, height and attributes and with the
   * editor as the source component; this is the only route by which edits reach the stored
   * material.
   */
  protected abstract void commitMaterial(
    TMaterial mat, UnitDouble wid, UnitDouble ht, IMatAttrs attrs,
    Component source);

  /**
   * When includeNull is true, the list gets a null entry that is shown as "<No Material>". The
   * init argument, which may be null, is selected after the list is built.
   */
  public AMaterialDialog(
      JFrame parent, String title, Events events, Class<TMaterial> materialClass,
      TMatDB texDB, TMaterial init, boolean includeNull) {
    super(parent, title, OK | APPLY | CANCEL);

    d_events = events;
    super.setResizable(true);
    d_materialClass = materialClass;
    d_choice = null;
    d_texDB = texDB;

    // The editor is created before the icons panel because both views subscribe to the editor's
    // Comm to show its modified state.
    d_editor = new EditorPnl(this);
    d_removeBtn = new JButton(new RemoveAction());

    d_removeUnusedBtn = new JButton(new RemoveUnusedAction());
    JButton importBtn = new JButton(new ImportAction());
    JButton newBtn = new JButton(new NewAction());
    d_iconsPanel = new IconsPanel(d_editor);
    d_iconsPanel.setPreferredSize(new Dimension(200, 400));
    guiPanel leftPanel = new guiPanel();
    GridBagHelper gb = new GridBagHelper(leftPanel);
    // The icons panel gets the full weight in both directions, so it takes all spare space, while
    // the four buttons below it stay at their preferred height.
    gb.addRow(d_iconsPanel, new int[] {0,1}, new double[] {1,1});
    gb.addFilledRow(newBtn);
    gb.addFilledRow(importBtn);
    gb.addFilledRow(d_removeBtn);
    gb.addFilledRow(d_removeUnusedBtn);

    // The selector on the left and the editor on the right share a user-resizable horizontal
    // split, which fills the whole dialog pane across three grid columns.
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, d_editor);
    Container content = super.getDialogPane();
    content.setLayout(new GridBagLayout());
    GridBagUtil.add(content, splitPane, 0,0, 3,1, 0,0,0,0, GridBagConstraints.BOTH, 1.0,1.0);

    // add the listeners
    addDlgListener(this);
    // Escape and the window's close box are both routed to CloseListener.close, so the two
    // gestures behave the same.
    AMaterialDialog<TMaterial, TMatDB>.CloseListener closeLis = new CloseListener();
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Any existing Escape binding on the root pane is dropped first so that it cannot run
    // alongside the new one.
    this.getRootPane().unregisterKeyboardAction(ks);
    this.getRootPane().registerKeyboardAction(
      closeLis, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
    // With DO_NOTHING_ON_CLOSE the window stays open after a close-box click until the close
    // handling decides to hide it; for example, it stays open when the user cancels a save prompt.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Removes the inherited cancel-on-close window listener, so closing the window no longer goes
    // through the dialog's cancel path.
    this.removeWindowListener(d_cancelListener);
    this.addWindowListener(closeLis);

    // Registered here and removed in setVisible(false). setVisible asserts that this registration
    // is still present whenever the dialog is shown.
    events.addObserver(this);

    // Reacts to a new selection in either view, and asks about unsaved edits before the editor is
    // reloaded with another material.
    d_iconsPanel.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Deselection events are ignored, so each change of selection is handled once, using the
        // newly selected item.
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }

        TMaterial newMat = (TMaterial)e.getItem();
        // Selecting the material that is already loaded is a no-op. Programmatic reselection
        // therefore does not prompt or reload.
        if (newMat == d_choice) {
          return;
        }
        else if (d_choice != null && d_editor.isModified()) {
          // Cancel, or closing the prompt, calls setChoice(d_choice). This re-highlights the old
          // material and also reloads the editor from it.
          switch(showConfirm()) {
          default: // cancel
            setChoice(d_choice);
            return;
          case JOptionPane.YES_OPTION:
            // Yes commits only if the data validates; otherwise the old material stays highlighted
            // and loaded, and the switch is abandoned.
            boolean isValid = handleYes();
            if (!isValid) {
              d_iconsPanel.setSelectedItem(d_choice);
              return;
            }
            // intentional fall-through
          case JOptionPane.NO_OPTION:
            // Reached by No, or by a successful Yes that falls through from the case above; either
            // way the new material is loaded into the editor.
            setChoice(newMat);
            break;
          }
        }
        else {
          setChoice(newMat);
        }
      }
    });

    // The list must exist before setChoice so that the views can highlight init; setChoice(null)
    // selects the null entry if there is one.
    updateMaterialsList(includeNull);
    setChoice(init);
  }

  @Override
  public void setVisible(boolean visible) {
    // Showing the dialog requires that it is still observing d_events. Because hiding unregisters
    // it, a dialog that has been hidden fails this assertion if it is shown again.
    assert !visible || d_events.getObservers().contains(this)
      : String.format(
        "%s must not be opened more than once.", getClass().getSimpleName());
    super.setVisible(visible);
    if (!visible) {
      d_events.removeObserver(this);
    }
  }

  /**
   * Tells a caller whether it may go on. It returns true when nothing is modified, true after a
   * successful save (Yes), and true after reverting the editor to d_choice (No). It returns false
   * on Cancel or when the data is invalid.
   */
  protected final boolean preSave() {
    if (d_editor.isModified()) {
      switch (showConfirm()) {
      case JOptionPane.YES_OPTION:
        return handleYes();
      case JOptionPane.NO_OPTION:
        d_editor.init(d_choice);
        return true;
      default:
        return false;
      }
    }
    return true;
  }

  /**
   * Reads the name of d_choice, so it must only be called while a material is loaded; the
   * selection listener checks for null before calling it.
   */
  public int showConfirm() {
    IAdvancedMaterial edObj = d_choice;
    String msg = String.format(intl("Save changes to: %s?"), edObj.getName());
    // Uses the default YES_NO_CANCEL option type. Closing the prompt returns CLOSED_OPTION, which
    // every caller handles like Cancel through its default branch.
    return JOptionPane.showConfirmDialog(this, msg);
  }

  /**
   * Validates with warnings shown and modification allowed. On failure it restores the highlight
   * of d_choice and returns false. On success it commits the editor clone to d_choice through
   * commitMaterial.
   */
  protected boolean handleYes() {
    if (!d_editor.validateData(true, true)) {
      d_iconsPanel.setSelectedItem(d_choice);
      return false;
    }
    d_editor.commit(d_choice, false);
    return true;
  }

  /**
   * Handles both the Escape key binding and the window's close box.
   */
  private class CloseListener
    extends WindowAdapter implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      this.close();
    }

    @Override
    public void windowClosing(WindowEvent e) {
      this.close();
    }

    private void close() {
      // Records 16 as the dialog status and fires 16 as the pressed button, so Escape and the
      // close box report the same value.
      d_status = 16;
      fireButtonPressed(16);
    }
  }

  /**
   * OK does exactly what Apply does; this override does not hide the dialog.
   */
  @Override
  public void okPressed() {
    this.applyPressed();
  }

  /**
   * Commits only when the editor has unsaved changes. The icons panel is then repainted so that
   * names and thumbnails drawn from the material are redrawn.
   */
  @Override
  public void applyPressed() {
    if (d_editor.isModified()) {
      d_editor.commit(d_choice, false);
      d_iconsPanel.repaint();
    }
  }

  /**
   * Reset and Cancel do nothing here; closing goes through closePressed.
   */
  @Override
  public void resetPressed() {
  }

  @Override
  public void cancelPressed() {
  }

  /**
   * With no unsaved changes the dialog simply hides. Yes that validates commits, reloads and
   * hides; Yes that fails validation leaves the dialog open with the old highlight. No discards
   * the edits by reloading from d_choice and then hides.
   */
  @Override
  public void closePressed() {
    if (d_editor.isModified()) {
      switch (showConfirm()) {
        case JOptionPane.YES_OPTION:
          if (handleYes()) {
            setChoice(d_choice);
            this.setVisible(false);
            break;
          } else {
            d_iconsPanel.setSelectedItem(d_choice);
            break;
          }

        case JOptionPane.NO_OPTION:
          setChoice(d_choice);
          this.setVisible(false);
          break;

        // Cancel, or closing the prompt, reloads the editor from d_choice, which discards its
        // edits, but leaves the dialog open.
        default:
          setChoice(d_choice);
          break;
      }
    } else {
      this.setVisible(false);
    }
  }

  @Override
  public void helpPressed() {
  }

  /**
   * Returns the material loaded in the editor. This may be null when nothing is chosen or the null
   * entry is chosen.
   */
  public TMaterial getSelectedEntry() {
    return d_choice;
  }

  /**
   * The order of steps matters. The field is set first, so listeners that read it see the new
   * value. The Remove button is enabled only for a real material. Then the views are highlighted,
   * the editor is reloaded, and finally the image chooser's default directory is picked.
   */
  protected void setChoice(TMaterial choice) {
    d_choice = choice;
    d_removeBtn.setEnabled(d_choice != null);
    // Both views call updateSel, which wraps the change in stripListeners/restore, so this
    // programmatic highlight does not come back into the dialog's item listener.
    d_iconsPanel.setSelectedItem(choice);
    d_editor.init(choice);
    if (choice == null) {
      return;
    }

    // default the image chooser to the directory most used by the material's textures
    IMatAttrs attrs = choice.getAttributes();
    // Counts each channel's texture image by its canonical parent directory. For example, diffuse
    // and normal images in one folder and an opacity image in another give counts of 2 and 1, and
    // the first folder becomes the default. On ties, the first entry in HashMap order wins, and
    // that order is unspecified.
    Map<File, Integer> dirCounts = new HashMap<>();
    for (MatChannel chnl : MatChannel.values()) {
      Texture tex = attrs.getTexture(chnl);
      if (tex != null) {
        String fn = tex.image.getFilename();
        if (fn != null) {
          File f = new File(fn).getParentFile();
          // A file name with no directory part, such as a bare name, has no parent and is not
          // counted.
          if (f == null) {
            continue;
          }
          try {
            // Canonicalizing makes different spellings of the same directory count as one. If it
            // throws IOException, the path as written is counted instead.
            f = f.getCanonicalFile();
          }
          catch (IOException ex) {
            // ignore
          }
          dirCounts.merge(f, 1, Integer::sum);
        }
      }
    }

    // If no texture has a file name, the chooser keeps whatever default it had before.
    if (!dirCounts.isEmpty()) {
      File f = dirCounts.entrySet().stream()
        .max((e1, e2) -> Integer.compare(e1.getValue(), e2.getValue()))
        .map(e -> e.getKey())
        .get();
      this.getImageBtnListener().setDefaultFile(f);
    }
  }

  /**
   * Holds the two views (list and icons), switched by radio buttons over a CardLayout. It keeps
   * the last material list so that a view can be rebuilt when it is switched to. Item listeners
   * are attached to both views, while selection and update calls go only to the visible view.
   */
  private static class IconsPanel extends guiPanel implements ItemSelectable {
    private static final long serialVersionUID = 1L;
    private final CardLayout d_cards;
    private final guiPanel d_cardPanel;
    private final List<View> d_views;
    private View d_currView;
    /**
     * Starts as an empty list, so that the selectedPanel call in the constructor can rebuild a
     * view before any materials have been supplied.
     */
    private List<IAdvancedMaterial> d_materials = Collections.EMPTY_LIST;

    /**
     * Links a view's radio button to the view itself, and to the key that serves both as its card
     * name and as its stored preference value.
     */
    private static class View {
      public final guiRadioButton btn;
      public final IconView iv;
      public final String pref;

      public View(String desc, IconView iv, String pref) {
        btn = new guiRadioButton(desc);
        this.iv = iv;
        this.pref = pref;
      }
    }

    /**
     * The parameter is the editor panel; both views observe its Comm to show that edits are
     * pending.
     */
    public IconsPanel(guiPanel changeTrackPnl) {
      d_views = Arrays.asList(
        new View(
          intl("List"),
          new ListPanel(changeTrackPnl), LIST_OPTION),
        new View(
          intl("Icons"),
          new FlowPanel(changeTrackPnl), ICONS_OPTION));
      d_cards = new CardLayout(0, 0);
      d_cardPanel = new guiPanel(d_cards);
      this.setLayout(new GridBagLayout());
      ButtonGroup bg = new ButtonGroup();
      int col = 0;
      // The radio buttons share one ButtonGroup and sit in row 0, columns 0 and 1. Selecting a
      // button switches to that view through selectedPanel.
      for (final View view : d_views) {
        bg.add(view.btn);
        view.btn.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
              selectedPanel(view);
            }
          }
        });
        JComponent comp = view.iv.getPanel();
        d_cardPanel.add(comp, view.pref);
        d_cards.addLayoutComponent(comp, view.pref);
        GridBagUtil.add(
          this, view.btn, col++, 0, 1, 1,
          6, 6, 0, 0,
          GridBagConstraints.NONE, 0.0, 0.0);
      }
      // The card area spans both button columns in row 1 and takes all the spare space.
      GridBagUtil.add(
        this, d_cardPanel, 0,1, 2,1,
        12, 6, 6, 6,
        GridBagConstraints.BOTH, 1.0, 1.0);

      // d_currView must be set before the preference loop below, because selecting a radio button
      // fires selectedPanel, and selectedPanel reads the outgoing view from d_currView.
      d_currView = d_views.get(0);

      // If the stored preference matches a view, selecting its button switches to that view
      // immediately. If nothing matches, for example on first use when the preference is absent,
      // no button gets selected and the list view stays current.
      String viewPref = Application.getApp().getPreference(MATERIAL_DLG_VIEW);
      for (View view : d_views) {
        if (view.pref.equals(viewPref)) {
          view.btn.setSelected(true);
          break;
        }
      }
      // Always runs once more, so that a card is shown and the preference is written even when no
      // radio button fired above.
      selectedPanel(d_currView);
    }

    /**
     * Listeners are added to both views, so selection events arrive whichever view is visible at
     * the time.
     */
    @Override
    public void addItemListener(ItemListener l) {
      for (View view : d_views) {
        view.iv.addItemListener(l);
      }
    }

    @Override
    public void removeItemListener(ItemListener l) {
      for (View view : d_views) {
        view.iv.removeItemListener(l);
      }
    }

    @Override
    public Object[] getSelectedObjects() {
      return d_currView.iv.getSelectedObjects();
    }

    /**
     * Keeps the selection across a view switch. It reads the item from the outgoing view, rebuilds
     * the incoming view with the stored materials, re-highlights that item, shows the incoming
     * card and saves it as the preference. The views always return a one-element array, so sel[0]
     * exists even when nothing is selected.
     */
    private void selectedPanel(View view) {
      Object[] sel = d_currView != null
        ? d_currView.iv.getSelectedObjects()
        : new Object[] {null};
      d_currView = view;
      this.update(d_materials);
      this.setSelectedItem((IAdvancedMaterial)sel[0]);

      d_cards.show(d_cardPanel, d_currView.pref);
      Application.getApp().setPreference(MATERIAL_DLG_VIEW, d_currView.pref);
    }

    /**
     * Only the visible view is rebuilt; the hidden view is rebuilt from d_materials when
     * selectedPanel switches to it.
     */
    public void update(List<IAdvancedMaterial> materials) {
      d_materials = materials;
      d_currView.iv.update(d_materials);
    }

    /**
     * The argument holds only the changed materials. ListPanel just repaints, while FlowPanel
     * reloads the icons of the matching buttons.
     */
    public void refresh(Collection<? extends IAdvancedMaterial> materials) {
      d_currView.iv.refresh(materials);
    }

    public void setSelectedItem(IAdvancedMaterial mat) {
      d_currView.iv.updateSel(mat);
    }
  }

  /**
   * Common contract for the list and icon views. update replaces the shown materials, updateSel
   * highlights one without notifying listeners, refresh redraws changed ones, and getPanel returns
   * the component that goes into the card layout.
   */
  private static interface IconView extends ItemSelectable {
    public void update(List<IAdvancedMaterial> materials);
    public void updateSel(IAdvancedMaterial choice);
    void refresh(Collection<? extends IAdvancedMaterial> materials);
    JComponent getPanel();
  }

  /**
   * Shows the materials in a single-selection JList with name and thumbnail. It repaints whenever
   * the editor's Comm notifies, so the italic marker for pending edits stays current.
   */
  private static class ListPanel extends guiPanel implements IconView {
    private static final long serialVersionUID = 1L;
    private final guiPanel d_changeTrackPnl;
    private final JList<Object> d_selList;

    public ListPanel(guiPanel changeTrackPnl) {
      super(new GridBagLayout());
      d_changeTrackPnl = changeTrackPnl;
      d_changeTrackPnl.getComm().addObserver(
        new Observer() {
          @Override
          public void update(Observable o, Object arg) {
            ListPanel.this.repaint();
          }
        }
      );
      d_selList = new JList<>();
    }

    /**
     * Returns a one-element array holding null when nothing is selected or when the null entry is
     * selected.
     */
    @Override
    public Object[] getSelectedObjects() {
      return new Object[] {d_selList.getSelectedValue()};
    }

    /**
     * Wraps this panel in a new scroll pane on every call; IconsPanel calls it once per view and
     * adds the result as a card.
     */
    @Override
    public JComponent getPanel() {
      return new JScrollPane(this);
    }

    /**
     * Each ItemListener is wrapped in a SelListener so that list selection events reach it as
     * ItemEvents. removeItemListener finds the wrapper again by the identity of the wrapped
     * listener.
     */
    @Override
    public void addItemListener(ItemListener listener) {
      d_selList.addListSelectionListener(new SelListener(listener));
    }

    @Override
    public void removeItemListener(ItemListener listener) {
      // Only the first matching wrapper is removed, so a listener that was added twice has to be
      // removed twice.
      for (ListSelectionListener llistener : d_selList.getListSelectionListeners()) {
        if (llistener instanceof SelListener
        && ((SelListener)llistener).ilistener == listener) {
          d_selList.removeListSelectionListener(llistener);
          break;
        }
      }
    }

    /**
     * Listeners are stripped while the data is replaced, so that the selection cleared by
     * setListData does not reach the dialog as a null selection. The list is then removed and
     * re-added in the panel's single grid cell.
     */
    @Override
    public void update(List<IAdvancedMaterial> materials) {
      IListenerStripper listeners = guiUtil.stripListeners(d_selList);
      this.remove(d_selList);
      // A Vector copy is used, so later changes to the caller's list do not change the list model.
      d_selList.setListData(new Vector(materials));
      d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      d_selList.setCellRenderer(new MaterialListCellRenderer());
      GridBagUtil.add(
        this, d_selList, 0,0, 1,1,
        0,0,0,0, GridBagConstraints.BOTH, 1.0,1.0, GridBagConstraints.WEST);
      listeners.restore();
    }

    @Override
    public void refresh(Collection<? extends IAdvancedMaterial> materials) {
      d_selList.repaint();
    }

    @Override
    public void updateSel(IAdvancedMaterial choice) {
      IListenerStripper listeners = guiUtil.stripListeners(d_selList);
      // JList.setSelectedValue(null) clears the selection rather than selecting a null row. The
      // null entry, which sorting places first, is therefore selected by index 0.
      if (choice == null
      && d_selList.getModel().getSize() > 0
      && d_selList.getModel().getElementAt(0) == null) {
        // select the null entry explicitly
        d_selList.setSelectedIndex(0);
      }
      else {
        d_selList.setSelectedValue(choice, true);
      }
      listeners.restore();
    }

    /**
     * Not checking getValueIsAdjusting means that a mouse drag can send several events. The
     * dialog's listener returns early whenever the item equals d_choice.
     */
    private class SelListener implements ListSelectionListener {
      public final ItemListener ilistener;

      public SelListener(ItemListener listener) {
        ilistener = listener;
      }

      /**
       * Every selection change, including a cleared selection whose item is null, is reported as
       * SELECTED with the material as the item and this list panel as the source.
       */
      @Override
      public void valueChanged(ListSelectionEvent e) {
        IAdvancedMaterial mat = (IAdvancedMaterial)ListPanel.this.d_selList.getSelectedValue();
        ItemEvent evt = new ItemEvent(ListPanel.this, ItemEvent.ITEM_FIRST, mat,
          ItemEvent.SELECTED);
        ilistener.itemStateChanged(evt);
      }
    }

  /**
   * Draws the null entry in bold as "<No Material>" and other entries by name. The selected row is
   * drawn in italic while the editor has unsaved changes. Each row shows a 32x32 thumbnail.
   */
  private class MaterialListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(
        JList<?> list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      IAdvancedMaterial mat = (IAdvancedMaterial) value;
      Font font = getFont();
      String text;
      if (mat == null) {
        font = font.deriveFont(Font.BOLD);
        text = intl("<No Material>");
      }
      else {
        text = mat.getName();
      }
      if (d_changeTrackPnl.isModified() && isSelected) {
        font = font.deriveFont(Font.ITALIC);
      }

      setFont(font);
      setText(text);
      // The two returned icons, normal and disabled, are used at once. When loading finishes, the
      // callback repaints the list (if it is still displayable), so this renderer runs again with
      // the finished icons.
      Icon[] icons = guiUtil.getIconsAsync(
        readyIcons -> {
          if (d_selList.isDisplayable()) {
            d_selList.repaint();
          }
        }, (IAdvancedMaterial)value,
        32,
        32,
        0,
        guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED);
      setIcon(icons[0]);
      setDisabledIcon(icons[1]);
      return this;
    }
  }
  }

  /**
   * Shows one 32x32 toggle button per material in a left-aligned FlowLayout, with all buttons in
   * one ButtonGroup. When a button is selected, the panel sends the selected material to its own
   * listeners.
   */
  private static class FlowPanel
      extends guiPanel implements IconView, ItemListener {
    private static final long serialVersionUID = 1L;
    private final guiPanel d_changeTrackPnl;
    private final List<ItemListener> d_listeners;

    public FlowPanel(guiPanel changeTrackPnl) {
      super(new FlowLayout(FlowLayout.LEFT));
      d_changeTrackPnl = changeTrackPnl;
      // When the editor's Comm notifies, the italic marking of the selected button is refreshed.
      d_changeTrackPnl.getComm().addObserver(
        new Observer() {
          @Override
          public void update(Observable o, Object arg) {
            FlowPanel.this.updateModified();
          }
        }
      );
      // Uses the look-and-feel list background, so the icon grid matches the list view's colors.
      setBackground(UIManager.getDefaults().getColor("List.background"));
      d_listeners = new ArrayList<>();
    }

    /**
     * At most the selected button is italic, and only while the editor reports unsaved changes;
     * every other button is reset to plain.
     */
    private void updateModified() {
      for (MaterialButton btn : getButtons()) {
        btn.setModified(btn.isSelected() && d_changeTrackPnl.isModified());
      }
    }

    /**
     * Returns the selected button's material, or a one-element array holding null when no button
     * is selected.
     */
    @Override
    public Object[] getSelectedObjects() {
      MaterialButton tb = getSelectedButton().v1;
      return tb != null
        ? new Object[] { tb.material }
        : new Object[] { null };
    }

    @Override
    public void addItemListener(ItemListener listener) {
      d_listeners.add(listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
      d_listeners.remove(listener);
    }

    /**
     * The returned scroll pane recomputes this panel's preferred size whenever it is resized. The
     * buttons then wrap into rows that fit the width and scroll only vertically.
     */
    @Override
    public JComponent getPanel() {
      JScrollPane comp = new JScrollPane(this) {
        private static final long serialVersionUID = 1L;

        @Override
        public void setBounds(int x, int y, int width, int height) {
          super.setBounds(x, y, width, height);
          // Worked example: with a width of 300, a gap of 5 and buttons 42 wide and 42 high, cols
          // = (300-5)/47 = 6. Twenty buttons then give rows = 4, because 20/6 = 3 with a
          // remainder. The height is 4*42 + 5*5 = 193.
          int numButtons = getButtons().size();
          int hGap = ((FlowLayout)FlowPanel.this.getLayout()).getHgap();
          int vGap = ((FlowLayout)FlowPanel.this.getLayout()).getVgap();
          int flowPanelMaxWidth = width;
          int buttonWidth = 0;
          int buttonHeight = 0;
          // The first button's preferred size is used for every button, since all of them are
          // built at the same icon size. With no buttons both sizes stay 0 and rows comes out as
          // 0.
          if (FlowPanel.this.getComponentCount() != 0) {
            Component c = FlowPanel.this.getComponent(0);
            Dimension d = c.getPreferredSize();
            buttonWidth = (int) d.getWidth();
            buttonHeight = (int) d.getHeight();
          }
          // At least one column is always kept, even when the viewport is narrower than one
          // button.
          int cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
          if (cols < 1) {
            cols = 1;
          }
          // Ceiling division: a partly filled last row still counts as a row.
          int rows = numButtons / cols;
          if (rows * cols != numButtons) {
            ++rows;
          }
          int flowPanelHeight = rows*buttonHeight + (rows+1)*vGap;
          // If the rows do not fit the height, a vertical scroll bar will appear. The column count
          // is therefore redone with the scroll bar's width subtracted, which may drop one column
          // and add a row.
          if (flowPanelHeight > height) {
            // recompute leaving room for the vertical scroll bar
            flowPanelMaxWidth = width-this.getVerticalScrollBar().getPreferredSize().width;
            cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
            if (cols < 1) {
              cols = 1;
            }
            rows = numButtons / cols;
            if (rows * cols != numButtons) {
              ++rows;
            }
            flowPanelHeight = rows*buttonHeight + (rows+1)*vGap;
          }
          // size the panel to exactly the columns that fit
          int flowPanelWidth = cols*buttonWidth + (cols+1)*hGap;
          // Exactly the chosen number of columns plus their gaps, so the FlowLayout wraps at the
          // same point that this calculation assumed.
          FlowPanel.this.setPreferredSize(
            new Dimension(flowPanelWidth, flowPanelHeight));
        }
      };
      // A horizontal scroll bar is never needed, because the width above is always made to fit the
      // viewport.
      comp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

      return comp;
    }

    /**
     * All buttons are rebuilt, and a fresh ButtonGroup is created, so at most one of the new
     * buttons can be selected. This panel listens to each button and relays its events.
     */
    @Override
    public void update(List<IAdvancedMaterial> materials) {
      this.removeAll();
      ButtonGroup bg = new ButtonGroup();
      for (IAdvancedMaterial mat : materials) {
        MaterialButton button = new MaterialButton(mat);
        button.addItemListener(this);
        this.add(button);
        bg.add(button);
      }
    }

    /**
     * Matches with Objects.equals, so a null choice finds the null material's button. If nothing
     * matches, the current selection is left alone. Listeners are stripped so that the
     * programmatic selection is not relayed back to the dialog.
     */
    @Override
    public void updateSel(IAdvancedMaterial choice) {
      for (MaterialButton tb : getButtons()) {
        if (!Objects.equals(tb.material, choice)) {
          continue;
        }

        IListenerStripper listeners = guiUtil.stripListeners(tb);
        tb.setSelected(true);
        listeners.restore();

        // The selected button is scrolled into view inside the enclosing scroll pane.
        Rectangle bounds = tb.getBounds();
        this.scrollRectToVisible(bounds);
        break;
      }
    }

    /**
     * Re-issues each SELECTED event with this panel as the source and the button's material (which
     * may be null) as the item, keeping the original id and state.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        MaterialButton tb = (MaterialButton)e.getItem();
        Object item = tb != null
          ? tb.material
          : null;
        ItemEvent evt = new ItemEvent(
          this, e.getID(), item, e.getStateChange());
        for (ItemListener listener : d_listeners) {
          listener.itemStateChanged(evt);
        }
      }
    }

    /**
     * Returns the selected button together with its index among the buttons, or null with index -1
     * when none is selected.
     */
    private Pair<MaterialButton, Integer> getSelectedButton() {
      int ix = 0;
      for (MaterialButton btn : getButtons()) {
        if (btn.isSelected()) {
          return new Pair<MaterialButton, Integer>(btn, ix);
        }
        ++ix;
      }
      return new Pair<MaterialButton, Integer>(null, -1);
    }

    /**
     * Collects the MaterialButton children in component order; other components are skipped.
     */
    private List<MaterialButton> getButtons() {
      List<MaterialButton> buttons = new ArrayList<>();
      for (int m=0; m<this.getComponentCount(); ++m) {
        Component c = this.getComponent(m);
        if (c instanceof MaterialButton) {
          MaterialButton tb = (MaterialButton)c;
          buttons.add(tb);
        }
      }
      return buttons;
    }

    /**
     * Reloads the icons only for buttons whose material is among the changed ones; an empty
     * collection returns at once.
     */
    @Override
    public void refresh(Collection<? extends IAdvancedMaterial> mats) {
      if (mats.isEmpty()) {
        return;
      }
      // A Set passed by the caller is used with its own equality. Any other collection is copied
      // into an identity-based set, so matching is by reference.
      Set<? extends IAdvancedMaterial> matSet = mats instanceof Set
        ? (Set<? extends IAdvancedMaterial>)mats
        : new IdentityHashSet<>(mats);
      for (MaterialButton btn : getButtons()) {
        if (matSet.contains(btn.material)) {
          btn.refresh();
        }
      }
    }

    /**
     * Toggle button that shows its material's thumbnail at 32x32 and keeps the material in a final
     * field for lookups.
     */
    private static class MaterialButton extends JToggleButton {
      private static final long serialVersionUID = 1L;
      private static final int SIZE = 32;
      public final IAdvancedMaterial material;

      public MaterialButton(IAdvancedMaterial ti) {
        material = ti;
        initButton(SIZE, SIZE);
      }

      /**
       * The font is derived from the current one, so the italic marker changes only the style and
       * keeps the family and size.
       */
      public void setModified(boolean modified) {
        if (modified) {
          setFont(getFont().deriveFont(Font.ITALIC));
        }
        else {
          setFont(getFont().deriveFont(Font.PLAIN));
        }
      }

      public void refresh() {
        initButton(SIZE, SIZE);
      }

      /**
       * Sizes the button and installs its thumbnails. The preferred size adds twice the smaller of
       * the left and bottom border insets; for example, 32 with insets of 5 gives 42x42.
       */
      public void initButton(int iconWidth, int iconHeight) {
        AbstractButton btn = this;
        IMaterial mat = material;
        Insets insets = btn.getBorder().getBorderInsets(btn);
        int borderSize = Math.min(insets.left, insets.bottom);
        int btnWidth = iconWidth+borderSize*2;
        int btnHeight = iconHeight+borderSize*2;
        btn.setPreferredSize(new Dimension(btnWidth, btnHeight));

        // The icons are used at once. When loading finishes, the callback runs initButton again to
        // install the finished icons, but only while the button is displayable.
        Icon[] icons = guiUtil.getIconsAsync(
          completed -> {
            if (btn.isDisplayable()) {
              this.initButton(iconWidth, iconHeight);
            }
          }, mat, iconWidth, iconHeight, 0,
          guiUtil.ImageFilter.NORMAL,
          guiUtil.ImageFilter.DISABLED);
        btn.setIcon(icons[0]);
        btn.setDisabledIcon(icons[1]);
      }
    }
  }

  /**
   * Fixing the minimum size to the preferred size stops GridBagLayout, which falls back to minimum
   * sizes when space runs short, from shrinking these widgets.
   */
  private static <T extends JComponent> T cinit(T comp) {
    comp.setMinimumSize(comp.getPreferredSize());
    return comp;
  }

  /**
   * Editor for the selected material. It works on d_previewObj, a clone of the material, and any
   * edit reported through its Comm is applied to that clone for the preview. commit(entry, false)
   * hands the clone's size and attributes to the dialog's commitMaterial. init and update take
   * d_lock, so the widget changes made by init do not re-enter update.
   */
  protected static class EditorPnl extends guiPanel implements Observer {
      private static final long serialVersionUID = 1L;
      private final AMaterialDialog d_parentdlg;
      private final guiLabel d_title;
      private final JButton d_advMatBtn;
      private final ValueField<UnitDouble> d_wid;
      private final ValueField<UnitDouble> d_ht;
      private final ImagePanel d_preview;
      private final TiledPanel d_tiled;
      private final ColorChannelProps diffuseProps;
      private final ValueChannelProps opacityProps;
      private final guiComboBox<IMatAttrs.Masking> masking;
      protected IAdvancedMaterial d_previewObj;
      /**
       * One-permit semaphore used as a non-blocking guard. Each holder uses tryAcquire and skips
       * its work when the permit is taken, instead of waiting for it.
       */
      private final Semaphore d_lock = new Semaphore(1);

      /**
       * The parent dialog's unit hooks are called here, during the dialog's own construction.
       */
      public EditorPnl(AMaterialDialog parentdlg) {
        d_parentdlg = parentdlg;

        // The previews show the diffuse channel of the clone, either as one image or tiled.
        d_preview = new ImagePanel(MatChannel.DIFFUSE);
        d_preview.setPreferredSize(new Dimension(400,300));

        d_tiled = new TiledPanel(MatChannel.DIFFUSE);
        d_tiled.setPreferredSize(new Dimension(400,300));

        d_title = new guiLabel();
        d_title.setFont(new Font("Sans Serif", Font.BOLD, 11));

        guiLabel widLbl = new guiLabel(intl("Texture Width:"));
        d_wid = cinit(ValueFields.udFld(d_parentdlg.getLengthUnit()));

        guiLabel htLbl = new guiLabel(intl("Texture Height:"));
        d_ht = cinit(ValueFields.udFld(d_parentdlg.getLengthUnit()));

        d_advMatBtn = new JButton(intl("Advanced Materials..."));
        // Opens the advanced dialog on the clone itself, so its OK/Apply writes straight into
        // d_previewObj. The attributes are captured before it opens and compared after OK; any
        // difference marks the editor modified.
        d_advMatBtn.addActionListener((e) -> {
          Component source = (Component)e.getSource();
          Window parent = SwingUtilities.getWindowAncestor(source);
          IMatAttrs preAttrs = d_previewObj.getAttributes();
          AdvancedMaterialsDlg dlg = new AdvancedMaterialsDlg(
            parent, this::chooseImage, d_previewObj);
          if (dlg.doModal() == guiDialog.OK) {
            IMatAttrs postAttrs = d_previewObj.getAttributes();
            // If the guard is taken, for example while init runs, the change is not marked as
            // modified.
            if (d_lock.tryAcquire()) {
              try {
              if (!postAttrs.compare(preAttrs, IMatAttrs.ALL)) {
                setModified(true);
              }
              }
              finally {
                d_lock.release();
              }
            }
          }
        });

        // The trailing false means no extra fill weight. The diffuse section stays at its
        // preferred width in the editor, whereas the advanced dialog passes true for its own
        // sections.
        diffuseProps = new ColorChannelProps(
          getComm(),
          this::chooseImage,
          MatChannel.DIFFUSE,
          intl("Diffuse/Albedo"),
          intl("Diffuse defines the base color of the material."),
          false);

        // Opacity defaults to 1.0 in the native unitless scale and accepts [0, 1] inclusive, while
        // it is displayed in the dialog's percentage unit.
        opacityProps = new ValueChannelProps(
            getComm(), this::chooseImage,
            MatChannel.OPACITY, intl("Opacity"),
            intl("Opacity defines how transparent the material is."),
            false,
            d_parentdlg.getPercentageUnit(), 1.0, DoubleVR.between(0., 1., true, true), Unit.ONE);

        guiLabel maskingLbl = guiUtil.lbl(
          intl("Masking:"),
          "<html>"+intl("Whether to enable masking for the material. If enabled, opacity values &ge; .5 will<br>"
                       +"be treated as if they are 1.0, and values &lt; .5 are not drawn. Masking can help<br>"
                       +"improve the appearance of some materials used for foliage, text, billboarding, etc."));
        masking = guiUtil.newCombo(
          IMatAttrs.Masking.AUTO,
          intl("Automatic"),
          "<html>"+intl("Masking will be determined automatically. In this case, masking will be enabled if<br>"
                       +"the opacity contains both opaque and transparent values."),
          IMatAttrs.Masking.MASKED,
          intl("Enabled"),
          intl("Masking is enabled for the material."),
          IMatAttrs.Masking.UNMASKED,
          intl("Disabled"),
          intl("Masking is disabled."));
        // Only the selected item's event touches the Comm, so one change of masking causes one
        // preview update.
        masking.addItemListener(e -> {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            getComm().touch(e);
          }
        });

        // The opacity value field and its texture button are sized to the masking combo's width
        // and the color button's height, so the rows line up.
        opacityProps.valueFld.setPreferredSize(
          new Dimension(
            masking.getPreferredSize().width,
            diffuseProps.colorBtn.getPreferredSize().height));
        opacityProps.texButton.setPreferredSize(
          new Dimension(
            masking.getPreferredSize().width,
            diffuseProps.colorBtn.getPreferredSize().height));

        JTabbedPane jtp = new JTabbedPane();
        jtp.setTabPlacement(JTabbedPane.BOTTOM);
        jtp.add(intl("Image"), d_preview);
        jtp.add(intl("Tiled"), d_tiled);

        // Rows from top to bottom: name, width, height, the diffuse section, the opacity section,
        // masking, the Advanced button on the right, then the preview tabs, which get all spare
        // space.
        GridBagHelper gb = new GridBagHelper(this, true);
        gb.addRow(intl("Name:"), d_title, 0);
        gb.addRow(widLbl, d_wid, 0);
        gb.addRow(htLbl, d_ht, 0);
        diffuseProps.add(gb);
        opacityProps.add(gb);
        gb.addIdentRow(maskingLbl, masking);
        gb.addRow(d_advMatBtn, 0, GridBagHelper.Anchor.RIGHT);
        gb.addFilledRow(new TitleSeparator(intl("Preview")));
        gb.addIdentRow(jtp, new double[] {1,1}, new int[] {0,0});
        gb.finalizeRows();
        // From here on, every change reported through the Comm re-applies the form to the clone
        // through update.
        d_comm.addObserver(this);
      }

      /**
       * With force false and an image already set, the current image is accepted. Otherwise the
       * dialog's listener is asked to choose one. A false result makes the radio-button handlers
       * fall back to their previous choice.
       */
      private boolean chooseImage(ImageBtn imgBtn, String name, boolean force) {
        if (!force && imgBtn.getImage() != null) {
          return true;
        }
        else {
          return d_parentdlg.getImageBtnListener().chooseNewImage(imgBtn, name);
        }
      }

      /**
       * Live preview. It skips silently while init holds the guard, when there is no clone, and
       * when the data does not validate (no warnings, no changes). Otherwise it applies the form
       * to the clone and repaints both previews.
       */
      @Override
      public void update(Observable o, Object arg) {
        if (!d_lock.tryAcquire()) {
          return;
        }
        try {
          if (d_previewObj == null) {
            return;
          }

          // Because invalid input is skipped, the clone keeps the last valid state, and that state
          // is what a later commit passes on.
          if (!validateData(false, false)) {
            return;
          }
          commit(d_previewObj, true);
          d_preview.repaint();
          d_tiled.repaint();
        }
        finally {
          d_lock.release();
        }
      }

      /**
       * Loads a material into the form. Clearing modified at the end makes any later widget change
       * count as a user edit.
       */
      public void init(IAdvancedMaterial entry) {
        // init is expected to run only while no one holds the guard; when that does not hold and
        // assertions are off, tryAcquire below makes the call return without loading.
        assert(d_lock.availablePermits() == 1);
        if (!d_lock.tryAcquire()) {
          return;
        }
        try {

          // Edits go to a clone, so the original material stays unchanged until commitMaterial
          // runs.
          d_previewObj = entry != null ? entry.clone() : null;

          // The form is enabled only for attributes of type MatAttrs, because every save method
          // casts to MatAttrs.
          setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
          diffuseProps.load(entry);
          opacityProps.load(entry);
          masking.setSelectedItem(
            entry != null
              ? entry.getAttributes().get(IMatAttrs.MASKING)
              : IMatAttrs.MASKING.defVal);

          // With no material, the title reads "No Material" and both sizes show 0 meters.
          if (entry == null) {
            d_title.setText(intl("No Material"));
            d_wid.setValue(new UnitDouble(0, SI.METER));
            d_ht.setValue(new UnitDouble(0, SI.METER));
          }
          else {
            String name = entry.getName();
            d_title.setText(name);
            d_wid.setValue(entry.getWidth());
            d_ht.setValue(entry.getHeight());
          }

          // The previews draw the clone, so they follow the edits made through update.
          d_preview.seIAppearance(d_previewObj);
          d_tiled.seIAppearance(d_previewObj);

          setModified(false);
        }
        finally {
          d_lock.release();
        }
      }

      /**
       * With preview true, the form is written into the given entry (the clone). With preview
       * false, the entry and the clone's current size and attributes go to the dialog's
       * commitMaterial.
       */
      public void commit(IAdvancedMaterial entry, boolean preview) {
        if (preview) {
          apply(entry);
          return;
        }

        // Passes the clone's values, not the form fields, so only changes that were applied by
        // update, or by the advanced dialog, are committed.
        d_parentdlg.commitMaterial(
          entry, d_previewObj.getWidth(), d_previewObj.getHeight(),
          d_previewObj.getAttributes(),
          this);
      }

      /**
       * Writes size, diffuse, opacity and masking in that order. Each step reads the entry's
       * current attributes and stores a new value, so each step builds on the one before.
       */
      protected void apply(IAdvancedMaterial entry) {
        entry.setSize(d_wid.getValue(), d_ht.getValue());
        diffuseProps.save(entry);
        opacityProps.save(entry);

        // MatAttrs.apply returns the attributes to store; they take effect only when set back on
        // the entry.
        MatAttrs attrs = (MatAttrs)entry.getAttributes();
        attrs = attrs.apply(
          IMatAttrs.MASKING, masking.getSelectedItem());
        entry.setAttributes(attrs);
      }

      /**
       * Represents a property of a material.
       */
      public static interface IChannelProps {
        public void load(IAdvancedMaterial entry);
        public void save(IAdvancedMaterial entry);
        public void add(GridBagHelper gbh);
      }

      /**
       * Edits a color channel. The choices are a plain color, a texture image, and, only where the
       * channel allows it, "from diffuse" (redirect) and "from object color" (fade source). Both
       * the color and the image are kept loaded whatever the choice, so switching back restores
       * them.
       */
      public static class ColorChannelProps implements IChannelProps {
        public final MatChannel channel;
        public final String name;
        public final String tooltip;
        public final boolean extend;
        public final ColorButton colorBtn;
        public final ImageBtn texButton;
        private final guiRadioButton colorRB;
        private final guiRadioButton imgRB;
        private final guiRadioButton fromDiffuseRB;
        private final guiRadioButton fromObjRB;

        public ColorChannelProps(
            Comm comm,
            TriFunction<ImageBtn, String, Boolean, Boolean> chooseImage,
            MatChannel channel,
            String name, String tooltip, boolean extend) {
          this.colorRB = new guiRadioButton(intl("Color:"));
          this.colorBtn = cinit(new ColorButton(1));
          this.imgRB = new guiRadioButton(intl("Texture Image:"));
          this.texButton = cinit(new ImageBtn());
          // Radio buttons the channel cannot use are left null and are skipped by the filters
          // below and by load, save and add.
          this.fromDiffuseRB = IMatAttrs.canRedirect(channel)
            ? new guiRadioButton(intl("From Diffuse/Albedo"))
            : null;
          if (fromDiffuseRB != null) {
            fromDiffuseRB
              .setToolTipText(intl("Takes the properties from the Diffuse/Albedo "
                                 + "settings, which may help to improve the "
                                 + "brightness of a material."));
          }
          this.fromObjRB = IMatAttrs.isNonMaterialFadeSourceSupported(channel)
            ? new guiRadioButton(intl("From Object Color"))
            : null;
          if (fromObjRB != null) {
            fromObjRB.setToolTipText(intl("The value is determined by the object color."));
          }
          this.channel = channel;
          this.name = name;
          this.tooltip = tooltip;
          this.extend = extend;

          // Each radio button notifies the Comm when clicked, which drives the editor's live
          // preview.
          Stream.of(colorRB, imgRB, fromDiffuseRB, fromObjRB)
            .filter(c -> c != null)
            .forEach(c -> c.addActionListener(comm));
          ButtonGroup group = guiUtil.group(
            colorRB, imgRB, fromDiffuseRB, fromObjRB);
          // remembers the last non-image choice to fall back to if no image is chosen
          AbstractButton[] prevBtn = new AbstractButton[] {null};
          // prevBtn is a one-element array so the lambdas can update it. It records the last
          // non-image choice, to return to if choosing an image is abandoned.
          theUtil.toStream(group.getElements())
            .forEach(b -> b.addItemListener(e -> {
              if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
              }
              if (b != imgRB) {
                prevBtn[0] = b;
              }
            }));
          // Choosing "Texture Image" with no image set opens the chooser. If the user declines,
          // the previous choice is selected again; if nothing else was chosen before, the image
          // choice stays.
          imgRB.addActionListener(e -> {
            if (!chooseImage.apply(texButton, name, false) && prevBtn[0] != null) {
              prevBtn[0].setSelected(true);
            }
          });
          colorBtn.addObserver(comm);
          // Clicking the image button always opens the chooser, even when an image is already set.
          texButton.addActionListener(e -> chooseImage.apply(texButton, name, true));
          texButton.addObserver(comm, true);
          LinkStatus.link(colorRB, colorBtn);
          LinkStatus.link(imgRB, texButton);
        }

        @Override
        public void load(IAdvancedMaterial entry) {
          if (entry == null) {
            colorBtn.setSelected(true);
            colorBtn.setColor(Color.WHITE);
            texButton.setImage(null);
          }
          else if (channel != null) {
            IMatAttrs attrs = entry.getAttributes();
            Texture diffTex = attrs.getTexture(channel);
            Color color = attrs.getColor(channel);
            colorBtn.setColor(color);
            texButton.setImage(diffTex != null ? diffTex.image : null);
            if (fromDiffuseRB != null
                && attrs.getRedirect(channel) == MatChannel.DIFFUSE) {
              fromDiffuseRB.setSelected(true);
            }
            else if (diffTex != null) {
              imgRB.setSelected(true);
            }
            else if (fromObjRB != null
                && attrs.getFadeSource(channel) == IMatAttrs.ChannelFadeSrc.FROM_VERT_ATTR
                && attrs.getFade(channel) == 0) {
              fromObjRB.setSelected(true);
            }
            else {
              colorRB.setSelected(true);
            }
          }
        }

        @Override
        public void save(IAdvancedMaterial entry) {
          MatAttrs attrs = (MatAttrs)entry.getAttributes();

          Texture oldTex = attrs.getTexture(channel);
          Texture tex = null;
          // A texture is stored only when the image choice is active and an image is set;
          // otherwise null clears it. An existing texture's uvSet is kept, and "uvset" is used
          // when there was none.
          if (imgRB.isSelected() && texButton.getImage() != null) {
            String uvSet = oldTex != null
              ? oldTex.uvSet
              : "uvset";
            tex = Texture.repeated(texButton.getImage(), uvSet);
          }
          Color color = colorBtn.getColor();
          // Alpha is forced to 255, so the stored color is always opaque whatever the color button
          // returns.
          color = new Color(
            color.getRed(), color.getGreen(), color.getBlue(), 255);
          double fade = 1;
          IMatAttrs.ChannelFadeSrc fadeSrc = IMatAttrs.ChannelFadeSrc.FROM_MATERIAL;
          MatChannel redirect = channel;
          // Defaults are fade 1, fade source from the material, and the channel redirected to
          // itself. "From diffuse" changes only the redirect, and "from object" changes only fade
          // and fade source; load tests for exactly these values.
          if (fromDiffuseRB != null && fromDiffuseRB.isSelected()) {
            redirect = MatChannel.DIFFUSE;
          }
          else if (fromObjRB != null && fromObjRB.isSelected()) {
            fade = 0;
            fadeSrc = IMatAttrs.ChannelFadeSrc.FROM_VERT_ATTR;
          }
          if (channel != null) {
            attrs = attrs.applyTexture(channel, tex);
            attrs = attrs.applyColor(channel, color);
            attrs = attrs.applyRedirect(channel, redirect);
            attrs = attrs.applyFade(channel, fade);
            attrs = attrs.applyFadeSrc(channel, fadeSrc);
          }
          entry.setAttributes(attrs);
        }

        @Override
        public void add(GridBagHelper gbh) {
          TitleSeparator title = new TitleSeparator(name);
          title.setToolTipText(tooltip);
          gbh.addFilledRow(title);
          gbh.indent();
          double fill = extend ? 1.0 : 0.0;
          if (fromDiffuseRB != null) {
            gbh.addRow(fromDiffuseRB, 0);
          }
          if (fromObjRB != null) {
            gbh.addRow(fromObjRB, 0);
          }
          gbh.addRow(colorRB, colorBtn, 0, fill);
          gbh.addRow(imgRB, texButton, 0, fill);
          gbh.unindent();
        }
      }

      /**
       * Builds the R/G/B/A combo that chooses which image component supplies a value channel.
       */
      private static guiComboBox<IMatAttrs.Component> newCompCB() {
        Function<String, String> formatTooltip = comp -> String.format(
          intl("The value is taken from the %s color component of the image."), comp);
        return guiUtil.newCombo(
          IMatAttrs.Component.R,
          intl("R"),
          formatTooltip.apply(intl("red")),
          IMatAttrs.Component.G,
          intl("G"),
          formatTooltip.apply(intl("green")),
          IMatAttrs.Component.B,
          intl("B"),
          formatTooltip.apply(intl("blue")),
          IMatAttrs.Component.A,
          intl("A"),
          intl("The value is taken from the alpha component of the image."));
      }

      /**
       * Edits a scalar channel, either as a number or as one component of a texture image. The
       * component combo is visible only when the channel has a component property.
       */
      public static class ValueChannelProps implements IChannelProps {
        public final MatChannel channel;
        public final String name;
        public final String tooltip;
        public final boolean extend;
        public final ImageBtn texButton;
        public final guiComboBox<IMatAttrs.Component> texComp;
        public final ValueField<UnitDouble> valueFld;
        private final UnitDouble d_defValue;
        private final Unit d_nativeUnit;
        private final guiRadioButton imgRB;
        private final guiRadioButton valueRB;

        public ValueChannelProps(
            Comm comm,
            TriFunction<ImageBtn, String, Boolean, Boolean> chooseness,
            MatChannel channel,
            String name, String tooltip, boolean extend,
            IUnitSrc unitType, double defVal, ValueRange<Double> range, Unit nativeUnit) {
          this.imgRB = new guiRadioButton(intl("Texture Image:"));
          this.texButton = cinit(new ImageBtn());
          this.texComp = cinit(newCompCB());
          this.valueRB = new guiRadioButton(intl("Value:"));
          // The range must be a DoubleVR at run time because of this cast; any other ValueRange
          // fails with ClassCastException.
          this.valueFld = cinit(ValueFields.udFld(
            defVal, (DoubleVR)range, nativeUnit, unitType));
          this.channel = channel;
          this.name = name;
          this.tooltip = tooltip;
          this.extend = extend;
          this.texComp.setVisible(IMatAttrs.getCompProp(channel) != null);
          this.d_nativeUnit = nativeUnit;
          // Default shown when no material is loaded, or when the channel is driven by a texture.
          this.d_defValue = new UnitDouble(defVal, nativeUnit);
          valueRB.addActionListener(comm);
          imgRB.addActionListener(comm);
          // Choosing "Texture Image" with no image set opens the chooser, and declining returns to
          // "Value".
          imgRB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              if (!chooseness.apply(texButton, name, false)) {
                valueRB.setSelected(true);
              }
            }
          });
          new guiButtonGroup(valueRB, imgRB);
          valueFld.addValueCommitListener(comm);
          texButton.addActionListener(e -> chooseness.apply(texButton, name, true));
          texButton.addObserver(comm, false);
          LinkStatus.link(valueRB, valueFld);
          LinkStatus.link(imgRB, texButton, texComp);
          valueFld.setPreferredSize(new Dimension(
            texButton.getPreferredSize().width, valueFld.getPreferredSize().height));
        }

        @Override
        public void load(IAdvancedMaterial entry) {
          if (entry == null) {
            valueFld.setValue(d_defValue);
            texButton.setImage(null);
            texComp.setSelectedItem(IMatAttrs.Component.R);
          }
          else if (channel != null) {
            IMatAttrs attrs = entry.getAttributes();
            Texture diffTex = attrs.getTexture(channel);
            double value = attrs.getValue(channel);
            if (diffTex == null) {
              valueRB.setSelected(true);
              valueFld.setValue(new UnitDouble(value, d_nativeUnit));
              texButton.setImage(null);
            }
            else {
              imgRB.setSelected(true);
              valueFld.setValue(d_defValue);
              texButton.setImage(diffTex != null ? diffTex.image : null);
            }
            IMatAttrs.Component comp = attrs.getTexComp(channel);
            if (comp != null) {
              texComp.setSelectedItem(attrs.getTexComp(channel));
            }
          }
        }

        @Override
        public void save(IAdvancedMaterial entry) {
          MatAttrs attrs = (MatAttrs)entry.getAttributes();

          Texture oldTex = attrs.getTexture(channel);
          Texture tex = null;
          if (imgRB.isSelected() && texButton.getImage() != null) {
            String uvSet = oldTex != null
              ? oldTex.uvSet
              : "uvset";
            tex = Texture.repeated(texButton.getImage(), uvSet);
          }
          UnitDouble value = valueFld.getValue();
          if (channel != null) {
            attrs = attrs.applyTexture(channel, tex);
            attrs = attrs.applyTexComp(channel, texComp.getSelectedItem());
            attrs = attrs.applyValue(channel, value.getValue(d_nativeUnit));
          }
          entry.setAttributes(attrs);
        }

        @Override
        public void add(GridBagHelper gbh) {
          TitleSeparator title = new TitleSeparator(name);
          title.setToolTipText(tooltip);
          gbh.addFilledRow(title);
          gbh.indent();
          if (extend) {
            gbh.addRow(valueRB, valueFld, 0, 1.0);
            gbh.addRow(imgRB, texButton, 1.0, texComp);
          }
          else {
            gbh.addRow(valueRB, valueFld, 0);
            gbh.addRow(imgRB, texButton, texComp);
          }
          gbh.unindent();
        }
      }

      /**
       * Edits a single double property that has no texture. The field's range comes from the
       * property's own range, which must be a DoubleVR.
       */
      public static class ValueOnlyChannelProps implements IChannelProps {
        public final IMatAttrs.MatProp<Double> prop;
        public final String name;
        public final boolean extend;
        public final guiLabel label;
        public final ValueField<UnitDouble> valueFld;
        private final UnitDouble d_defValue;
        private final Unit d_nativeUnit;

        public ValueOnlyChannelProps(
            Comm comm, IMatAttrs.MatProp<Double> prop, String name, boolean extend,
            IUnitSrc unitType, double defVal, Unit nativeUnit) {
          this.label = new guiLabel(name);
          this.valueFld = cinit(ValueFields.udFld(
            defVal, (DoubleVR)prop.range, nativeUnit, unitType));
          this.prop = prop;
          this.name = name;
          this.extend = extend;
          this.d_nativeUnit = nativeUnit;
          this.d_defValue = new UnitDouble(defVal, nativeUnit);
          valueFld.addValueCommitListener(comm);
        }

        /**
         * A null entry resets the field to the default; otherwise the stored double is shown in
         * the native unit.
         */
        @Override
        public void load(IAdvancedMaterial entry) {
          if (entry == null) {
            valueFld.setValue(d_defValue);
          }
          else if (prop != null) {
            IMatAttrs attrs = entry.getAttributes();
            double value = attrs.get(prop).doubleValue();
            valueFld.setValue(new UnitDouble(value, d_nativeUnit));
          }
        }

        @Override
        public void save(IAdvancedMaterial entry) {
          MatAttrs attrs = (MatAttrs)entry.getAttributes();
          UnitDouble value = valueFld.getValue();
          if (prop != null) {
            attrs = attrs.apply(prop, value.getValue(d_nativeUnit));
          }
          entry.setAttributes(attrs);
        }

        @Override
        public void add(GridBagHelper gbh) {
          gbh.indent();
          if (extend) {
            gbh.addRow(label, valueFld, 0, 1.0);
          }
          else {
            gbh.addRow(label, valueFld, 0);
          }
          gbh.unindent();
        }
      }

      /**
       * Checkbox for one bit of OPTIONS. Saving changes only that bit: for example, with options 9
       * and bit 16, checked gives 25 and unchecked leaves 9.
       */
      public static class FlagChannelProps implements IChannelProps {
        private final int optflag;
        public final guiCheckBox valueFld;

        public FlagChannelProps(
            Comm comm, int optflag, String name) {
          this.optflag = optflag;
          this.valueFld = new guiCheckBox(name);
          valueFld.addActionListener(comm);
        }

        @Override
        public void load(IAdvancedMaterial entry) {
          if (entry == null) {
            valueFld.setSelected(false);
          }
          else {
            IMatAttrs attrs = entry.getAttributes();
            boolean value = (attrs.getOptions() & optflag) != 0;
            valueFld.setSelected(value);
          }
        }

        @Override
        public void save(IAdvancedMaterial entry) {
          MatAttrs attrs = (MatAttrs)entry.getAttributes();
          int currentOptions = attrs.getOptions();
          if (valueFld.isSelected()) {
            attrs = attrs.apply(IMatAttrs.OPTIONS, currentOptions | optflag);
            entry.setAttributes(attrs);
          }
          else {
            attrs = attrs.apply(IMatAttrs.OPTIONS, currentOptions & ~optflag);
            entry.setAttributes(attrs);
          }
        }

        @Override
        public void add(GridBagHelper gbh) {
          gbh.indent();
            gbh.addRow(valueFld, 0);
          gbh.unindent();
        }
      }

      /**
       * Texture-only channel with the choices "None" or an image. Changing the component combo
       * also notifies the Comm.
       */
      public static class TextureChannelProps implements IChannelProps {
        public final MatChannel channel;
        public final String name;
        public final String tooltip;
        public final boolean extend;
        public final ImageBtn texButton;
        public final guiComboBox<IMatAttrs.Component> texComp;
        private final guiRadioButton noneRB;
        private final guiRadioButton imgRB;

        public TextureChannelProps(
          Comm comm,
          TriFunction<ImageBtn, String, Boolean, Boolean> chooseImage,
          MatChannel channel, String name , String tooltip, boolean extend) {
          this.noneRB = new guiRadioButton(intl("None"));
          this.imgRB = new guiRadioButton(intl("Texture Image:"));
          this.texButton = cinit(new ImageBtn());
          this.texComp = cinit(newCompCB());
          this.channel = channel;
          this.name = name;
          this.tooltip = tooltip;
          this.extend = extend;
          this.texComp.setVisible(IMatAttrs.getCompProp(channel) != null);
          noneRB.addActionListener(comm);
          imgRB.addActionListener(comm);
          imgRB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              if (!chooseImage.apply(texButton, name, false)) {
                noneRB.setSelected(true);
              }
            }
          });
          new guiButtonGroup(noneRB, imgRB);
          texButton.addActionListener(e -> chooseImage.apply(texButton, name, true));
          texButton.addObserver(comm, false);
          texComp.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
              comm.touch(e);
            }
          });
          LinkStatus.link(imgRB, texButton, texComp);
        }

        @Override
        public void load(IAdvancedMaterial entry) {
          if (entry == null) {
            noneRB.setSelected(true);
            texButton.setImage(null);
          }
          else {
            IMatAttrs attrs = entry.getAttributes();
            Texture diffTex = attrs.getTexture(channel);
            if (diffTex == null) {
              texButton.setImage(null);
              noneRB.setSelected(true);
              texComp.setSelectedItem(IMatAttrs.Component.R);
            }
            else {
              imgRB.setSelected(true);
              texButton.setImage(diffTex != null ? diffTex.image : null);
              IMatAttrs.Component comp = attrs.getTexComp(channel);
              if (comp != null) {
                texComp.setSelectedItem(comp);
              }
            }
          }
        }

        /**
         * An image is stored when "None" is not selected and an image is set; otherwise the
         * texture is cleared. An existing uvSet is kept.
         */
        @Override
        public void save(IAdvancedMaterial entry) {
          MatAttrs attrs = (MatAttrs)entry.getAttributes();

          Texture oldTex = attrs.getTexture(channel);
          Texture tex = null;
          if (!noneRB.isSelected() && texButton.getImage() != null) {
            String uvSet = oldTex != null
              ? oldTex.uvSet
              : "uvset";
            tex = Texture.repeated(texButton.getImage(), uvSet);
          }
          if (channel != null) {
            attrs = attrs.applyTexture(channel, tex);
            attrs = attrs.applyTexComp(channel, texComp.getSelectedItem());
          }
          entry.setAttributes(attrs);
        }

        @Override
        public void add(GridBagHelper gbh) {
          TitleSeparator title = new TitleSeparator(name);
          title.setToolTipText(tooltip);
          gbh.addFilledRow(title);
          gbh.indent();
          if (extend) {
            gbh.addRow(noneRB, 0, 1.0);
            gbh.addRow(imgRB, texButton, 1.0, texComp);
          }
          else {
            gbh.addRow(noneRB, 0);
            gbh.addRow(imgRB, texButton, texComp);
          }
          gbh.unindent();
        }
      }

      /**
       * Switches between two groups of properties through a combo and a CardLayout. The choice is
       * stored in one OPTIONS bit: clear for the first group, set for the second. load fills both
       * groups, but save writes only the chosen group.
       */
      public static class SwapChannelProps implements IChannelProps {
        private final int optflag;
        private final String name;
        private final List<IChannelProps> option1;
        private final List<IChannelProps> option2;
        private final guiComboBox<String> combo;
        private final ItemListener comboModifedListener;
        private final CardLayout cardLayout = new CardLayout();
        private final guiPanel cardPanel;

        public SwapChannelProps(
            Comm comm,
            int optflag, String name,
            List<IChannelProps> option1, String option1Key,
            List<IChannelProps> option2, String option2Key) {
          this.optflag = optflag;
          this.name = name;
          this.option1 = option1;
          this.option2 = option2;

          // put components in each card
          guiPanel option1Card = new guiPanel(new GridBagLayout());
          guiPanel option2Card = new guiPanel(new GridBagLayout());
          cardPanel = new guiPanel(cardLayout);
          cardPanel.add(option1Card, option1Key);
          cardPanel.add(option2Card, option2Key);
          GridBagHelper g1 = new GridBagHelper(option1Card);
          GridBagHelper g2 = new GridBagHelper(option2Card);

          // Each group is laid out in its own card, and vertical glue keeps its rows at the top.
          for (IChannelProps channel : option1) {
            channel.add(g1);
          }
          GridBagUtil.addVerticalGlue(g1.getPanel());
          for (IChannelProps channel : option2) {
            channel.add(g2);
          }
          GridBagUtil.addVerticalGlue(g2.getPanel());

          cardLayout.show(cardPanel, option1Key);

          String[] options = new String[] {option1Key, option2Key};
          combo = new guiComboBox<>(options);
          // Shows the card that matches the selected key. It runs for both selection and
          // deselection events, which is harmless because showing the same card twice changes
          // nothing.
          combo.addItemListener(
            new ItemListener() {
              @Override
              public void itemStateChanged(ItemEvent e) {
                if(combo.getSelectedItem().equals(option1Key)) {
                  cardLayout.show(cardPanel, option1Key);
                }
                else if (combo.getSelectedItem().equals(option2Key)) {
                  cardLayout.show(cardPanel, option2Key);
                }
              }
            }
          );
          // Kept separately so that load can attach it after setting the index; the initial
          // selection therefore does not notify the Comm.
          comboModifedListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
              comm.touch(e);
            }
          };
        }

        @Override
        public void load(IAdvancedMaterial entry) {
          if ((entry.getAttributes().getOptions() & optflag) == 0) {
            combo.setSelectedIndex(0);
          }
          else {
            combo.setSelectedIndex(1);
          }
          combo.addItemListener(comboModifedListener);
          for (IChannelProps channel : option1) {
            channel.load(entry);
          }
          for (IChannelProps channel : option2) {
            channel.load(entry);
          }
        }

        @Override
        public void save(IAdvancedMaterial entry) {
          if (combo.getSelectedIndex() == 0) {
            for (IChannelProps channel : option1) {
              channel.save(entry);
            }
            MatAttrs attrs = (MatAttrs)entry.getAttributes();
            int currentOptions = attrs.getOptions();
            attrs = attrs.apply(
              IMatAttrs.OPTIONS, currentOptions & ~optflag);
            entry.setAttributes(attrs);
          }
          else {
            for (IChannelProps channel : option2) {
              channel.save(entry);
            }
            MatAttrs attrs = (MatAttrs)entry.getAttributes();
            int currentOptions = attrs.getOptions();
            attrs = attrs.apply(
              IMatAttrs.OPTIONS, currentOptions | optflag);
            entry.setAttributes(attrs);
          }
        }

        @Override
        public void add(GridBagHelper gbh) {
          JLabel title = new JLabel(name);
          gbh.addRow(title, combo, 0, 1.0);
          gbh.indent();
          gbh.addRow(cardPanel, 0, 1.0);
          gbh.unindent();
        }
      }

      /**
       * Modal sub-dialog that edits the editor's clone in place. OK and Apply both save into it,
       * and any notification from its own Comm marks the dialog modified.
       */
      public static class AdvancedMaterialsDlg
          extends guiDialog implements DlgListener, Observer {

        private static final long serialVersionUID = 1L;
        private final guiComboBox<IMatAttrs.Workflow> workflowCB;
        private final ColorChannelProps ambientProps;
        private final ColorChannelProps emissiveProps;
        private final TextureChannelProps normalProps;
        private final FlagChannelProps normalTypeProp;
        private final TextureChannelProps bumpProps;
        private final ValueOnlyChannelProps bumpScaleProps;
        private final SwapChannelProps normalBumpProps;
        private final TextureChannelProps parallaxProps;
        private final ValueOnlyChannelProps parallaxScaleProps;
        private final FlagChannelProps parallaxUseHeightProps;
        private final ValueChannelProps metallicProps;
        private final ValueChannelProps shininessProps;
        private final ColorChannelProps specularPropsBasic;
        private final SwapChannelProps roughGlossPropsMetallic;
        private final ValueChannelProps ambientOcclusionPropsMetallic;
        private final FlagChannelProps invertAoPropsMetallic;
        private final ColorChannelProps specularPropsSpecular;
        private final SwapChannelProps roughGlossPropsSpecular;
        private final ValueChannelProps ambientOcclusionPropsSpecular;
        private final FlagChannelProps invertAoPropsSpecular;
        /**
         * Comm owned by this dialog, shared by every property group created below.
         */
        private final Comm d_comm = new Comm();
        private final IAdvancedMaterial entry;

        public AdvancedMaterialsDlg(
            Window parent,
            TriFunction<ImageBtn, String, Boolean, Boolean> chooseness,
            IAdvancedMaterial entry) {
          super(parent, intl("Advanced Materials"), OK | APPLY | CANCEL);
          this.entry = entry;

          // Unitless and percentage sources for the value fields, so they do not depend on the
          // main dialog's unit hooks.
          ConstantUnitSrc unitless = new ConstantUnitSrc(Unit.ONE);
          ConstantUnitSrc percent = new ConstantUnitSrc(NonSI.PERCENT);

          d_comm.addObserver(this);

          ambientProps = new ColorChannelProps(
              d_comm, chooseness, MatChannel.AMBIENT, intl("Ambient"),
            intl("Ambient defines the ambient lighting applied to the material."),
              true);
          emissiveProps = new ColorChannelProps(
              d_comm, chooseness, MatChannel.EMISSIVE, intl("Emissive"),
            intl("Emissive defines how much light the material emits."), true);
          normalProps = new TextureChannelProps(
              d_comm, chooseness, MatChannel.NORMAL, intl("Normal"),
            intl("Normal maps add detail by varying the shading of a material."),
              true);
          // Bit 16 is toggled by this checkbox; it is the same bit newAttrs sets on new materials.
          normalTypeProp = new FlagChannelProps(
              d_comm, 16, intl("Y-Down (DirectX) Normals"));
          LinkStatus.link(normalProps.noneRB, true, normalTypeProp.valueFld);
          bumpProps = new TextureChannelProps(
              d_comm, chooseness, MatChannel.BUMP, intl("Bump"),
            intl("Bump maps add detail by varying the shading of a material."), true);
          bumpScaleProps = new ValueOnlyChannelProps(
              d_comm, IMatAttrs.BUMP_SCALE, intl("Bump Scale:"), true, unitless, 1, Unit.ONE);
          LinkStatus.link(bumpProps.noneRB, true, bumpScaleProps.label, bumpScaleProps.valueFld);
          // Bit 8 is clear for the Normal group and set for the Bump group, following
          // SwapChannelProps.save.
          normalBumpProps = new SwapChannelProps(
              d_comm, 8, intl("Normal/Bump:"),
              Arrays.asList(normalProps, normalTypeProp), intl("Normal"),
              Arrays.asList(bumpProps, bumpScaleProps), intl("Bump"));
          parallaxProps = new TextureChannelProps(
              d_comm, chooseness, MatChannel.PARALLAX, intl("Displacement/Height"),
            intl("Displacement/Height maps add an illusion of depth to a material."),
              true);
          parallaxScaleProps = new ValueOnlyChannelProps(
              d_comm, IMatAttrs.PARALLAX_SCALE, intl("Parallax Scale:"), true, unitless, 0.05, Unit.ONE);
          // Bit 32 records the parallax invert checkbox.
          parallaxUseHeightProps = new FlagChannelProps(
              d_comm, 32, intl("Invert Parallax (Height)"));
          LinkStatus.link(parallaxProps.noneRB, true, parallaxScaleProps.label, parallaxScaleProps.valueFld);
          LinkStatus.link(parallaxProps.noneRB, true, parallaxUseHeightProps.valueFld);

          // basic workflow parameters
          specularPropsBasic = new ColorChannelProps(
              d_comm, chooseness, MatChannel.SPECULAR, intl("Specular"),
            intl("Specular defines how reflective a material is."), true);
          // Shininess starts at 0 and uses the range of the SHININESS property. It belongs to the
          // basic specular workflow together with the specular color above it.
          shininessProps = new ValueChannelProps(
              d_comm, chooseness, MatChannel.SHININESS, intl("Shininess"),
            intl("Shininess defines how shiny a material is."), true, unitless, 0, IMatAttrs.SHININESS.range, Unit.ONE);

          // metallic workflow parameters
          metallicProps = new ValueChannelProps(
              d_comm, chooseness, MatChannel.METALLIC, intl("Metallic"),
            intl("Metallic defines whether a material is metallic or not."), true,
              percent, 0, DoubleVR.between(0., 1., true, true), Unit.ONE);
          // Roughness and glossiness both default to 1.0 within [0, 1]. The swap below keeps bit 4
          // clear for Roughness and sets it for Glossiness.
          ValueChannelProps roughnessPropsMetallic = new ValueChannelProps(
              d_comm, chooseness, MatChannel.ROUGHNESS, intl("Roughness"),
            intl("Roughness defines how rough a material's microsurface is."), true,
              percent, 1.0, DoubleVR.between(0., 1., true, true), Unit.ONE);
          ValueChannelProps glossinessPropsMetallic = new ValueChannelProps(
              d_comm, chooseness, MatChannel.GLOSSINESS, intl("Glossiness"),
            intl("Glossiness defines how smooth a material's microsurface is."), true,
              percent, 1.0, DoubleVR.between(0., 1., true, true), Unit.ONE);
          roughGlossPropsMetallic = new SwapChannelProps(
              d_comm, 4, intl("Roughness/Glossiness:"),
              Collections.singletonList(roughnessPropsMetallic), intl("Roughness"),
              Collections.singletonList(glossinessPropsMetallic), intl("Glossiness"));
          ambientOcclusionPropsMetallic = new ValueChannelProps(
            d_comm, chooseness,
            MatChannel.AMBIENT_OCCLUSION, intl("Ambient Occlusion"),
            intl("Ambient Occlusion provides extra shading for the material."), true,
            percent, 1, DoubleVR.between(0., 1., true, true), Unit.ONE);
          // Builds one invert checkbox (bit 64) per PBR workflow, each paired with its own
          // ambient-occlusion group; both workflows toggle the same bit.
          Function<ValueChannelProps, FlagChannelProps> newInvertAoProps
            = (aoProps) -> {
            FlagChannelProps invertAoProps = new FlagChannelProps(
                d_comm, 64, intl("Invert Ambient Occlusion"));
            invertAoProps.valueFld
              .setToolTipText(
                "<html>"+intl("Treats values in the ambient occlusion texture as if they are the amount of<br>"
                           +"occlusion rather than the amount of visible light."));
            LinkStatus.link(aoProps.imgRB, invertAoProps.valueFld);
            return invertAoProps;
          };
          invertAoPropsMetallic = newInvertAoProps.apply(ambientOcclusionPropsMetallic);

          // specular workflow parameters
          specularPropsSpecular = new ColorChannelProps(
              d_comm, chooseness, MatChannel.SPECULAR, intl("Specular"),
            intl("Specular defines how reflective a material is."), true);
          // The specular PBR workflow gets its own copies of these widgets, so its card and the
          // metallic card keep separate values.
          ValueChannelProps roughnessPropsSpecular = new ValueChannelProps(
              d_comm, chooseness, MatChannel.ROUGHNESS, intl("Roughness"),
            intl("Roughness defines how rough a material's microsurface is."), true,
              percent, 1.0, DoubleVR.between(0., 1., true, true), Unit.ONE);
          ValueChannelProps glossinessPropsSpecular = new ValueChannelProps(
              d_comm, chooseness, MatChannel.GLOSSINESS, intl("Glossiness"),
            intl("Glossiness defines how smooth a material's microsurface is."), true,
              percent, 1.0, DoubleVR.between(0., 1., true, true), Unit.ONE);
          roughGlossPropsSpecular = new SwapChannelProps(
              d_comm, 4, intl("Roughness/Glossiness:"),
              Collections.singletonList(roughnessPropsSpecular), intl("Roughness"),
              Collections.singletonList(glossinessPropsSpecular), intl("Glossiness"));
          ambientOcclusionPropsSpecular = new ValueChannelProps(
            d_comm, chooseness,
            MatChannel.AMBIENT_OCCLUSION, intl("Ambient Occlusion"),
            intl("Ambient Occlusion provides extra shading for the material."), true,
            percent, 1, DoubleVR.between(0., 1., true, true), Unit.ONE);
          invertAoPropsSpecular = newInvertAoProps.apply(ambientOcclusionPropsSpecular);

          // Only the selected workflow's properties are saved; see save.
          workflowCB = guiUtil.newCombo(
              IMatAttrs.Workflow.SPECULAR, intl("Specular (Basic)"),
              IMatAttrs.Workflow.METALLIC, intl("Metallic (PBR)"),
              IMatAttrs.Workflow.SPECULAR_PBR, intl("Specular (PBR)"));

          addDlgListener(this);
          guiPanel panel = new guiPanel();
          GridBagHelper gb = new GridBagHelper(panel);
          ambientProps.add(gb);
          emissiveProps.add(gb);
          normalBumpProps.add(gb);
          gb.addFilledRow(new TitleSeparator(intl("Parallax:")));
          gb.indent();
            parallaxProps.add(gb);
            parallaxScaleProps.add(gb);
            parallaxUseHeightProps.add(gb);
          gb.unindent();
          gb.addRow(intl("Workflow:"), workflowCB, 0, 1.0);
          CardLayout cardLayout = new CardLayout();
          guiPanel cardPanel = new guiPanel(cardLayout);
          // Shows the card named after the workflow enum and marks the dialog modified. load's
          // setSelectedItem can also reach this listener.
          workflowCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
              cardLayout.show(cardPanel, workflowCB.getSelectedItem().name());
              this.setModified(true);
            }
          });
          // One card per Workflow value, named by name() so the combo listener can find it. Each
          // card's helper starts indented.
          Map<IMatAttrs.Workflow, GridBagHelper> wfgb = new HashMap<>();
          for (IMatAttrs.Workflow wf : IMatAttrs.Workflow.values()) {
            guiPanel card = new guiPanel(new GridBagLayout());
            cardPanel.add(card, wf.name());
            GridBagHelper g1 = new GridBagHelper(card);
            g1.indent();
            wfgb.put(wf, g1);
          }

          // Fills the three cards: basic specular, metallic, and specular PBR. Glue keeps each
          // card's rows at the top.
          GridBagHelper g1 = wfgb.get(IMatAttrs.Workflow.SPECULAR);
          specularPropsBasic.add(g1);
          shininessProps.add(g1);
          GridBagUtil.addVerticalGlue(g1.getPanel());
          GridBagHelper g2 = wfgb.get(IMatAttrs.Workflow.METALLIC);
          metallicProps.add(g2);
          roughGlossPropsMetallic.add(g2);
          ambientOcclusionPropsMetallic.add(g2);
          invertAoPropsMetallic.add(g2);
          GridBagUtil.addVerticalGlue(g2.getPanel());
          GridBagHelper g3 = wfgb.get(IMatAttrs.Workflow.SPECULAR_PBR);
          specularPropsSpecular.add(g3);
          roughGlossPropsSpecular.add(g3);
          ambientOcclusionPropsSpecular.add(g3);
          invertAoPropsSpecular.add(g3);
          GridBagUtil.addVerticalGlue(g3.getPanel());

          Container content = super.getDialogPane();
          content.setLayout(new GridBagLayout());
          // The shared sections sit above the workflow cards; both stretch horizontally.
          GridBagUtil.add(content, panel, 0, 0, 3, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0);
          GridBagUtil.add(content, cardPanel, 0, 1, 3, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0);
          // Loading runs last, once every widget and listener exists.
          load();
        }

        /**
         * Any Comm notification from the widgets marks the dialog modified.
         */
        @Override
        public void update(Observable o, Object arg) {
          setModified(true);
        }

        /**
         * Loads the widgets of every workflow, not just the current one, so switching workflows
         * shows values from the stored attributes.
         */
        private void load() {
          setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
          ambientProps.load(entry);
          emissiveProps.load(entry);
          normalBumpProps.load(entry);
          parallaxProps.load(entry);
          parallaxScaleProps.load(entry);
          parallaxUseHeightProps.load(entry);
          workflowCB.setSelectedItem(entry.getAttributes().getWorkflow());
          specularPropsBasic.load(entry);
          shininessProps.load(entry);
          metallicProps.load(entry);
          roughGlossPropsMetallic.load(entry);
          ambientOcclusionPropsMetallic.load(entry);
          invertAoPropsMetallic.load(entry);
          specularPropsSpecular.load(entry);
          roughGlossPropsSpecular.load(entry);
          ambientOcclusionPropsSpecular.load(entry);
          invertAoPropsSpecular.load(entry);
        }

        /**
         * Saves the shared sections first, then stores the workflow, then only that workflow's
         * widgets, then removes unused textures. The workflow is stored before the switch reads it
         * back.
         */
        private void save() {
          ambientProps.save(entry);
          emissiveProps.save(entry);
          normalBumpProps.save(entry);
          parallaxProps.save(entry);
          parallaxScaleProps.save(entry);
          parallaxUseHeightProps.save(entry);
          MatAttrs attrs = (MatAttrs)entry.getAttributes();
          entry.setAttributes(attrs.applyWorkflow(workflowCB.getSelectedItem()));
          // Widgets of the workflows that are not selected are not written, so their values are
          // lost unless they match what is already stored.
          switch (entry.getAttributes().getWorkflow()) {
          case SPECULAR:
            specularPropsBasic.save(entry);
            shininessProps.save(entry);
            break;
          case METALLIC:
            metallicProps.save(entry);
            roughGlossPropsMetallic.save(entry);
            ambientOcclusionPropsMetallic.save(entry);
            invertAoPropsMetallic.save(entry);
            break;
          case SPECULAR_PBR:
            specularPropsSpecular.save(entry);
            roughGlossPropsSpecular.save(entry);
            ambientOcclusionPropsSpecular.save(entry);
            invertAoPropsSpecular.save(entry);
            break;
          default:
            break;
          }

          // remove textures of channels the selected options and workflow don't use
          MatAttrs attrs1 = (MatAttrs)entry.getAttributes();
          // Drops textures that the current choices do not use. For example, with bit 8 set
          // (Bump), bit 4 set (Glossiness) and the METALLIC workflow, the normal, roughness,
          // specular and shininess textures are cleared.
          if ((attrs1.getOptions()&8) != 0) {
            attrs1 = attrs1.applyTexture(MatChannel.NORMAL, null);
          }
          else {
            attrs1 = attrs1.applyTexture(MatChannel.BUMP, null);
          }
          if ((attrs1.getOptions()&4) != 0) {
            attrs1 = attrs1.applyTexture(MatChannel.ROUGHNESS, null);
          }
          else {
            attrs1 = attrs1.applyTexture(MatChannel.GLOSSINESS, null);
          }
          // Each workflow clears the textures of the channels that belong only to the other
          // workflows.
          switch (attrs1.getWorkflow()) {
          case SPECULAR:
            attrs1 = attrs1.applyTexture(MatChannel.METALLIC, null);
            attrs1 = attrs1.applyTexture(MatChannel.ROUGHNESS, null);
            attrs1 = attrs1.applyTexture(MatChannel.GLOSSINESS, null);
            attrs1 = attrs1.applyTexture(MatChannel.AMBIENT_OCCLUSION, null);
            break;
          case METALLIC:
            attrs1 = attrs1.applyTexture(MatChannel.SPECULAR, null);
            attrs1 = attrs1.applyTexture(MatChannel.SHININESS, null);
            break;
          case SPECULAR_PBR:
            attrs1 = attrs1.applyTexture(MatChannel.SHININESS, null);
            attrs1 = attrs1.applyTexture(MatChannel.METALLIC, null);
            break;
          default:
            break;
          }
          entry.setAttributes(attrs1);
        }

        /**
         * Adds one rule to the inherited checks: a parallax image needs the active normal/bump
         * choice to have its image option selected. The radio buttons are checked, not whether an
         * image is actually set.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
          if (!super.validateData(showWarn, allowModify)) {
            return false;
          }
          if (parallaxProps.imgRB.isSelected()) {
            // Index 0 is the Normal card, so any other index means the Bump card's "None" option
            // is checked.
            if (normalBumpProps.combo.getSelectedIndex() != 0) {
              if (bumpProps.noneRB.isSelected()) {
                if (showWarn) {
                  JOptionPane.showMessageDialog(
                      this,
                      intl("Parallax maps will create incorrect lighting "
                         + "without a bump or normal map."),
                      intl("Material Warning"),
                      JOptionPane.WARNING_MESSAGE);
                }
                return false;
              }
            }
            else if (normalProps.noneRB.isSelected()) {
              if (showWarn) {
                JOptionPane.showMessageDialog(
                  this,
                  intl("Parallax maps will create incorrect lighting "
                     + "without a bump or normal map."),
                  intl("Material Warning"),
                  JOptionPane.WARNING_MESSAGE);
              }
              return false;
            }
          }
          return true;
        }

        /**
         * OK and Apply both save straight into the clone; the editor then compares its attributes
         * after OK to decide whether it is modified.
         */
        @Override
        public void applyPressed() {
          save();
        }

        @Override
        public void okPressed() {
          applyPressed();
        }

        @Override
        public void resetPressed() {
        }

        @Override
        public void cancelPressed() {
        }

        @Override
        public void closePressed() {
        }

        @Override
        public void helpPressed() {
        }
      }
    }

  /**
   * Shows an error dialog parented to this dialog with the given message and exception.
   */
  protected void showException(Exception e, String msg) {
    guiUtil.showError(this, intl("Error"), msg, e);
  }

  /**
   * Draws one channel of a material: a message when there is no material, the texture image when
   * the channel has one, and otherwise the channel's color. Subclasses decide how each case is
   * drawn.
   */
  private static abstract class AImagePanel extends guiPanel {
    private static final long serialVersionUID = 1L;

    protected IAdvancedMaterial d_choice;
    protected final MatChannel d_channel;

    public AImagePanel(MatChannel channel) {
      this.d_channel = channel;
    }

    /**
     * Sets the material to draw and repaints; the editor passes its clone, so the preview follows
     * the edits.
     */
    public void seIAppearance(IAdvancedMaterial mat) {
      this.d_choice = mat;
      repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g2d = (Graphics2D)g;
      if (d_choice == null) {
        paintEmpty(g2d);
      }
      else if (d_choice.getAttributes().getTexture(d_channel) != null) {
        Texture tex = d_choice.getAttributes().getTexture(d_channel);
        // Images load asynchronously. If loading is not finished, a repaint is scheduled on the
        // event thread for when it completes, and this paint shows only the background.
        CompletableFuture<BufferedImage> fimg = guiUtil.getBufferedImage(tex.image);
        if (!fimg.isDone()) {
          fimg.thenAccept(
            img -> {
              SwingUtilities.invokeLater(
                () -> {
                  if (this.isDisplayable()) {
                    this.repaint();
                  }
                }
              );
            });
          return;
        }

        // Any failure while reading the finished image is ignored, leaving the panel blank.
        try {
          // note: get() should not fail at this point, but it's allowed to
          BufferedImage img = fimg.get();
          paintTexture(g2d, img);
        }
        catch (Throwable e) {
          // ignore
        }
      }
      else {
        // With no texture, the channel's color is drawn.
        Color color = d_choice.getAttributes().getColor(d_channel);
        paintColor(g2d, color);
      }
    }

    protected abstract void paintEmpty(Graphics2D g2d);
    protected abstract void paintTexture(Graphics2D g2d, BufferedImage img);
    protected abstract void paintColor(Graphics2D g2d, Color color);
  }

  private static class ImagePanel extends AImagePanel {
    private static final long serialVersionUID = 1L;

    public ImagePanel(MatChannel channel) {
      super(channel);
    }

    /**
     * Centers the message in the panel, using the string bounds to offset the drawing point by
     * half the text size.
     */
    @Override
    protected void paintEmpty(Graphics2D g2d) {
      Rectangle visrect = this.getBounds();
      FontMetrics fm = g2d.getFontMetrics();

      String str = intl("No Material");
      Rectangle2D bnds = fm.getStringBounds(str, g2d);
      int x = visrect.width/2 - (int)(bnds.getWidth()/2);
      int y = visrect.height/2 - (int)(bnds.getHeight()/2);

      g2d.setColor(Color.BLACK);
      g2d.drawString(str, x, y);
    }

    /**
     * Scales only down to fit, never up, and centers the result. For example, an 800x600 image in
     * a 400x300 panel gets scale 0.5 and fills the panel, while a 200x100 image stays at scale 1
     * and is offset by (100, 100).
     */
    @Override
    protected void paintTexture(Graphics2D g2d, BufferedImage img) {
      int wid = img.getWidth(), ht = img.getHeight();
      double sx = Math.min(1.0, (double)this.getWidth()/wid), sy = Math.min(1.0, (double)this.getHeight()/ht);
      double scale = Math.min(sx, sy);
      double swid = scale * wid, sht = scale * ht;
      double tx = Math.max(0, (this.getWidth()-swid)/2);
      double ty = Math.max(0, (this.getHeight()-sht)/2);

      AffineTransform xform = new AffineTransform();
      xform.translate(tx, ty);
      xform.scale(scale, scale);

      g2d.drawImage(img, xform, this);
    }

    @Override
    protected void paintColor(Graphics2D g2d, Color color) {
      // Draws a fixed 128x128 swatch centered in the panel, whatever the panel's size.
      double wid = 128;
      double ht = 128;
      double centerx = this.getWidth() * 0.5;
      double centery = this.getHeight() * 0.5;
      g2d.setColor(color);
      g2d.fillRect((int)Math.round(centerx-wid*0.5), (int)Math.round(centery-ht*0.5), (int)wid, (int)ht);
    }
  }

  private static class TiledPanel extends AImagePanel {
    private static final long serialVersionUID = 1L;

    public TiledPanel(MatChannel channel) {
      super(channel);
    }

    @Override
    protected void paintEmpty(Graphics2D g2d) {
      Rectangle visrect = this.getBounds();
      FontMetrics fm = g2d.getFontMetrics();

      String str = intl("No Material");
      Rectangle2D bnds = fm.getStringBounds(str, g2d);
      int x = visrect.width/2 - (int)(bnds.getWidth()/2);
      int y = visrect.height/2 - (int)(bnds.getHeight()/2);

      g2d.setColor(Color.BLACK);
      g2d.drawString(str, x, y);
    }

    /**
     * Covers the panel with whole copies of the image starting at the origin. For example, a
     * 128x128 image in a 400x300 panel gives tx = 527/128 = 4 and ty = 427/128 = 3, so 12 tiles
     * are drawn, with the last row and column clipped.
     */
    @Override
    protected void paintTexture(Graphics2D g2d, BufferedImage img) {
      Rectangle visrect = this.getBounds();
      int wid = img.getWidth(), ht = img.getHeight();
      int tx = (visrect.width+wid-1)/wid, ty = (visrect.height+ht-1)/ht;
      for (int i = 0; i < tx; ++i)
      for (int j = 0; j < ty; ++j) {
        g2d.drawImage(img, null, i*wid, j*ht);
      }
    }

    @Override
    protected void paintColor(Graphics2D g2d, Color color) {
      g2d.setColor(color);
      g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
  }

  /**
   * Each action class below only sets the button label (and a tooltip) and forwards to the
   * matching abstract handler.
   */
  private class NewAction extends guiAction {
    private static final long serialVersionUID = 1L;

    public NewAction() {
      super(intl("New") + "...");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      actionNew(e);
    }
  }

  private class ImportAction extends guiAction {
    private static final long serialVersionUID = 1L;

    public ImportAction() {
      super(intl("Import") + "...");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      actionImport(e);
    }
  }

  private class RemoveUnusedAction extends guiAction {
    private static final long serialVersionUID = 1L;

    public RemoveUnusedAction() {
      super(intl("Remove Unused") + "...");
      // The tooltip describes the removal rule, but it is carried out by the subclass's
      // actionRemoveUnused.
      this.putValue(SHORT_DESCRIPTION, intl("Removes unused materials unless stored in the global database."));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      actionRemoveUnused(e);
    }
  }

  private class RemoveAction extends guiAction {
    private static final long serialVersionUID = 1L;

    public RemoveAction() {
      super(intl("Remove") + "...");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      actionRemove(e);
    }
  }

  /**
   * Rebuilds the list from the database: only materials of d_materialClass, plus the null entry
   * when requested, sorted, and passed to the icons panel as a copy.
   */
  protected void updateMaterialsList(boolean includeNull) {
    d_materials = new ArrayList<>(d_texDB.flatten(d_materialClass));

    if (includeNull) {
      d_materials.add(null);
    }
    sortMaterials();
    // A copy is passed so the list stored in the icons panel does not change when update(Events)
    // changes d_materials later.
    d_iconsPanel.update(new ArrayList(d_materials));
  }

  /**
   * Sorts with the null entry first and the rest by name, ignoring case. The same reference,
   * including two nulls, compares as 0.
   */
  private void sortMaterials() {
    Collections.sort(
        d_materials,
        new Comparator<IAdvancedMaterial>() {
          @Override
          public int compare(IAdvancedMaterial o1, IAdvancedMaterial o2) {
            if (o1 == o2) {
              return 0;
            } else if (o1 == null) {
              // null always sorts first
              return -1;
            } else if (o2 == null) {
              return 1;
            } else {
              return o1.getName().compareToIgnoreCase(o2.getName());
            }
          }
        });
  }

  /**
   * Applies one batch of material events, keeps the list sorted, and reloads the editor with the
   * resulting selection.
   */
  @Override
  public void update(Events events) {
    IEventRecord<TMaterial> mevts = events.getEvents(d_materialClass);
    boolean sort = false;
    boolean updatePnl = false;
    TMaterial newSel = d_choice;
    // Added materials are appended. If nothing is selected, the first added material becomes the
    // selection.
    for (TMaterial mat : mevts.getAddedObjs()) {
      if (newSel == null) {
        newSel = mat;
      }
      d_materials.add(mat);
      updatePnl = true;
      sort = true;
    }
    // Removals are processed after additions, so if the current material is removed the selection
    // becomes null, even when other materials were added in the same batch.
    for (IAdvancedMaterial mat : mevts.getRemovedObjs()) {
      if (mat.equals(d_choice)) {
        newSel = null;
      }
      d_materials.remove(mat);
      updatePnl = true;
    }
    // Sorting is needed only after additions, because removals keep the order intact.
    if (sort) {
      sortMaterials();
    }
    // A change in membership rebuilds the visible view from a copy. Otherwise only the changed
    // materials are refreshed in place.
    if (updatePnl) {
      d_iconsPanel.update(new ArrayList(d_materials));
      this.repaint();
    }
    else {
      Set<TMaterial> changed = mevts.getChangedObjs();
      if (!changed.isEmpty()) {
        d_iconsPanel.refresh(changed);
      }
    }
    // Runs for every batch, so the editor is reloaded from newSel each time, which clears its
    // modified state and any pending edits.
    setChoice(newSel);
  }
}

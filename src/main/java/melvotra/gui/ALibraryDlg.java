/*
 * Abstract Swing dialog that shows the objects of the current model and of a library in two
 * side-by-side lists. Arrow buttons copy objects between the lists, and other buttons create, load
 * and save a library or delete the selected objects. The constructor builds the layout and wires
 * each button, list selection and Delete key to a listener that calls abstract hooks, so
 * subclasses supply all model and library work and the cell decoration. updateActions keeps the
 * transfer and delete buttons enabled only while their source list has a selection. d_libUnsaved
 * is the shared flag that checkSaveNewLib reads to decide whether to offer a save.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import melvotra.Intl;

public abstract class ALibraryDlg<T> extends guiDialog {

    protected guiLabel d_libLbl;
    protected JList<T> d_modelObjs;
    protected JList<T> d_libObjs;
    protected JButton d_loadFromLibBtn, d_saveToLibBtn, d_chooseLibBtn;
    protected JButton d_saveLibBtn, d_newLibBtn, d_deleteModelObjBtn;
    protected JButton d_deleteLibObjBtn;
    /**
     * Starts false and nothing in this class sets it; a subclass that sets it true makes
     * checkSaveNewLib prompt before continuing.
     */
    protected boolean d_libUnsaved = false;
    protected guiPanel d_libPanel;
    protected JScrollPane d_libSP;

    public ALibraryDlg(JFrame owner, String intlStr) {
        super(owner, Intl.intl(intlStr), CLOSE);
        // Each list is backed by a mutable DefaultListModel, because the plain JList constructor
        // gives a model that cannot be added to or removed from.
        d_modelObjs = new JList<T>(new DefaultListModel());
        d_libObjs = new JList<T>(new DefaultListModel());
        JScrollPane currentObjsSP = new JScrollPane(d_modelObjs);
        d_libSP = new JScrollPane(d_libObjs);
        // Vertical scrollbars are always shown, so the visible list width does not change when the
        // items start to overflow.
        currentObjsSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        d_libSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // SIMPLE_SCROLL_MODE repaints the whole viewport on every scroll instead of copying the
        // pixels already drawn.
        currentObjsSP.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        d_libSP.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        // Both scroll panes share this 170 by 200 preferred size, so the model and library columns
        // come out equally sized.
        Dimension listSize = new Dimension(170, 200);
        d_libSP.setPreferredSize(listSize);
        currentObjsSP.setPreferredSize(listSize);

        // By the listeners wired below, "<--" copies the selected library objects into the model
        // and "-->" copies the selected model objects into the library.
        d_loadFromLibBtn = new JButton("<--");
        d_saveToLibBtn = new JButton("-->");
        d_chooseLibBtn = new JButton(Intl.intl("Load Library..."));
        d_saveLibBtn = new JButton(Intl.intl("Save Current Library..."));
        d_newLibBtn = new JButton(Intl.intl("Create New Library"));
        d_deleteModelObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
        d_deleteLibObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
        d_chooseLibBtn.addActionListener(new LoadLibraryAction());
        d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
        d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
        d_saveLibBtn.addActionListener(new SaveLibraryAction());
        d_newLibBtn.addActionListener(new CreateLibraryAction());

        /* Labels */
        guiLabel currentSurfsL = new guiLabel(Intl.intl("Current Model"));
        // The label keeps its natural height but takes the list width of 170, so the column width
        // does not follow the length of the library name.
        d_libLbl = new guiLabel(Intl.intl("Library - \"untitled\""));
        java.awt.Dimension libDim = d_libLbl.getPreferredSize();
        libDim.width = listSize.width;
        d_libLbl.setPreferredSize(libDim);

        /* Main panels */
        int ycoord = 0;
        // This call must come after d_libLbl, d_libSP and the library buttons exist, because it
        // places them; it must also set d_libPanel, which is read when the columns are assembled,
        // so any override has to do the same.
        addLibPanel();
        ycoord = 0;
        guiPanel modelPanel = new guiPanel(new GridBagLayout());
        // ycoord++ stacks the label, the list and the delete button in rows 0, 1 and 2 of the
        // model column.
        GridBagUtil.add(modelPanel, currentSurfsL, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(modelPanel, currentObjsSP, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(modelPanel, d_deleteModelObjBtn, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);

        // Two rows with a 6-pixel vertical gap stack the arrows one above the other.
        JPanel arrowPanel = new JPanel(new GridLayout(2, 1, 0, 6));
        arrowPanel.add(d_loadFromLibBtn);
        arrowPanel.add(d_saveToLibBtn);

        ycoord = 0;
        guiPanel managePanel = new guiPanel(new GridBagLayout());
        // The model, arrow and library panels take columns 0, 1 and 2 of the same row.
        GridBagUtil.add(managePanel, modelPanel, 0, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(managePanel, arrowPanel, 1, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(managePanel, d_libPanel, 2, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0, 1.0, GridBagConstraints.WEST);

        guiPanel p = this.getDialogPane();
        p.setLayout(new GridBagLayout());
        GridBagUtil.add(p, managePanel, 0, 2, 10, 1, 0, 0, 6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

        /* Button actions */
        ListSelectionListener updateSelAction = new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        };
        // One listener serves both lists, so any selection change in either list recomputes the
        // state of all four buttons.
        d_modelObjs.addListSelectionListener(updateSelAction);
        d_libObjs.addListSelectionListener(updateSelAction);
        DeleteModelObjectsAction deleteModelListener = new DeleteModelObjectsAction();
        DeleteLibraryObjectsAction deleteLibListener = new DeleteLibraryObjectsAction();
        // Each delete object is both the key listener of its list and the action listener of its
        // button, so the Delete key and the button reach the same hook.
        d_modelObjs.addKeyListener(deleteModelListener);
        d_libObjs.addKeyListener(deleteLibListener);
        d_deleteLibObjBtn.addActionListener(deleteLibListener);
        d_deleteModelObjBtn.addActionListener(deleteModelListener);

        /* Cell renderers */
        ManagerRenderer renderer = new ManagerRenderer();
        d_modelObjs.setCellRenderer(renderer);
        d_libObjs.setCellRenderer(renderer);

        // The lists start with no selection, so these buttons start disabled until updateActions
        // enables them.
        d_saveToLibBtn.setEnabled(false);
        d_loadFromLibBtn.setEnabled(false);

        d_deleteModelObjBtn.setEnabled(false);
        d_deleteLibObjBtn.setEnabled(false);
    }

    protected void addLibPanel() {
        int ycoord = 0;
        d_libPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(d_libPanel, d_libLbl, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_libPanel, d_libSP, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_libPanel, d_newLibBtn, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_libPanel, d_chooseLibBtn, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_libPanel, d_saveLibBtn, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(d_libPanel, d_deleteLibObjBtn, 0, ycoord++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0, GridBagConstraints.WEST);
    }

    /**
     * Each list controls its own pair of buttons. For example, with one library item selected and
     * nothing selected in the model, "<--" and the library delete button are enabled, while "-->"
     * and the model delete button are disabled.
     */
    protected void updateActions() {
        boolean modSel = !d_modelObjs.isSelectionEmpty();
        boolean libSel = !d_libObjs.isSelectionEmpty();
        d_deleteLibObjBtn.setEnabled(libSel);
        d_loadFromLibBtn.setEnabled(libSel);
        d_deleteModelObjBtn.setEnabled(modSel);
        d_saveToLibBtn.setEnabled(modSel);
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    /**
     * Returns whether a library was loaded; LoadLibraryAction refreshes the list only when this is
     * true.
     */
    protected abstract boolean loadLibraryModel();

    protected abstract void loadLibraryUI();

    /**
     * Actions
     */
    public class LoadLibraryAction implements ActionListener {

        /**
         * The UI is reloaded only after loadLibraryModel reports success, so a cancelled or failed
         * load leaves the shown library unchanged.
         */
        public void actionPerformed(ActionEvent evt) {
            if (loadLibraryModel()) {
                loadLibraryUI();
            }
        }
    }

    /**
     * Returns true when the caller may go on. With no unsaved changes it returns true without
     * asking. Otherwise Yes returns the result of saveLibrary, No falls through to true and drops
     * the changes, and Cancel or closing the prompt returns false.
     */
    protected boolean checkSaveNewLib() {
        if (d_libUnsaved) {
            int selection = JOptionPane.showConfirmDialog(this,
                    Intl.intl("The current library has not been saved.  Would you like to do so now?"),
                    Intl.intl("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
            if (selection == JOptionPane.YES_OPTION) {
                return saveLibrary();
            } else if (selection == JOptionPane.CANCEL_OPTION || selection == JOptionPane.CLOSED_OPTION) {
                return false;
            }
        }
        return true;
    }

    protected abstract void saveToLibrary();

    protected abstract void loadFromLibrary();

    protected abstract boolean saveLibrary();

    protected abstract void createLibrary();

    /**
     * Actions
     */
    public class SaveToLibraryAction implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            saveToLibrary();
        }
    }

    public class LoadFromLibraryAction implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            loadFromLibrary();
        }
    }

    public class SaveLibraryAction implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            // The boolean result of saveLibrary is not used here.
            saveLibrary();
        }
    }

    public class CreateLibraryAction implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            createLibrary();
        }
    }

    /**
     * Renderer
     */
    public class ManagerRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = -7049889130747457100L;

        /**
         * The superclass call sets the standard text, colors and selection highlight first;
         * decorateCells then adjusts this same component, which is returned.
         */
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            decorateCells(this, list, value, index, isSelected, cellHasFocus);
            return this;
        }
    }

    /**
     * r arrives already configured by DefaultListCellRenderer for this value and selection state.
     */
    protected abstract void decorateCells(ManagerRenderer r, JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus);

    /**
     * Called both by the model delete button and by the Delete key on the model list.
     */
    protected abstract void deleteModObjs();

    protected abstract void deleteLibObjs();

    /**
     * Actions
     */
    public class DeleteModelObjectsAction extends KeyAdapter implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            deleteModObjs();
        }

        /**
         * The key path does not check whether the button is enabled, so deleteModObjs can run with
         * nothing selected. Other keys go to the KeyAdapter default.
         */
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                deleteModObjs();
            } else {
                super.keyReleased(e);
            }
        }
    }

    public class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            deleteLibObjs();
        }

        public void keyReleased(KeyEvent e) {
            // As with the model list, the Delete key calls deleteLibObjs whatever the selection or
            // button state.
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                deleteLibObjs();
            } else {
                super.keyReleased(e);
            }
        }
    }
}

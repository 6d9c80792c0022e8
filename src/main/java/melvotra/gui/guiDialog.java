package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.io.TeciLogging;

/**
 * Simple wrapper to a JDialog to handle apply/cancel/ok dialogs.
 */
public class guiDialog extends JDialog implements Modifiable, Validateable {

    private static final long serialVersionUID = -6236922584833846339L;

    /** 
     * Flag to add 'OK' button to dialog.
     */
    public static final int OK = 1 << 0;
    /** 
     * Flag to add 'Apply' button to dialog.
     */
    public static final int APPLY = 1 << 1;
    /** 
     * Flag to add 'Reset' button to dialog.
     */
    public static final int RESET = 1 << 2;
    /** 
     * Flag to add 'Cancel' button to dialog.
     */
    public static final int CANCEL = 1 << 3;
    /** 
     * Flag to add 'Close' button to dialog.
     */
    public static final int CLOSE = 1 << 4;
    /** 
     * Flag to add 'Help' button to dialog.
     */
    public static final int HELP = 1 << 5;

    private guiPanel d_btnPanel;

    private guiPanel d_dialogPane;

    // One of the button codes above, set from Apply, Cancel, Close or Ok.
    // If modal, returned by the call to doModal().
    /**
     * Status that was set when the dialog was dismissed.
     */
    protected int d_status;

    private Window d_owner = null;

    private final Vector d_listeners = new Vector<>();

    private JButton d_helpButton;
    private JButton d_okButton;
    private JButton d_cancelButton;
    private JButton d_closeButton;
    private JButton d_resetButton;
    private JButton d_applyButton;

    /** 
     * Cancel action listener attached to any cancel buttons.
     */
    protected CancelListener d_cancelListener;

    private boolean d_minimumSizeEnabled = false;

    private boolean d_disposeAfterModal = true;

    private Predicate<guiDialog> d_validateCancel = d -> true;

    private final WaitCursorMgr d_waitCursorMgr;

    /**
     * Constructs a new guiDialog.
     * The dialog will be created with an empty string as title and no buttons.
     *
     * @param owner Parent window that dialog fronts.
     */
    public guiDialog(Window owner) {
        this(owner, "", 0);
    }

    /**
     * Constructs a new guiDialog.
     * The dialog will be created with the specified title and no buttons.
     *
     * @param owner Parent window that dialog fronts.
     * @param title Title shown in dialog frame.
     */
    public guiDialog(Window owner, String title) {
        this(owner, title, 0);
    }

    /**
     * Constructs a new guiDialog.
     * The dialog will be created with the specified title and requesting the
     * specified buttons (from the constants above).
     *
     * @param owner Parent window that dialog fronts.
     * @param title Title shown in dialog frame.
     * @param buttons The buttons that should be shown on the dialog.
     */
    public guiDialog(Window owner, String title, int buttons) {
        super(owner, title, Dialog.DEFAULT_MODALITY_TYPE,
                Application.getDefaultGraphicsConfiguration());

        init(owner, buttons);
        d_waitCursorMgr = new WaitCursorMgr(this);
    }

    private void init(Window owner, int buttons) {
        d_owner = owner;
        setResizable(false);
        setModal(true);
        d_btnPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        d_btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 7, 11, 6));

        addPropertyChangeListener(evt -> {
            if ("graphicsConfiguration".equals(evt.getPropertyName())) {
                guiUtil.revalidateComponentSizes(getContentPane());
            }
        });

        d_dialogPane = new guiPanel(new BorderLayout());
        d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
        getContentPane().add(d_dialogPane, BorderLayout.CENTER);
        getContentPane().add(d_btnPanel, BorderLayout.SOUTH);

        d_cancelListener = new CancelListener();
        getRootPane().registerKeyboardAction(d_cancelListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(d_cancelListener);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        if ((buttons & APPLY) != 0) {
            JButton button = d_applyButton = new ApplyBtn(this);
            addButton(button);
            getRootPane().setDefaultButton(button);
        }

        if ((buttons & OK) != 0) {
            JButton button = d_okButton = new OkBtn(this);
            addButton(button);
            getRootPane().setDefaultButton(button);
        }

        if ((buttons & RESET) != 0) {
            JButton button = d_resetButton = new ResetBtn(this);
            addButton(button);
        }

        if ((buttons & CANCEL) != 0) {
            JButton button = d_cancelButton = new CancelBtn(this);
            addButton(button);
        }

        if ((buttons & CLOSE) != 0) {
            JButton button = d_closeButton = new CloseBtn(this);
            addButton(button);
        }

        if ((buttons & HELP) != 0) {
            d_helpButton = new HelpBtn(this);
            addButton(d_helpButton);
        }

        setSize(0, 0);
    }

    /**
     * Sets a function to return true if this dialog may be cancelled.
     * @param validator Function to validate cancel status on.
     */
    public void setCancelValidator(Predicate<guiDialog> validator) {
        d_validateCancel = validator;
    }

    /**
     * Retrieves wait cursor manager for the dialog.
     * @return Wait cursor manager assigned to this component.
     */
    public WaitCursorMgr getWaitCursorMgr() {
        return d_waitCursorMgr;
    }

    /**
     * Start showing the wait cursor.
     */
    public void beginWaitCursor() {
        d_waitCursorMgr.beginWaitCursor();
    }

    /**
     * Start showing the wait cursor.
     *
     * @param interruptable Flag passed on to the wait cursor manager.
     */
    public void beginWaitCursor(boolean interruptable) {
        d_waitCursorMgr.beginWaitCursor(interruptable);
    }

    /**
     * Start showing the wait cursor, after a delay of displayDelay before showing.
     */
    public void beginWaitCursor(int displayDelay) {
        d_waitCursorMgr.beginWaitCursor(displayDelay);
    }

    /**
     * Remove the wait cursor for this component.
     */
    public void endWaitCursor() {
        d_waitCursorMgr.endWaitCursor();
    }

    /**
     * Sets the component for the dialog.
     * @param comp Component to place in the border-center of the dialog.
     */
    public void setDialogComponent(JComponent comp) {
        getDialogPane().add(comp, "Center");
    }

    /**
     * Sets the components for the dialog as individual tabs.
     * @param comps Components to add as tabs.
     * @param names Names of the tabs.
     */
    public void setDialogComponents(JComponent[] comps, String[] names) {

        assert comps != null && names != null;
        assert comps.length == names.length;

        JTabbedPane comp = new JTabbedPane();

        for (int k = 0; k < comps.length; k++) {
            FlowLayout fl = new FlowLayout(FlowLayout.LEFT, 12, 12);
            guiPanel panel = new guiPanel(fl);
            panel.add(comps[k]);
            comp.add(names[k], panel);
        }
        setDialogComponent(comp);
    }

    /**
     * Returns one of the buttons constructed by this dialog.
     *
     * @param button One of the buttons created by this dialog.
     *               as defined by the constants in guiDialog.
     * @return Button for the specified argument or null if the argument is not
     * valid or the button was not created.
     */
    public JButton getButton(int button) {

        switch (button) {
            case OK:
                return d_okButton;
            case APPLY:
                return d_applyButton;
            case RESET:
                return d_resetButton;
            case CANCEL:
                return d_cancelButton;
            case CLOSE:
                return d_closeButton;
            case HELP:
                return d_helpButton;
            default:
                return null;
        }
    }

    /**
     * Replaces existing buttons with the given set of buttons.
     *
     * @param buttons An array of buttons to add to the dialog button panel
     */
    public void setButtons(JComponent... buttons) {
        d_btnPanel.removeAll();
        for (int i = 0; i < buttons.length; i++) {
            addButton(buttons[i]);
        }
    }

    /**
     * Adds the given button to the dialog button panel.
     *
     * @param button a button to add the to dialog button panel.
     */
    public void addButton(JComponent button) {

        // Make sure button is at least as big as a Cancel button (min size).
        JButton tmpButton = new JButton(Intl.intl("Cancel"));
        Dimension minSize = tmpButton.getPreferredSize();
        if (button.getPreferredSize().getWidth() <
                minSize.width) {
            button.setPreferredSize(minSize);
        }
        d_btnPanel.add(button);
    }

    /**
     * Returns the button panel the buttons are added to
     *
     * @return the button panel.
     */
    public guiPanel getButtonPanel() {
        return d_btnPanel;
    }

    /**
     * Returns the main dialog panel.
     *
     * @return the dialog pane.
     */
    public guiPanel getDialogPane() {
        return d_dialogPane;
    }

    /**
     * Sets the help ID string for this dialog. Does nothing.
     *
     * @param helpID  a unique String ID for the help topic
     */
    public void setHelpIDString(String helpID) { }

    /**
     * Pack the dialog in order to get the layout preferred size.
     */
    public void prepareSize() {

        Dimension setSize = getSize();

        if (setSize.width == 0 || setSize.height == 0 || d_minimumSizeEnabled) {
            pack();
        }
        if (d_minimumSizeEnabled) {
            setMinimumSize(getPreferredSize());
        }
        if (setSize.width != 0 && setSize.height != 0) {
            setSize(setSize);
        }
    }

    private void beginShowing() {

        d_status = CANCEL;
        prepareSize();
        setLocationRelativeTo(d_owner);
        setVisible(true);
    }

    /**
     * Call to display the dialog without blocking.
     * Centers the dialog relative to its owner.
     *
     * @return false If the dialog was already visible and was not shown again thru this call.
     */
    public boolean doModeless() {

        if (isVisible()) {
            return false;
        }
        setModal(false);
        beginShowing();
        return true;
    }

    /**
     * Call to display the dialog modally.
     * Centers the dialog relative to its owner.
     *
     * @return One of the return codes (denoting cancel, apply, ok, etc.)
     * as set from the apply or ok or cancel button.
     */
    public int doModal() {

        setModal(true);
        beginShowing();
        return d_status;
    }

    /**
     * Called from subclass to finish off the dialog.
     * Makes the dialog not visible and implicitly returns the passed in status
     * from <code>doModal()</code>.
     *
     * @param status  a button status.
     */
    protected void endModal(int status) {

        d_status = status;
        setVisible(false);
    }

    /**
     * Call this to disable disposing the dialog when it is hidden.
     * It is enabled by default.
     */
    public void setDisposeAfterModal(boolean flag) {
        d_disposeAfterModal = flag;
    }

    /**
     * Allows the dialog to set its minimum size to its preferred size
     * when it is prepared for showing, and keeps it from being resized below it.
     */
    public void setMinimumSizeEnabled(boolean e) {

        // 101 = component, focus, mouse-motion and window event masks
        if (e) {
            enableEvents(101L);
        } else {
            disableEvents(101L);
        }
        d_minimumSizeEnabled = e;
    }

    /**
     * Ensures that the dialog stays larger than the minimal size.
     * 
     * @param e The component event to process.
     */
    @Override
    protected void processComponentEvent(ComponentEvent e) {

        super.processComponentEvent(e);
        Dimension d = getSize();
        Dimension minSize = getMinimumSize();

        if (d.width < minSize.width) {
            d.width = minSize.width;
        }
        if (d.height < minSize.height) {
            d.height = minSize.height;
        }
        setSize(d);
    }

    /**
     * Returns the status when the dialog was last dismissed.
     *
     * @return One of APPLY, CANCEL, CLOSE or OK.
     */
    public int getStatus() {
        return d_status;
    }

    /**
     * Unsupported; always throws. Use validateData(boolean, boolean) instead.
     *
     * @return never returns normally.
     */
    @Deprecated
    public final boolean validateData() throws Exception {
        throw new Exception("No. You lose.");
    }

    /**
     * Forces any components invalidated on the dialog pane to be validated.
     * 
     * @param showWarn Flag to show a warning dialog box if invalid entry is found.
     * @param allowModify Flag - if true, puts focus on the invalid entry so it can be modified.
     * @return False if any invalid components were found
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      return !guiUtil.shouldValidateChild(d_dialogPane, 0) ||
          d_dialogPane.validateData(showWarn, allowModify);
    }

    @Override
    public boolean isModified() {
        return d_dialogPane.isModified();
    }

    @Override
    public void setModified(boolean flag) {
        d_dialogPane.setModified(flag);
    }

    /**
     * Attach the dialog listener to the dialog.
     */
    public void addDlgListener(DlgListener l) {
        d_listeners.add(l);
    }

    /**
     * Removes the dialog listener from the dialog.
     */
    public void removeDlgListener(DlgListener l) {
        d_listeners.remove(l);
    }

    /**
     * Notifies the dialog listeners that the given button was pressed.
     */
    protected void fireButtonPressed(int button) {

        for (int i = 0; i < d_listeners.size(); i++) {
            DlgListener dl = (DlgListener) d_listeners.get(i);
            switch (button) {
                case OK:
                    dl.okPressed();
                    break;
                case APPLY:
                    dl.applyPressed();
                    break;
                case RESET:
                    dl.resetPressed();
                    break;
                case CANCEL:
                    dl.cancelPressed();
                    break;
                case CLOSE:
                    dl.closePressed();
                    break;
                case HELP:
                    dl.helpPressed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows or hides the dialog; when hidden, disposes it if enabled.
     * 
     * @param isVisible Visibilty to set the dialog to.
     */
    @Override
    public void setVisible(boolean isVisible) {

        super.setVisible(isVisible);
        if (!isVisible && d_disposeAfterModal) {
            dispose();
        }
    }

    /**
     * Puts a dialog into invalid state after showing a warning (if requested).
     * @return false
     */
    protected boolean invalidateFld(boolean showWarn, boolean modify, 
        guiField fld, final String warn) {

        if (showWarn) {
            showMessageBox(warn);
        }

        if (modify) {
            fld.requestFocus();
        }

        return false;
    }

    /**
     * Puts a dialog into invalid state after showing a warning (if requested).
     * @return false
     */
    protected boolean invalidateFormattedFld(boolean showWarn, 
        boolean modify, guiFormattedFld fld, final String warn) {

        if (showWarn) {
            showMessageBox(warn);
        }

        if (modify) {
            fld.requestFocus();
        }

        return false;
    }

    /**
     * Shows message to user in modal message box.
     * @param warn Warning to show to user.
     */
    protected void showMessageBox(final String warn) {
        showInvalidEntryMessage(this, warn);
    }

    /**
     * Shows message to user in modal message dialog.
     * 
     * @param parent The parent component for this message.
     * @param message The message to show.
     */
    public static void showInvalidEntryMessage(Component parent, String message) {

        JOptionPane.showMessageDialog(parent, message,
                Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Request focus on dialog.
     */
    protected void requestFocusHack() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                guiDialog.this.requestFocus();
            }
        });
    }

    private class CancelListener extends WindowAdapter implements ActionListener {

        /**
         * Process event on cancel button and escape key.
         * @param e The event to process. 
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            cancel(true);
        }

        /**
         * Process event on dialog's window's close box.
         * @param e The window event to process. 
         */
        @Override
        public void windowClosing(WindowEvent e) {
            cancel(true);
        }

        private void cancel(boolean hide) {

            if (!d_validateCancel.test(guiDialog.this)) {
                return;
            }

            d_status = CANCEL;
            fireButtonPressed(CANCEL);

            if (hide) {
                setVisible(false);
            }
        }
    }

    /**
     * Representation of an ok button.
     */
    public static class OkBtn extends JButton {

        private static final long serialVersionUID = 5288419225231272692L;

        private final guiDialog d_dlg;

        /**
         * Constructs a new ok button.
         * @param dlg dialog associated with the ok button.
         */
        public OkBtn(guiDialog dlg) {
            super(Intl.intl("OK"));
            d_dlg = dlg;

            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    if (d_dlg.validateData(true, true)) {
                        d_dlg.d_status = OK;
                        d_dlg.fireButtonPressed(OK);
                        d_dlg.setVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Representation of an apply button.
     */
    public static class ApplyBtn extends JButton {

        private static final long serialVersionUID = -5900679642675443611L;

        private final guiDialog d_dlg;

        /**
         * Constructs a new apply button.
         * @param dlg dialog associated with the apply button.
         */
        public ApplyBtn(guiDialog dlg) {
            super(Intl.intl("Apply"));
            d_dlg = dlg;

            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {

                    if (d_dlg.validateData(true, true)) {
                        d_dlg.d_status = APPLY;
                        d_dlg.fireButtonPressed(APPLY);
                    }
                }
            });
        }
    }

    /**
     * Representation of a reset button.
     */
    public static class ResetBtn extends JButton {

        private static final long serialVersionUID = 2856120676573873221L;

        private final guiDialog d_dlg;

        /**
         * Constructs a new reset button.
         * @param dlg dialog associated with the reset button.
         */
        public ResetBtn(guiDialog dlg) {
            super("Reset");
            d_dlg = dlg;

            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    d_dlg.fireButtonPressed(RESET);
                }
            });
        }
    }

    /**
     * Representation of an cancel button.
     */
    public static class CancelBtn extends JButton {

        private static final long serialVersionUID = -3856647889207645831L;

        private final guiDialog d_dlg;

        /**
         * Constructs a new cancel button.
         * @param dlg dialog associated with the cancel button.
         */
        public CancelBtn(guiDialog dlg) {
            super(Intl.intl("Cancel"));
            d_dlg = dlg;

            addActionListener(d_dlg.d_cancelListener);
        }
    }

    /**
     * Representation of an close button.
     */
    public static class CloseBtn extends JButton {

        private static final long serialVersionUID = 8787561999397553577L;

        private final guiDialog d_dlg;

        /**
         * Constructs a new close button.
         * @param dlg dialog associated with the close button.
         */
        public CloseBtn(guiDialog dlg) {
            super(Intl.intl("Close"));
            d_dlg = dlg;

            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    d_dlg.d_status = CLOSE;
                    d_dlg.fireButtonPressed(CLOSE);
                    d_dlg.setVisible(false);
                }
            });
        }
    }

    /**
     * Representation of an help button.
     */
    public static class HelpBtn extends JButton {

        private static final long serialVersionUID = -5078089665456375571L;

        private final guiDialog d_dlg;

        /**
         * Constructs a new help button.
         * @param dlg dialog to provide help on.
         */
        public HelpBtn(guiDialog dlg) {
            super(Intl.intl("Help"));
            d_dlg = dlg;

            addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    d_dlg.fireButtonPressed(HELP);
                }
            });
        }
    }

    /**
     * Loads preferred size to dialog from preferences.
     */
    public void loadPreferredSize(String preferenceNameX, String preferenceNameY) {

        if (Application.getApp() != null) {

            Dimension dim = getSize();
            boolean sizeChanged = false;
            String sizeXS = Application.getApp().getPreference(preferenceNameX);

            if (sizeXS != null) {
                try {
                    Integer sizeX = Integer.valueOf(sizeXS);
                    dim.width = sizeX;
                    sizeChanged = true;
                } catch (Exception e) {
                    TeciLogging.logUnhandledException(e);
                }
            }

            String sizeYS = Application.getApp().getPreference(preferenceNameY);
            if (sizeYS != null) {
                try {
                    Integer sizeY = Integer.valueOf(sizeYS);
                    dim.height = sizeY;
                    sizeChanged = true;
                } catch (Exception e) {
                    TeciLogging.logUnhandledException(e);
                }
            }

            if (sizeChanged) {
                setSize(dim);
            }
        }
    }

    /**
     * Saves the preferred size of the dialog to preference repository.
     */
    public void savePreferredSize(String preferenceNameX, String preferenceNameY) {

        if (Application.getApp() != null) {

            Dimension d = getSize();

            Application.getApp().setPreference(preferenceNameX,
                    Integer.valueOf(d.width).toString());
            Application.getApp().setPreference(preferenceNameY,
                    Integer.valueOf(d.height).toString());
        }
    }
}

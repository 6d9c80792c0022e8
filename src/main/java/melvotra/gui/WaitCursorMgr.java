package melvotra.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Class for handling a wait cursor and event trap (blocks user events such as
 * mouse clicks, focus changes, etc.) during event processing in the GUI. This
 * should be used for any User Interface event that will cause a task to be
 * performed which may take a noticeable amount of time. This prevents the user
 * from "clicking in another window" which could cause the current window to be
 * brought into focus, which in turn could cause an event listener to spring
 * into action (window open, focus lost, focus gained) and cause havoc.
 * 
 * To use, create an instance of the class and pass the registering components
 * to the constructor. Then, before an event needs to block/disable the UI,
 * call mgr.beginWaitCursor();
 * Then, after the event has executed and the UI can be once again enabled,
 * call mgr.endWaitCursor();
 * 
 * Call begin/end multiple times (one set per event) if necessary.
 */
public class WaitCursorMgr {
    /** Default delay before showing wait cursor.*/
    public static final int DEFAULT_DELAY = 250;

    /**
     * These trap listeners are empty on purpose. Because they are registered on the visible glass
     * pane, mouse and key events are delivered to the glass pane instead of the components beneath
     * it.
     */
    private static final MouseListener MOUSE_TRAP = new MouseAdapter() {
    };

    private static final MouseMotionAdapter MOUSE_MOTION_TRAP = new MouseMotionAdapter() {
    };

    private static final KeyAdapter KEY_TRAP = new KeyAdapter() {
    };

    /**
     * When the glass pane becomes visible it takes the focus, so keystrokes reach KEY_TRAP rather
     * than the window's previous focus owner.
     */
    private static final ComponentListener FOCUS_TRAP = new ComponentAdapter() {
        @Override
        public void componentShown(ComponentEvent e) {
            e.getComponent().requestFocusInWindow();
        }
    };

    private final List<Component> d_components;
    /**
     * Holds one entry, possibly null, per RootPaneContainer trapped by beginEventTrap. It is
     * emptied in endEventTrap once focus is restored.
     */
    private final List<Component> d_focusOwners = new ArrayList<Component>();

    /**
     * Nesting depth of begin/end pairs. The trap goes on at 0 -> 1 and comes off at 1 -> 0, so
     * every begin must be matched by exactly one end.
     */
    private int d_waitCursorCount = 0;
    private Timer d_waitTimer = null;
    private boolean d_showing = false;

    public WaitCursorMgr(Component... comps) {
        this(Arrays.asList(comps));
    }
    
    public WaitCursorMgr(List<? extends Component> components) {
        d_components = new ArrayList<Component>(components);
    }

    /** Begin a wait (hourglass) cursor to the passed components.  */
    public void beginWaitCursor() {
        beginWaitCursor(0);
    }

    /**
     * Begin the wait (hourglass) cursor.
     * 
     * @param delay If true, we wait DEFAULT_DELAY milliseconds to show the
     *            cursor. If not, we show cursor immediately (0 msecs)
     */
    public void beginWaitCursor(boolean delay) {
        final int delayTime = delay ? DEFAULT_DELAY : 0;
        beginWaitCursor(delayTime);
    }

    /** Begin a wait (hourglass) cursor, and wait msecs before showing. */
    public void beginWaitCursor(final int delay) {
        // Work is moved onto the dispatch thread before Swing components are touched. From any
        // other thread the count changes later, not before this call returns.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override public void run() { forceBeginWaitCursor(delay); }
            });
        } else {
            forceBeginWaitCursor(delay);
        }
    }

    /** Force wait cursor to new value. */
    private void forceBeginWaitCursor(int delay) {
        synchronized (this) {
            // Only the outermost begin installs the trap; nested calls just count. For example,
            // begin, begin, end leaves the count at 1 with the trap still on.
            if (++d_waitCursorCount == 1) {
                // If first call, cause event trap:
                beginEventTrap();
                if (delay <= 0) {
                    showWaitCursor();
                } else {
                    // Start timer which will show wait cursor if not terminated
                    d_waitTimer = new Timer();
                    // java.util.Timer runs this task on its own thread. An end may arrive before
                    // it fires, so the task rechecks the count under the same lock.
                    d_waitTimer.schedule(new TimerTask() {
                        @Override public void run() {
                            synchronized (WaitCursorMgr.this) {
                                if (d_waitCursorCount > 0) {
                                    // delayed, show now
                                    showWaitCursor();
                                }
                            }
                        }
                    }, delay);
                }
            }
        }
    }

    /** Start the event trap. */
    private void beginEventTrap() {
        // perform for all components in list - this could be a span of several
        // windows for complex/long processes
        for (Component comp : d_components) {
            if (comp instanceof RootPaneContainer) {
                // RootPane container: we need to add event listener to glass
                // pane in order to pick up all events in the window
                JRootPane root = ((RootPaneContainer)comp).getRootPane();
                Component glass = root.getGlassPane();
                Window window = SwingUtilities.getWindowAncestor(root);
                // The previous focus owner is recorded before the glass pane grabs focus, so
                // endEventTrap can hand focus back.
                d_focusOwners.add(window != null ? window.getMostRecentFocusOwner() : null);
                glass.addMouseListener(MOUSE_TRAP);
                glass.addMouseMotionListener(MOUSE_MOTION_TRAP);
                glass.addKeyListener(KEY_TRAP);
                glass.addComponentListener(FOCUS_TRAP);
                // With traversal keys disabled, Tab and Shift-Tab reach KEY_TRAP instead of moving
                // focus out of the glass pane.
                glass.setFocusTraversalKeysEnabled(false);
                // Must come after the listeners are added. Showing the pane fires componentShown,
                // which makes FOCUS_TRAP request focus.
                glass.setVisible(true);
            }
        }
    }

    /** Display the wait cursor */
    private void showWaitCursor() {
        // Prevents a second pass when the cursor has already been shown.
        if (d_showing)
            return; // already on
        d_showing = true;
        final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        // Set the wait cursor onto them
        List<Component> comps = d_components;
        for (Component comp : comps) {
            // Both the root pane and the glass pane get the cursor, because the visible glass pane
            // covers the window. Any other component gets it directly.
            if (comp instanceof RootPaneContainer) {
                JRootPane root = ((RootPaneContainer)comp).getRootPane();
                root.setCursor(waitCursor);
                root.getGlassPane().setCursor(waitCursor);
            } else {
                comp.setCursor(waitCursor);
            }
        }
    }

    /** Cause the wait cursor to stop waiting (and go back to arrow) */
    public void endWaitCursor() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override public void run() { forceEndWaitCursor(); }
            });
        } else {
            forceEndWaitCursor();
        }
    }

    /** Force wait cursor to another level from current. */
    private void forceEndWaitCursor() {
        synchronized (this) {
            // Only the outermost end tears down. The timer is cancelled first so a pending delayed
            // show cannot follow the hide.
            if (--d_waitCursorCount == 0) {
                if (d_waitTimer != null) {
                    d_waitTimer.cancel();
                    d_waitTimer = null;
                }
                hideWaitCursor();
                endEventTrap();
            }
        }
    }

    /** Hide the wait cursor */
    private void hideWaitCursor() {
        if (!d_showing)
            return; // already not showing
        d_showing = false;
        final Cursor defCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        // Set the default cursor back onto them
        List<Component> comps = d_components;
        for (Component comp : comps) {
            if (comp instanceof RootPaneContainer) {
                JRootPane root = ((RootPaneContainer)comp).getRootPane();
                root.setCursor(defCursor);
                Component glass = root.getGlassPane();
                glass.setCursor(defCursor);
            } else {
                comp.setCursor(defCursor);
            }
        }
    }

  
    /** Stop the event trap. */
    private void endEventTrap() {
        for (Component comp : d_components) {
            // This undoes the actions of beginEventTrap()
            if (comp instanceof RootPaneContainer) {
                JRootPane root = ((RootPaneContainer)comp).getRootPane();
                Component glass = root.getGlassPane();
                glass.removeMouseListener(MOUSE_TRAP);
                glass.removeMouseMotionListener(MOUSE_MOTION_TRAP);
                glass.removeKeyListener(KEY_TRAP);
                glass.removeComponentListener(FOCUS_TRAP);
                glass.setFocusTraversalKeysEnabled(true);
                glass.setVisible(false);
            }
        }
        // give the focus back to where the user left it
        for (Component owner : d_focusOwners) {
            if (owner != null) owner.requestFocusInWindow();
        }
        d_focusOwners.clear();
    }

    /** Test if user input is currently blocked by the event trap. */
    public boolean isInputBlocked() {
        synchronized (this) {
            // True from the first begin onward, even while a delayed cursor is not yet visible.
            return d_waitCursorCount > 0;
        }
    }

    /**
     * Test if the wait (hourglass) cursor is currently showing. If the
     * beginWaitCursor was performed with delay time, this could return false
     * while the timer is waiting to start. Once showing, it will return true.
     */
    public boolean isWaitCursorShowing(Component comp) {
        synchronized (this) {
            return (d_waitCursorCount > 0) && (d_showing);
        }
    }

}

/*
 * Base class for a desktop application: each constructor records itself as the process-wide
 * singleton, and the static commands and callers reach it through getApp. The full constructor
 * runs startup in a fixed order: it reads the layered preferences file, applies -D command-line
 * overrides, checks safe mode, shows the splash, loads native libraries, picks the look-and-feel,
 * starts JavaFX and builds the main frame with its saved size and position. Frames are tracked in
 * one list, which is used for wait cursors, closing windows and finding the active frame. quit
 * saves the frame geometry and the preferences to the per-user file before it shuts down JavaFX
 * and the JVM.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import melvotra.Intl;
import melvotra.io.IOUtil;
import melvotra.io.TeciLogging;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.WeakHashSet;
import melvotra.util.theUtil;

/**
 * This is the main application class.  Currently it is also a facade (perhaps not a 
 * good plan since heck it is actually a singleton supposedly containing one document AND
 * one view...)  Anyway, this is going to be a singleton class.  The application
 * contains a single Document object that it's View components can operate on.  It
 * also has a main frame.
 * 
 */
public abstract class Application {
    /**
     * The mere presence of this key, with any value, turns on safe mode, so a bare -DSafeMode on
     * the command line is enough.
     */
    public static final String PROP_SAFEMODE = "SafeMode";
    /**
     * Each of these flags is looked up through theUtil.testSystemProp every time it is called, not
     * once at startup.
     */
    public static boolean isDebug() {
        return theUtil.testSystemProp("debug");
    }
    public static boolean isDev() {
        return theUtil.testSystemProp("dev");
    }
    public static boolean isVerbose() {
        return theUtil.testSystemProp("verbose");
    }
    /**
     * The constructor shows the splash only while this is true; the base loadSafeModeProps forces
     * it to false.
     */
    public static final TypedProp<Boolean> PROP_SHOWSPLASH = 
            new TypedProp<Boolean>("ShowSplash", true);
    /**
     * A default of -1 means no size was saved; loadFrameProps treats any width or height of 0 or
     * less as missing and uses MAIN_FRAME_RATIO instead.
     */
    public static final TypedProp<Integer> PROP_SIZE_WIDTH = 
            new TypedProp("Application.size.width",-1);
    public static final TypedProp<Integer> PROP_SIZE_HEIGHT =
            new TypedProp("Application.size.height",-1);
    /**
     * These are declared with a type but no default value, and loadFrameProps treats a null from
     * get as no saved position and centers the frame.
     */
    public static final TypedProp<Integer> PROP_OFFSET_X = 
            new TypedProp("Application.offset.x",Integer.class);
    public static final TypedProp<Integer> PROP_OFFSET_Y =
            new TypedProp("Application.offset.y",Integer.class);
    /**
     * Passed straight to JFrame.setExtendedState, so the default of 0 is Frame.NORMAL.
     */
    public static final TypedProp<Integer> PROP_EXTENDED_STATE=
            new TypedProp("Application.extendedState",0);
    public static final CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD = new CloseAllFramesCmd();
    public static final AppQuitCommand APP_QUIT_CMD = new AppQuitCommand();
    public static final OptionsCmd OPTIONS_CMD = new OptionsCmd();
    /**
     * Handed to the frame's setSize when no usable saved size exists.
     */
    public static final double MAIN_FRAME_RATIO = 0.7;
    /**
     * Bit flag for the options argument; the constructor checks it with theUtil.testAny and then
     * asks TeciLogging to try native logging.
     */
    public static final int OPT_NATIVE_LOGGING = 0x01;
    
    /**
     * Captured once, when the class loads, from the default screen device.
     */
    private static final GraphicsConfiguration s_defGC = 
            GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();

    private static final Logger LOGGER = Logger.getLogger(Application.class.getName());
    /**
     * Every constructor overwrites this, so the most recently built Application is the one getApp
     * returns.
     */
    private static Application s_theApp;  // singleton
    /**
     * Stays null until getInstallDir searches for it, unless the frame-taking constructor supplied
     * it.
     */
    private String d_installDir;
    private final ResourcePaths d_resourcePaths;
    protected TeciProps d_props; 
    private JFrame d_mainFrame;
    private final String d_appName;
    protected Document d_document;
    private View d_activeView;
    /**
     * Starts with just the quit command; addEditor and addCommand replace the array rather than
     * grow it in place.
     */
    private Command[] d_commands = {APP_QUIT_CMD};
    /**
     * A synchronized Vector; getWaitMgrs still locks it explicitly because iteration is not
     * atomic.
     */
    private final Vector<JFrame> d_frameList = new Vector();
    private SplashScreen d_splash;
    private final boolean d_safeMode;
    /**
     * Wrapped with synchronizedSet, so registerHorizontalViewToolbar must lock the set itself
     * while copying it.
     */
    private final Set<Component> d_viewToolbars = Collections.synchronizedSet(new WeakHashSet<Component>());
   
    /**
     * Lightweight constructor that adopts an existing frame: it reads no preferences file, sets no
     * look-and-feel and starts with an empty TeciProps, and safe mode is off.
     */
    public Application(String appName, String installDir, JFrame mainFrame) {
        s_theApp = this;
        d_installDir = installDir;
        d_mainFrame = mainFrame;
        d_appName = appName;           
        d_resourcePaths = new ResourcePaths(this,"lib");
        d_frameList.add(mainFrame);
        d_safeMode = false;
        d_props = new TeciProps();
    }
    /**
     * Delegates with a null splash image, so this path never shows a splash.
     */
    public Application(String name, String[] cmdLineArgs, int options) {
        this(name, cmdLineArgs, null, options);
    }
    public Application(final String name, String[] cmdLineArgs, URL splashImg, int options) {
        // The shutdown hook closes the output log at JVM exit, and that includes the System.exit
        // call in quit.
        if (OutputLog.begin(name)) {
            Runtime.getRuntime().addShutdownHook(new Thread(()->OutputLog.end()));
        }
        TeciLogging.init();
        s_theApp = this;
        d_appName = name;
        d_installDir = null;
        d_resourcePaths = new ResourcePaths(this,"lib");
        // Saved preferences are read first and the command line is applied after them, so -D
        // values win; the safe-mode test comes later, so -DSafeMode passed this way takes effect.
        readPreferences();
        updatePreferences(cmdLineArgs);
        d_safeMode = d_props.getProperty(PROP_SAFEMODE) != null;
        if (d_safeMode) {
            LOGGER.log(Level.INFO, "Starting in SAFE MODE");
            // Removed before anything can save, so safe mode applies to this run only and is not
            // written back by savePreferences.
            d_props.remove(PROP_SAFEMODE);
            loadSafeModeProps(d_props);
        }
        // The nosplash system property vetoes the splash even when an image is given and the
        // preference allows it.
        boolean showSplash = (splashImg != null) && d_props.getBoolean(PROP_SHOWSPLASH) && System.getProperty("nosplash") == null;
        d_splash = showSplash ? new SplashScreen(splashImg) : null;
        loadLibraries();
        if (theUtil.testAny(options, OPT_NATIVE_LOGGING)) {
            TeciLogging.tryInitNative();
        }
        // Registers the FlatLaf themes as installed look-and-feels so they can be listed and
        // chosen.
        com.formdev.flatlaf.FlatLightLaf.installLafInfo();
        com.formdev.flatlaf.FlatIntelliJLaf.installLafInfo();
        com.formdev.flatlaf.FlatDarkLaf.installLafInfo();
        com.formdev.flatlaf.FlatDarculaLaf.installLafInfo();
        
        // Set before the look-and-feel is chosen; it only matters when a Metal look-and-feel ends
        // up selected.
        javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(new guiTheme());

        // Order of choice: the lafpackage system property, then the saved Theme.LaFPackageName,
        // then FlatLightLaf.
        String lafName = getPreference("Theme.LaFPackageName");
        String lafProp = System.getProperty("lafpackage",null);
        if (lafProp != null) {
            lafName = lafProp;
        } else if (lafProp == null && lafName == null) {
            lafName = com.formdev.flatlaf.FlatLightLaf.class.getName();
        }
            // A bad class name is logged and startup goes on with whatever look-and-feel was
            // already active.
            try {
                LOGGER.log(Level.CONFIG, "Using LaF class name: "+lafName);
                UIManager.setLookAndFeel(lafName);
                ThemeChooserMenu.updateUIKeys(lafName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
        // Has to run after setLookAndFeel, because it passes the current look-and-feel class to
        // the NetBeans startup.
        installNBHighDPIFixes();
        new JFXPanel(); // starts the JavaFX toolkit
        // The document is created before the frame; the base createDocument returns null.
        d_document = createDocument();
        createDefaultFrame();
        // One-shot listener: when the main frame first opens, it hides the splash, drops the
        // reference and then unregisters itself.
        d_mainFrame.addWindowListener(new WindowAdapter(){
            @Override
            public void windowOpened(WindowEvent e) {
                if (d_splash != null) {    
                    d_splash.hideSplash();
                    d_splash = null;  //this releases the stuff used splash screen
                }
                d_mainFrame.removeWindowListener(this);
            }            
        });
        // Installed later on the event thread, so it is active once queued startup work has run.
        EventQueue.invokeLater(()->{
            KeyEventDispatcher dispatcher = new DecimalReplacer();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher); 
        });
    }
    /**
     * Runs the NetBeans plaf startup for the current look-and-feel, then undoes the scroll-pane UI
     * swap that this startup may make.
     */
    private void installNBHighDPIFixes() {
        org.netbeans.swing.plaf.Startup.run(UIManager.getLookAndFeel().getClass(), 0, null);
        uninstallNBSmoothScrollPane();
    }
    
    /**
     * Makes the numeric keypad decimal key type the locale's decimal separator. A KEY_PRESSED for
     * VK_DECIMAL stores the separator, for example ',' under a German locale, and the following
     * KEY_TYPED has its character rewritten to ','. Any other key press clears the stored
     * character, and so does releasing the decimal key. Returning false lets every event continue
     * through normal dispatch.
     */
    private static class DecimalReplacer implements KeyEventDispatcher {
        private Character d_currentChar = null;

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            switch (e.getID()) {
                case KeyEvent.KEY_TYPED:
                    if (d_currentChar != null) {
                        e.setKeyChar(d_currentChar);
                    }
                    break;
                case KeyEvent.KEY_PRESSED:
                    if (e.getKeyCode() == KeyEvent.VK_DECIMAL) {
                        d_currentChar = getDecimalSep();
                    } else {
                        d_currentChar = null;
                    }
                    break;
                case KeyEvent.KEY_RELEASED:
                    if (e.getKeyCode() == KeyEvent.VK_DECIMAL) {
                        d_currentChar = null;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
        
        /**
         * Looked up on each decimal key press, so a change to the default locale is picked up; the
         * cast assumes the default NumberFormat is a DecimalFormat.
         */
        private static char getDecimalSep() {
            final NumberFormat nf = NumberFormat.getInstance();
            final DecimalFormatSymbols symbols = ((DecimalFormat)nf).getDecimalFormatSymbols();
            return symbols.getDecimalSeparator();
        }
    }
    
    /**
     * Only the NetBeans SmoothScrollPaneUI entry is replaced with BasicScrollPaneUI; any other
     * ScrollPaneUI value is left as it is.
     */
    private void uninstallNBSmoothScrollPane() {
        UIDefaults defaults = UIManager.getDefaults();
        String SCROLL_PANE_UI_CLASS_ID = "ScrollPaneUI";
        Object existingValue = defaults.get(SCROLL_PANE_UI_CLASS_ID);
        // is this netbeans' SmoothScrollPaneUI ?
        if ("org.netbeans.swing.plaf.util.SmoothScrollPaneUI".equals(existingValue)) {
            // put BasicScrollPaneUI back
            defaults.put(SCROLL_PANE_UI_CLASS_ID, "javax.swing.plaf.basic.BasicScrollPaneUI");
        }
    }    
        
    public SplashScreen getSplash() {
        return d_splash;
    }
    public boolean isSafeMode() {
        return d_safeMode;
    }
    /**
     * Hook for subclasses to adjust preferences for safe mode; the base version only turns off the
     * splash.
     */
    protected void loadSafeModeProps(TeciProps props) {
        props.set(PROP_SHOWSPLASH, false);
    }
    /**
     * Called from the full constructor before the look-and-feel and the frame exist, so
     * implementations must not touch the GUI.
     */
    protected abstract void loadLibraries();    
    /**
     * Tries libName first, then each alternate in order, and returns at the first one that loads.
     * For loadLib("a","b"), if "a" fails and "b" loads, the method returns normally. If every name
     * fails, the failure from the primary name is rethrown, not an alternate's; a checked
     * Throwable is wrapped in a RuntimeException.
     */
    public static void loadLib(final String libName, final String... alternateNames) {        
        final Consumer<String> tryLib = (libToLoad)->{
            LOGGER.log(Level.CONFIG,"loading native library "+libToLoad+"...");
            System.loadLibrary(libToLoad);
            LOGGER.log(Level.CONFIG,libToLoad+" loaded.");
        };
        Throwable firstCaught = null;
        try {
            tryLib.accept(libName);
        } catch (Throwable t) {            
            firstCaught = t;
            for (String lib : alternateNames) {
                try {
                    tryLib.accept(lib);
                    return;
                } catch (Throwable ex) {
                    //keep looping...
                }
            }
            if (firstCaught instanceof Error) {
                throw (Error) firstCaught;
            } else if (firstCaught instanceof RuntimeException) {
                throw (RuntimeException) firstCaught;
            } else {
                throw new RuntimeException(firstCaught);
            }
        }
    }
    /**
     * Replaces any frame held so far with a new guiFrame. Closing that frame runs the quit
     * command, and its saved geometry is restored before it is stored as the main frame.
     */
    private void createDefaultFrame() {
        guiFrame mainFrame = new guiFrame();
        d_frameList.add(mainFrame);
        mainFrame.setTitle(d_appName);
        mainFrame.setCloseCommand(APP_QUIT_CMD);
        loadFrameProps(mainFrame);
        mainFrame.setJMenuBar(createMenuBar());  //nothing to put on it yet
        d_mainFrame = mainFrame;
    }

    /**
     * Unions the bounds of every configuration of every screen. For two 1920x1080 monitors side by
     * side this gives 3840x1080. If the union has zero width or height, the toolkit's primary
     * screen size is returned instead.
     */
    public static Rectangle getVirtualBounds() {
        Rectangle virtualBounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();

        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i = 0; i < gc.length; i++) {
                virtualBounds = virtualBounds.union(gc[i].getBounds());
            }
        }
        if (virtualBounds.width == 0 || virtualBounds.height == 0) {            
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            return new Rectangle(d);            
        } else {
            return virtualBounds;
        }
    }

    /**
     * Size is clamped to the virtual desktop: a saved 5000x900 on a 3840x1080 desktop becomes
     * 3840x900. Position is clamped to run from 0 to the desktop size minus the frame size: with a
     * width of 1200, a saved x of 4000 becomes 2640.
     */
    protected void loadFrameProps(guiFrame frame) {
        //now load the frame properties
        Integer offx = d_props.get(PROP_OFFSET_X);
        Integer offy = d_props.get(PROP_OFFSET_Y);
        int width = d_props.getInt(PROP_SIZE_WIDTH);
        int height = d_props.getInt(PROP_SIZE_HEIGHT);
        int extendedState = d_props.getInt(PROP_EXTENDED_STATE);
        Rectangle globalBounds = null;
        if (width > 0 && height > 0) {
            if (globalBounds == null) {
                globalBounds = getVirtualBounds();
            }
            width = Math.min(globalBounds.width, width);
            height = Math.min(globalBounds.height, height);
            if (width > 0 && height > 0) {
                frame.setSize(width, height);
            } else {
                frame.setSize(MAIN_FRAME_RATIO);
            }
        } else {
            frame.setSize(MAIN_FRAME_RATIO);
        }
        if (offx != null && offy != null) { // must figure out if it is o.k. on multi-monitors
            if (globalBounds == null) {
                globalBounds = getVirtualBounds();
            }
            int maxx = globalBounds.width - frame.getSize().width;
            int maxy = globalBounds.height - frame.getSize().height;

            int minx = 0;
            int miny = 0;

            if (offx < minx) {
                offx = minx;
            } else if (offx > maxx) {
                offx = maxx;
            }
            if (offy < miny) {
                offy = miny;
            } else if (offy > maxy) {
                offy = maxy;
            }
            frame.setLocation(offx, offy);

        } else {
            frame.center();
        }
        // Applied after size and location, so maximizing happens last and the restored bounds set
        // above are kept underneath.
        frame.setExtendedState(extendedState);
    }

    /**
     * A null frame is ignored. Bounds are written only when the frame recorded lastBounds, but the
     * extended state is always written.
     */
    protected void saveFrameProps(guiFrame frame) {
        //now save the frame properties
        if (frame == null) {
            return;
        }
        guiFrame.FrameProps props = frame.getFrameProps();
        Rectangle bounds = props.lastBounds;
        if (bounds != null) {
            d_props.set(PROP_OFFSET_X, bounds.x);
            d_props.set(PROP_OFFSET_Y, bounds.y);
            d_props.set(PROP_SIZE_WIDTH, bounds.width);
            d_props.set(PROP_SIZE_HEIGHT, bounds.height);
        }
        d_props.set(PROP_EXTENDED_STATE, props.lastExtendedState);
    }
    /**
     * The base version returns an empty bar; subclasses override it to fill in menus.
     */
    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }
    public JFrame getMainFrame() {
        return d_mainFrame;
    }

    /**
     * Returns the application name.
     */
    public String getAppName() {
        return d_appName;
    }

    /**
     * Overridden to return the name of the application for convenience.
     */
    @Override
    public String toString() {
        return getAppName();
    }

    /**
     * New frames are registered through addFrame, so they take the main frame's icons and join the
     * frame list.
     */
    public guiFrame createFrame() {
        guiFrame frame = new guiFrame();
        addFrame(frame);
        return frame;
    }

    /**
     * Requires d_mainFrame to be set, since the new frame copies its icon images.
     */
    public void addFrame(JFrame frame) {
        frame.setIconImages(d_mainFrame.getIconImages());
        d_frameList.add(frame);
    }

    /**
     * Folds the editor's commands into the registry through Command.merge and stores the result as
     * the new array.
     */
    public void addEditor(Editor ed) {
        Command[] commands = ed.getCommands();
        d_commands = Command.merge(d_commands, commands);
    }

    /**
     * Copy-and-append: the array is rebuilt one larger, and a command with a name already in use
     * is still added.
     */
    public void addCommand(Command c) {
        List<Command> v = new ArrayList<>(Arrays.asList(d_commands));
        v.add(c);
        d_commands = v.toArray(new Command[v.size()]);
    }

    public void loadMenu(String menuFile) {

    }

    public void loadToolbar(String menuFile) {

    }

    /**
     * Sets the active view for the application.
     */
    public void setActiveView(View view) {
        d_activeView = view;
    }

    /**
     * Returns the active view for the application.
     */
    public View getActiveView() {
        return d_activeView;
    }

    /**
     * The scan does not stop at the first match, so when several commands share a name the last
     * one in the array is returned; null if none matches.
     */
    public Command getCommand(String name) {
        Command cmd = null;
        for (int i = 0; i < d_commands.length; i++) {
            if (d_commands[i].name().equals(name)) {
                cmd = d_commands[i];
            }
        }
        return cmd;
    }

    /**
     * Creates a view object for this application and the given interface,
     * defaults to showing the view in the application's active window.
     */
    public void createView(Document doc) {
    }

    /**
     * Creates and returns a new document of the type for this application.  Subclasses
     * should override to return the correct type of Document.  By default this returns
     * null.
     */
    public Document createDocument() {
        return null;
    }

    /**
     * Returns the current active document for this application.  which is actually
     * entirely meaningless here...
     */
    public Document getDocument() {
        return d_document;
    }

    /**
     * Each error overload ends in error(String, guiError), with the application name as the
     * default title.
     */
    public void error(String message) {
        error(getAppName(), message);
    }

    public void error(guiError error) {
        error(getAppName(), error);
    }

    public void error(String title, String message) {
        error(title, new guiError() {
            @Override
            public String getMessage() {
                return message;
            }
        });
    } 

    /**
     * Shows a modal error dialog over the main frame on the event thread. A caller on another
     * thread is blocked through invokeAndWait until the dialog closes, and any exception is logged
     * rather than thrown.
     */
    public void error(String title, guiError error) {
        Runnable showMessage = new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(d_mainFrame, error.getMessage(),
                        title, JOptionPane.ERROR_MESSAGE);
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                showMessage.run();
            } else {
                SwingUtilities.invokeAndWait(showMessage);
            }
        } catch (Exception e) {
            TeciLogging.logUnhandledException(e);
        }
    }

    public void error(int errorNum) {
    }

    
    public final void quit() throws Exception {
        throw new Exception("This method is gone. Use the other quit() method now.");
    }
    /**
     * Must be called on the event thread, per the assert. Preferences are saved before
     * Platform.exit and System.exit, and shutdown hooks such as OutputLog.end still run.
     */
    public void quit(boolean allowCancel) {
        assert(EventQueue.isDispatchThread());
        savePreferences();
        saveKeyboardAccelerators();
        Platform.exit();
        System.exit(0);
    }

    

    public static Application getApp() {
        return s_theApp;
    }

    public static GraphicsConfiguration getDefaultGraphicsConfiguration() {
        return s_defGC;
    }
    /**
     * Takes a snapshot under the list's lock, so the wait operations later run without holding it;
     * frames without a wait manager are skipped.
     */
    public List<WaitCursorMgr> getWaitMgrs() {        
        synchronized (d_frameList) {
            List<WaitCursorMgr> mgrs = new ArrayList<>(d_frameList.size());
            for (JFrame frame : d_frameList) {
                WaitCursorMgr mgr = guiUtil.getWaitMgr(frame);
                if (mgr != null) {
                    mgrs.add(mgr);
                }
            }
            return mgrs;
        }
    }
    public void performWaitOp(Consumer<WaitCursorMgr> op) {
        getWaitMgrs().forEach(op);
    }
    /**
     * Begins wait cursor behavior on all of the application's windows...
     */
    public void beginWaitCursor() {
        performWaitOp((WaitCursorMgr mgr)-> { mgr.beginWaitCursor();} );        
    }
    public void beginWaitCursor(boolean delay) {
        performWaitOp((WaitCursorMgr mgr)-> { mgr.beginWaitCursor(delay);} );
    }
    public void beginWaitCursor(int delay) {
        performWaitOp((WaitCursorMgr mgr)-> { mgr.beginWaitCursor(delay);} );
    }
    /**
     * True only when the component has a wait manager that reports input as blocked.
     */
    public boolean isInputBlocking(Component c) {
        WaitCursorMgr mgr = guiUtil.getWaitMgr(c);
        return ((mgr != null) && (mgr.isInputBlocked()));
    }
     /**
     * called by whatever app did a begin wait cursor.
     */
    public void endWaitCursor() {
        performWaitOp((WaitCursorMgr mgr)-> { mgr.endWaitCursor();} );
    }
    /**
     * The window manager removes a frame from the list.
     */
    public void removeFrame(JFrame frame) {
        d_frameList.remove(frame);
    }

    /**
     * Returns the first guiFrame whose view is the active view, or the main frame if none matches.
     * When no view is active, a guiFrame whose view is null matches.
     */
    public JFrame getActiveFrame() {
        JFrame frame = null;
        for (JFrame f : d_frameList) {
            if (f instanceof guiFrame) {
                if (((guiFrame)f).getView() == d_activeView) {
                    frame = f;
                    break;
                }
            }
        }
        if (frame == null) {
            frame = d_mainFrame; // sensible default in most cases...
        }
        return frame;
    }

    public void saveKeyboardAccelerators() {
    }

    /**
     * Main frame geometry is copied into the properties first, so it is included in the file.
     * Missing parent folders are created. IO failures are logged, not thrown, but an unset APPDATA
     * variable raises NullPointerException from getEnvDir.
     */
    public void savePreferences() {
        if (d_mainFrame instanceof guiFrame) {
            saveFrameProps((guiFrame) d_mainFrame);
        }
        String filename = getPropertyFilename();
        try{
            File f = new File(filename);
            File parent = f.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new FileNotFoundException("Unable to create folder: "+parent);
                }
            }
            OrderedProperties orderedProps = new OrderedProperties(d_props);
            orderedProps.store(new FileOutputStream(filename), null);
        } catch(IOException e){
            LOGGER.log(Level.SEVERE, "Error saving preferences to file: "+filename);
            LOGGER.log(Level.SEVERE, e.toString(),e);
        }
    }
    /**
     * Any IOException, including the case where neither preference file exists, leaves an empty
     * TeciProps so startup continues with defaults.
     */
    public void readPreferences() {
        try {
            d_props = loadPreferences(d_appName);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Error retrieving preferences: " + e.getMessage());
            LOGGER.log(Level.INFO, "Using default preferences.");
            d_props = new TeciProps(null);
        }
    }   
    /**
     * Builds two layers: the shared file under PROGRAMDATA is loaded first and passed as the
     * parent of the per-user set, then the per-user file under APPDATA is loaded on top. An
     * IOException is thrown when neither file exists, so the caller falls back to defaults.
     */
    protected static TeciProps loadPreferences(String appName)throws IOException {
        TeciProps sharedProps = new TeciProps(null);
        String sharedPropsFilename = getPrefsProgramDataFilename(appName);
        File sharedPropsFile = new File(sharedPropsFilename);
        if (sharedPropsFile.exists()) {
            sharedProps.load(new FileInputStream(sharedPropsFile));
        }
        TeciProps localProps = new TeciProps(sharedProps);
        String localPropsFilename = getPrefsFilename(appName);
        File localPropsFile = new File(localPropsFilename);
        if (localPropsFile.exists()) {
            localProps.load(new FileInputStream(localPropsFile));
        }
        if (!localPropsFile.exists() && !sharedPropsFile.exists()) {
            throw new IOException();
        } else {
            return localProps;
        }
    }
    /**
     * An argument -Dkey=value sets key to value, and -Dkey alone sets it to an empty string. An
     * argument such as -Da=b=c splits into three parts and is ignored, as is anything not starting
     * with -D.
     */
    public void updatePreferences(String[] cmdLineArgs) {
        for (int i = 0; i < cmdLineArgs.length; i++) {
            String arg = cmdLineArgs[i];
            if (arg.startsWith("-D")) {
            String[] props = arg.substring(2).split("=");
                if (props.length == 1) {
                    d_props.setProperty(props[0], "");  // not entirely kosher but probably ok.
                } else if (props.length == 2) {
                    d_props.setProperty(props[0], props[1]);
                }
            }
        }
    }

    public String getPreference(String name) {
        return d_props.getProperty(name);
    }

    /**
     * Boolean.valueOf returns true only for "true" in any letter case, so a missing or misspelled
     * value reads as false.
     */
    public boolean getBooleanPreference(String name) {
        return Boolean.valueOf(getPreference(name));
    }

    public TeciProps getPrefs() {
        return d_props;
    }

    public void setPreference(String name, String value) {
        d_props.setProperty(name, value);
    }

    public void setBooleanPreference(String name, boolean value) {
        setPreference(name, Boolean.valueOf(value).toString());
    }

    public String getWorkingDir() {
        return getPreference("WorkingDir");
    }

    public void setWorkingDir(String dir) {
        setPreference("WorkingDir", dir);
    }

    /**
     * Walks the frame list backwards, so frames that remove themselves while closing do not shift
     * the indices still to be visited. The main frame and plain JFrames are skipped. The first
     * frame that refuses to close stops the loop and breaks the command chain.
     */
    public static class CloseAllFramesCmd extends AbstractCommand {

        public CloseAllFramesCmd() {
            super("Close all windows", "");
        }

        @Override
        public void execute() {
            super.execute();
            Application app = getApp();
            int max = app.d_frameList.size();
            for (int i = max - 1; i >= 0; i--) {
                JFrame frame = app.d_frameList.get(i);
                if (frame != app.d_mainFrame && frame instanceof guiFrame) {
                    if (!((guiFrame) frame).close()) {
                        d_breakCommandChain = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Routes through the singleton's quit(true), so a subclass override of quit takes effect.
     */
    public static class AppQuitCommand extends CommandAction {

        public AppQuitCommand() {
            super(Intl.intl("Exit"), "");
            putValue(SHORT_DESCRIPTION, "Exit");
            putValue(LONG_DESCRIPTION, "Exit the application.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getApp().quit(true);
        }
    }

    public static class OptionsCmd extends AbstractCommand {
        public OptionsCmd() {
            super("Options...", "graphics/Preferences16.gif");
        }

        @Override
        public void execute() {
        }

        @Override
        public boolean isEnabled() {
            //TODO: remove this method when implemented
            return false;
        }

        @Override
        public String helpText() {
            return "Edit application options.";
        }
    }
    
    /**
     * Resolved by the ResourcePaths built in the constructor with "lib" as its argument.
     */
    public String getResourceFile(String relativeFile) {
        return d_resourcePaths.get(relativeFile);
    }    

    public ResourcePaths getResourcePaths() {
        return d_resourcePaths;
    }
    
    //methods for derivations to get app dirs
    protected String getPropertyFilename() { 
        // With APPDATA set to a folder D and the app named Foo, this gives D\Foo\Foo.props (with
        // the platform separator).
        String dir = getPrefsFilename(getAppDataDir(), getAppName());
        LOGGER.log(Level.INFO, "Using properties file: "+ dir);        
        return dir;
    }
    /**
     * Plain concatenation, so appDataDir must already end in a separator; getEnvDir adds one.
     */
    public static String getPrefsFilename(String appDataDir, String appName) {
        return appDataDir + appName + ".props";
    }
    public static String getPrefsFilename(String appName) {
        return getPrefsFilename(getAppDataDir(appName),appName);
    }
    public static String getPrefsProgramDataFilename(String appName) {
        return getPrefsFilename(getEnvDir(appName,"PROGRAMDATA"),appName);
    }
    public String getAppDataDir() {
        return getAppDataDir(getAppName());
    }  
    public static String getAppDataDir(String appName) {
        return getEnvDir(appName,"APPDATA");                
    }   
    public String getProgramDataDir() {
        return getProgramDataDir(getAppName());
    }
    /**
     * Yields ALLUSERSPROFILE, then Application Data, then appName, each followed by the separator.
     */
    public String getProgramDataDir(String appName) {
        return getEnvDir("Application Data"+File.separator+appName,"ALLUSERSPROFILE");
    }
    /**
     * Throws NullPointerException when the variable is unset, and that propagates out of
     * loadPreferences and savePreferences because they catch only IOException.
     */
    private static String getEnvDir(String appName, String envKey) {
        final String dirSep = File.separator;
        String env = System.getenv(envKey);
        if (env == null) {
            throw new NullPointerException("Unable to locate APPDATA folder.");
        }
        return env + dirSep + appName + dirSep;    
    }
//Install folder location logic
    public abstract boolean isInstallFolder(File f);
    /**
     * Default test that subclasses can use: the folder must contain both lib and third-party, as
     * checked by IOUtil.testFolderContainsAll.
     */
    protected boolean isInstallFolderDefault(File f) {
        return IOUtil.testFolderContainsAll(f, "lib","third-party");
    }
    /**
     * Starts from the code source location, URL-decoded so %20 becomes a space. For a jar it
     * starts at the jar's folder. For a class directory it appends the class's path and takes its
     * parent, which is the class's package folder. It then walks up through parent folders until
     * isInstallFolder accepts one, and returns null at the root.
     */
    private String findInstallFolder() {
        //just walk up the path until an install folder is found!
        String applicationDir = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        LOGGER.log(Level.INFO,"Code Source: "+applicationDir);
        applicationDir = URLDecoder.decode(applicationDir,StandardCharsets.UTF_8);
        if (applicationDir.endsWith(".jar")) {
            applicationDir = new File(applicationDir).getParent();
        } else { //in an IDE
            //add a marker filename that exists. Don't know how to do this any better...
            applicationDir = applicationDir + getClass().getName().replace('.', '/');
            applicationDir = new File(applicationDir).getParent();
        }
        File currentDir = new File(applicationDir);
        while (currentDir != null) {
            if (isInstallFolder(currentDir)) {
                return currentDir.getPath();
            }
            currentDir = currentDir.getParentFile();
        }
        return null;
    }    
    /**
     * The result is cached, but a null result is not, so a failed search runs again on the next
     * call.
     */
    public String getInstallDir() {
        if (d_installDir == null) {
            d_installDir = findInstallFolder();
            LOGGER.log(Level.INFO,"Install Folder: "+d_installDir);
        }
        return d_installDir;
    }
// EO Install folder location logic
    public void registerHorizontalViewToolbar(Component toolbar) {
        // Only a newly added toolbar triggers the adjustment. Every registered toolbar then gets
        // the tallest preferred height while keeping its own width: toolbars at 28 and 32 pixels
        // both become 32. The work runs on the event thread.
        if (d_viewToolbars.add(toolbar)) {//make sure all toolbars have same preferred height
            final List<Component> comps;
            synchronized(d_viewToolbars) {
                comps = new ArrayList(d_viewToolbars);
            }
            Runnable adjustHeight = ()->{
                final int maxHeight = comps.stream()
                                           .mapToInt((c)->c.getPreferredSize().height)                                       
                                           .max()
                                           .orElse(0);
                if (maxHeight != 0) {
                    comps.forEach((c)->{
                                final Dimension d = c.getPreferredSize();
                                c.setPreferredSize(new Dimension(d.width,maxHeight));
                            });
                }
            };
            if (EventQueue.isDispatchThread()) {
                adjustHeight.run();
            } else {
                EventQueue.invokeLater(adjustHeight);
            }
        }
    }
}

/*
 * Turns mouse input and typed values into a shared MouseHistory of snapped 3D points for a
 * cursor-based drawing tool. ToolFunc passes each mouse event's snapped point to the history and
 * then calls mouseEventProcessed, which refreshes the value editor and the status message. Values
 * typed into the editor go back through valueEditorChangedHelper and nextEditorPoint, so they
 * reach the same history as snap points. Popup menus are built from keyed builders kept in a
 * sorted map. The snap constraint falls back from one set on the base tool to the constraint
 * generator, and the IAppHook supplies units, working Z and undo/redo key tests.
 */
package melvotra.scene3d.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.MenuBuilder;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.NavtoolUtil;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.constraint.IConstraintGen;
import melvotra.scene3d.tools.constraint.WorkingPlaneConstraintGen;
import melvotra.scene3d.tools.popupmenu.IPopupMenuBuilder;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

/**
 * Subclasses get automatic listener registration by implementing MouseHistory.IListener or
 * ValueEditor.IListener, and they customise snapping through snapPoint, getSnapToWorkingPlane and
 * initValueEditor(ValueEditor).
 */
public class AdvancedTool extends CursorTool implements IAdvancedTool{
    public static final String MENU_CANCEL = "Menu.Cancel";
    public static final String MENU_TOOL_ACTIONS = "Menu.ToolActions";
    
    /**
     * Host hook that supplies units, the working Z and undo/redo key tests; it must be non-null,
     * because the constructor reads its unit at once.
     */
    private final IAppHook d_callback;  
    private final Unit d_nativeLengthUnit;
    private final MouseHistory d_history;
    private ValueEditor d_valueEditor;
    /**
     * Sorted by key, so menu sections appear in key order; setMenuSorter swaps in a new map
     * instead of changing this one.
     */
    private NavigableMap<String,IPopupMenuBuilder> d_menuBuilders = new TreeMap<>();
    private IConstraintGen d_constraintGen;
    /**
     * Holds no duplicates (see addToggleListener) and is notified in insertion order.
     */
    private final List<IToggleListener> d_toggleListeners;
    private final PropertySet d_props = new PropertySet();
    
    public AdvancedTool(IToolController mv, IAppHook callback){
        this(mv, callback, new ToolFunc(), true);
    }
    
    public AdvancedTool(IToolController mv, IAppHook callback, IToolFunction func, boolean middleClickDrag) {
        // With middleClickDrag the supplied function is wrapped by NavtoolUtil.newPannableDrawTool
        // before the base tool receives it.
        super(mv, middleClickDrag ? NavtoolUtil.newPannableDrawTool(func) : func);
        d_nativeLengthUnit = callback.getNativeLengthUnit();
        d_callback = callback;
        d_toggleListeners = new ArrayList<>(3);
        d_constraintGen = WorkingPlaneConstraintGen.INSTANCE;
        d_history = new MouseHistory();
        // Right clicks do not cancel the tool; ToolFunc sends popup-trigger presses and releases
        // to showContextMenu instead.
        setCancelOnRightClick(false);
        
        setMenuBuilder(MENU_CANCEL, (t,m) -> {
            m.add(getCancelAction());
        });
        
        // Runs inside this constructor, so a subclass listener is registered before that
        // subclass's own field initialisers and constructor body have run.
        if(this instanceof MouseHistory.IListener){
            getMouseHistory().addListener((MouseHistory.IListener)this);
        }
        setMenuOrder(Arrays.asList(new String[]{MENU_TOOL_ACTIONS, MENU_CANCEL}));
        // The hook receives the tool last, after every field here is set, but still before any
        // subclass constructor body runs.
        callback.init(this);
    }
    
    @Override
    public IToolController getToolController(){
        return getModelView();
    }
    
    public IAppHook getAppHook(){
        return d_callback;
    }
    
    //--------------------------------------
    // IAdvancedTool impl.
    
    @Override
    public MouseHistory getMouseHistory(){
        return d_history;
    }
    
    @Override
    public void addToggleListener(IToggleListener listener){
        // A listener that is already registered is ignored, so it is notified once per toggle.
        if(!d_toggleListeners.contains(listener)){
            d_toggleListeners.add(listener);
        }
    }
    
    @Override
    public void removeToggleListener(IToggleListener listener){
        d_toggleListeners.remove(listener);
    }
    
    @Override
    public IToggleListener[] getToggleListeners(){
        return theUtil.toArray(d_toggleListeners, IToggleListener.class);
    }
    
    protected void fireToggleEvent(){
        // Iterates over a copy, so a listener may add or remove listeners while being notified
        // without a ConcurrentModificationException.
        for(IToggleListener listener : new ArrayList<>(d_toggleListeners)){
            listener.toolToggled(this);
        }
    }
    
    @Override
    public void setMenuBuilder(String key, IPopupMenuBuilder builder){
        // Passing null removes the section for that key; any other builder replaces the existing
        // one.
        if(builder == null){
            d_menuBuilders.remove(key);
        }else{
            d_menuBuilders.put(key, builder);
        }
    }
    
    @Override
    public Map<String,IPopupMenuBuilder> getMenuBuilders(){
        // Returns the live map, so changes made through it affect later menus. After
        // setMenuSorter, though, a reference obtained earlier points at the discarded map.
        return d_menuBuilders;
    }
    
    @Override
    public void setMenuSorter(Comparator<String> comparator){
        // Re-sorts the existing builders under the new comparator. Keys that compare equal under
        // it collapse into one entry, and the value put last wins.
        TreeMap<String,IPopupMenuBuilder> builders = new TreeMap<>(comparator);
        builders.putAll(d_menuBuilders);
        d_menuBuilders = builders;
    }
    
    @Override
    public void setConstraintGen(IConstraintGen builder){
        d_constraintGen = builder;
    }
    
    @Override
    public IConstraintGen getConstraintGen(){
        return d_constraintGen;
    }
    
    @Override
    protected boolean isAltMenuAccessEnabled(){
        return false;
    }
    
    //--------------------------------------
    
    private void initValueEditor(){
        // Created once and lazily, because it needs the attached component; the first activate or
        // getValueEditor call builds it.
        if(d_valueEditor != null) return;
        d_valueEditor = new ValueEditor(getAttachedComponent());
        if(this instanceof ValueEditor.IListener){
            d_valueEditor.addListener((ValueEditor.IListener)this);
        }
        initValueEditor(d_valueEditor);
    }
    
    protected Unit getNativeLengthUnit(){
        return d_nativeLengthUnit;
    }
    
    /**
     * LOCATION edits are absolute points. OFFSET edits are either a distance along the current
     * rubber band or a direction offset, relative or absolute. The result is snapped through
     * nextEditorPoint and added to the click history, and commit is passed on to the history.
     */
    public void valueEditorChangedHelper(ValueEditor editor, boolean commit){
        String key = editor.getCurrentValueType();
        if(key.equals("LOCATION")){
            UnitDouble loc[] = (UnitDouble[])editor.getValue();
            if(loc != null){
                // Converts the three unit values into a point in the tool's native length unit
                // before snapping.
                Point3d p = new UnitPoint3D(loc).getPoint3dValue(getNativeLengthUnit());
                getClickHistory().addPoint(nextEditorPoint(p), commit);
            }
        }else if(key.equals("OFFSET")){
            MouseHistory history = getClickHistory();
            IOffset offset = ValueEditorUtil.getOffset(editor);
            if(offset instanceof IOffset.Distance){
                IOffset.Distance dist = (IOffset.Distance)offset;
                //for now, we'll assume direction of last mouse position.
                if(history.committedSize() < history.size()){
                    Point3d p1 = history.getLastCommitted();
                    Point3d p2 = history.getHistory().getLast().p;
                    //rubber band
                    Vector3d dir = Util3D.vector(p1, p2);
                    // A zero-length rubber band is not normalised, so dir stays zero and the added
                    // point equals p1.
                    if(dir.lengthSquared() > 0){
                        dir.normalize();
                    }
                    dir.scale(dist.dist.getValue(getNativeLengthUnit()));
                    p2 = Util3D.add(p1, dir);
                    getClickHistory().addPoint(nextEditorPoint(p2), commit);
                }
            }else if(offset instanceof IOffset.DirOffset){
                IOffset.DirOffset doffset = (IOffset.DirOffset)offset;
                Point3d p = doffset.offset.getPoint3dValue(getNativeLengthUnit());
                // A relative offset is added to the last committed point, for example (1,2,0) plus
                // (2,0,0) gives (3,2,0). With no committed point, a relative offset adds nothing.
                if(doffset.relative && history.committedSize() >= 1){
                    Point3d prev = history.getLastCommitted();
                    Point3d next = Util3D.add(prev, p);
                    getClickHistory().addPoint(nextEditorPoint(next), commit);
                }else if(!doffset.relative){
                    getClickHistory().addPoint(nextEditorPoint(p), commit);
                }
                //else - do nothing.
            }
        }
        // Passes false so that only the choices the user is not currently editing are refreshed,
        // which keeps the field being typed intact.
        updateEditorState(false);
    }
    
    /**
     * Picks the editor mode from the history. With no committed points and at least one hover
     * point it shows LOCATION; once a point is committed it shows OFFSET. It does nothing while
     * the history is empty.
     */
    protected void updateEditorState(boolean fromMouseEvent){
        Unit lu = getNativeLengthUnit();
        ValueEditor editor = getValueEditor();
        MouseHistory history = getClickHistory();
        if(history.committedSize() == 0 && history.size() >= 1){
            editor.setValueType("LOCATION");
            if(fromMouseEvent){
                Point3d p = history.getHistory().getLast().p;
                ValueEditorUtil.setLocation(editor, p, lu);
            }
        }else if(history.committedSize() > 0){
            editor.setValueType("OFFSET");
            int currChoice = editor.getCurrentChoiceId();
            // Choice ids follow the setOffset calls below: 0 is distance, 1 is relative offset, 2
            // is absolute point. Mouse events refresh all three; otherwise the selected one is
            // skipped.
            if(fromMouseEvent || currChoice != 0){
                // Stays 0 while the last point is committed, that is, before the mouse has moved
                // on.
                double dist = 0;
                if(history.committedSize() < history.size()){
                    Point3d p1 = history.getLastCommitted();
                    Point3d p2 = history.getHistory().getLast().p;
                    dist = p1.distance(p2);
                }
                ValueEditorUtil.setOffset(editor, new IOffset.Distance(new UnitDouble(dist, lu)), false);
            }
            if(fromMouseEvent || currChoice != 1){
                Point3d relative = new Point3d(0,0,0);
                if(history.committedSize() < history.size()){
                    Point3d p1 = history.getLastCommitted();
                    Point3d p2 = history.getHistory().getLast().p;
                    relative = Util3D.sub(p2, p1);
                }
                // Relative offset from the last committed point to the hover point, or the origin
                // when there is no hover point.
                ValueEditorUtil.setOffset(editor, new IOffset.DirOffset (new UnitPoint3D(relative, lu), true), false);
            }
            if(fromMouseEvent || currChoice != 2){
                Point3d p = history.getHistory().getLast().p;
                ValueEditorUtil.setOffset(editor, new IOffset.DirOffset(new UnitPoint3D(p, lu), false), false);
            }
        }
    }
    
    /**
     * Returns the value editor, creating it on first use.
     */
    public ValueEditor getValueEditor(){
        initValueEditor();
        return d_valueEditor;
    }
    
    protected void initValueEditor(ValueEditor editor){
        //do nothing
    }
    
    @Override
    public void activate(){
        // The editor is attached only after the base tool activates; deactivate undoes this in the
        // reverse order.
        super.activate();
        initValueEditor();
        d_valueEditor.attach();
    }

    @Override
    public void deactivate(){
        d_valueEditor.detach();
        super.deactivate();
    }
    
    protected MouseHistory getClickHistory() {
        return d_history;
    }

    @Override
    public void reset() {
        // Clears the points before the editor, then lets the base tool reset its own state.
        d_history.reset();
        getValueEditor().clear();
        super.reset();
    }
    
    protected void showContextMenu(MouseEvent e) {
        // Called on both press and release, because isPopupTrigger is true on only one of them,
        // depending on the platform.
        if(!e.isPopupTrigger()){
            return;
        }
        JPopupMenu menu = buildFullMenu();
        if(menu != null){
            //remove listeners so popup menu will show.
            MouseMotionListener[] motionListeners = 
            getAttachedComponent().getListeners(MouseMotionListener.class);
            for(MouseMotionListener listener : motionListeners){
                getAttachedComponent().removeMouseMotionListener(listener);
            }
            MouseListener[] mouseListeners = 
                getAttachedComponent().getListeners(MouseListener.class);
            for(MouseListener listener : mouseListeners){
                getAttachedComponent().removeMouseListener(listener);
            }
            menu.addPopupMenuListener(new PopupMenuListener(){
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e){
                    
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e){
                    
                }
                
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
                    //add back swing listeners when popup menu goes away.
                    for(MouseMotionListener listener : motionListeners){
                        getAttachedComponent().addMouseMotionListener(listener);
                    }
                    for(MouseListener listener : mouseListeners){
                        getAttachedComponent().addMouseListener(listener);
                    }
                }    
            });
            menu.show(getAttachedComponent(), e.getX(), e.getY());
        }
    }
    
    /**
     * Should return a JPopupMenu, but may return null.
     */
    public JPopupMenu buildFullMenu(){
        // Each builder's section is preceded by a separator and added in the map's sort order; the
        // result may be null.
        MenuBuilder builder = new MenuBuilder();
        for(IPopupMenuBuilder pbuilder : d_menuBuilders.values()){
            builder.addSeparator();
            pbuilder.buildMenu(this, builder);
        }
        return builder.buildPopupMenu();
    }
    
    /**
     * Returns a project-able working plane (or null if no working plane in
     * given view mode).
     */
    protected Plane3d getWorkingPlane(){
        // A perspective camera gets a plane with normal (0,0,1) through the first history point,
        // but only when snapping to the working plane and at least one point is committed;
        // otherwise it gets null. Other cameras get a plane facing the viewer through (z,z,z);
        // with z=5 that is the point (5,5,5).
        double z = d_callback.getWorkingZLocation(this);
        if(getView().getCamera() instanceof PerspectiveCamera){
            if(getSnapToWorkingPlane() && getClickHistory().committedSize() > 0){
                return new Plane3d(new Vector3d(0,0,1), 
                    getClickHistory().getHistory().getFirst().p);
            }else{
                //no working plane for you.    
                return null;
            }
        }else{
            Vector3d normal = getView().getCamera().getViewVector();
            normal.normalize();
            normal.negate();
            return new Plane3d(normal, new Point3d(z,z,z));
        }
    }
    
    /**
     * Every snap method here returns an empty collection or null. Only getBaseConstraint does any
     * work, so subclasses must override the snap methods to get any snapping from this class.
     */
    protected class WorkingPlaneConstraint implements ISnapConstraint{

        @Override
        public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p){
            return Collections.emptyList();
        }

        @Override
        public Collection<IsectInfo> snapPoint(Runnable validateProgress, 
                                               Collection<IsectInfo> snaps, 
                                               Vector3d projectionDir)
        {
            return Collections.emptyList();
        }

        @Override
        public Pair<Point3d,Collection<IsectInfo>> snapRay(Runnable validateProgress, 
                                                           Point3d rayBegin, 
                                                           Vector3d rayDir)
        {
            return null;
        }

        @Override
        public ISnapConstraint transform(Matrix4d xform){
            return null;
        }
        
        /**
         * Return the constraint to use, or null if geometry free.  This method
         * currently handles the "snap to working plane" requirement. 
         */
        protected ISnapConstraint getBaseConstraint(){
            Plane3d plane = getWorkingPlane();
            return plane != null ? new PlanarConstraint(plane) : null;
        }
    }
    
    // returns the constraint set on the base tool, without the constraint generator
    public ISnapConstraint getSetSnapConstraint(){
        return super.getSnapConstraint();
    }
    
    @Override
    public ISnapConstraint getSnapConstraint(){
        // A constraint set directly on the base tool takes precedence; the generator is asked only
        // when none is set.
        ISnapConstraint constraint = super.getSnapConstraint();
        if(constraint != null){
            return constraint;
        }else{
            //allow for "none" constraint via ConstraintGen.
            return d_constraintGen != null ? d_constraintGen.getConstraint(this) : null;
        }
    }
    
    @Override
    public ISnapConstraint getDefaultConstraint(){
        double z = d_callback.getWorkingZLocation(this);
        // Built from the coefficients (0,0,1,-z), where z is the working Z that getWorkingPlane
        // also reads from the hook.
        Plane3d plane = new Plane3d(0,0,1,-z);
        return new PlanarConstraint(plane);
    }

    /**
     * Each handler snaps the base tool's current point P1 through nextMousePoint and records it in
     * the history before refreshing the editor and status. Press and release then try the context
     * menu, so the history has already seen the event when the menu opens.
     */
    protected static class ToolFunc<T extends AdvancedTool> extends AToolFunction<T>{

        public ToolFunc() {
        }

        @Override
        public Cursor getCursor(T tool) {
            return null;
        }

        @Override
        public void mouseMoved(T tool, MouseEvent e) {
            // nextMousePoint yields null when the snap has no constrained result, and that null is
            // passed to the history as is.
            tool.getMouseHistory().mouseMoved(tool, e, 
                    tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(e);
        }

        @Override
        public void mousePressed(T tool, MouseEvent e) {
            tool.getMouseHistory().mousePressed(tool, e, 
                    tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(e);
            tool.showContextMenu(e);
        }

        @Override
        public void mouseReleased(T tool, MouseEvent e) {
            tool.getMouseHistory().mouseReleased(tool, e, 
                    tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(e);
            tool.showContextMenu(e);
        }

        @Override
        public void mouseDragged(T tool, MouseEvent e) {
            tool.getMouseHistory().mouseDragged(tool, e, 
                    tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(e);
        }
    }

    protected void mouseEventProcessed(MouseEvent e){
        updateEditorState(true);
        updateStatusMessage();
    }
    
    /**
     * Create a mouse point with correct offset to continue tool from value editor.
     */
    protected SnapInfo nextEditorPoint(Point3d p){
        //we have a 3D point p and a constraint... need to return a 2D snap point
        IsectInfo snap;
        try{
            // Constrains p under the current snap constraint with a no-op progress callback and
            // takes the first result. A ConstraintException makes the method return null, so the
            // editor adds no usable point.
            snap = (IsectInfo)constrain(this, getSnapConstraint(), ()->{}, p).iterator().next();
        }catch(ConstraintException e){
            return null;
        }
        // Projected to screen coordinates so the typed point looks like a mouse snap. It carries
        // the current time, an empty first list and a single-element snap collection.
        Point2d p2d = toScreen(snap.isectPoint);
        SnapInfo si = new SnapInfo(System.currentTimeMillis(), p2d, snap.isectPoint, 
                                   Collections.EMPTY_LIST, 
                                   new Collection[]{Collections.singleton(snap)});
        // Goes through the same snapPoint hook as mouse points, so subclass adjustments apply to
        // typed values too.
        return snapPoint(si);
    }
    
    protected SnapInfo nextMousePoint(SnapInfo p) {
        if(p.constrained.isEmpty()){
            return null;
        }
        return snapPoint(p);
    }
    
    /**
     * True once ctrl has served as a modifier for a typed key since it was last pressed. Releasing
     * ctrl fires a toggle only when this is false, so ctrl followed by 'z' does not toggle, but a
     * lone ctrl tap does.
     */
    private boolean t_modifierConsumed = false;
    
    @Override
    public void keyPressed(KeyEvent e){
        // Repaints are paused for the whole key handling, so the undo and redo repaints below
        // happen inside the paused section.
        pauseRepaint();
        super.keyPressed(e);
        if(e.getKeyCode() == KeyEvent.VK_CONTROL){
            t_modifierConsumed = false; 
        }
        // The undo and redo tests are independent; if the hook matches both for one key, undo runs
        // first and then redo.
        if(d_callback.isToolUndoEvent(this, e, d_history)){
            d_history.undo();
            repaintSurface();
        }
        if(d_callback.isToolRedoEvent(this, e, d_history)){
            d_history.redo();
            repaintSurface();
        }
        resumeRepaint();
    }
    
    @Override
    public boolean consumeKeyEvent(KeyEvent e){
        // Reports the same undo and redo keys that keyPressed acts on, along with whatever the
        // base tool consumes.
        return super.consumeKeyEvent(e) 
            || d_callback.isToolUndoEvent(this, e, d_history)
            || d_callback.isToolRedoEvent(this, e, d_history);
    }
    
    @Override
    public void keyTyped(KeyEvent e){
        super.keyTyped(e);
        //remember whether the toggle modifier (ctrl) was held while a key was typed.
        int mask = 0;
        // modKey is fixed to ctrl, so the switch resolves mask to CTRL_DOWN_MASK.
        int modKey = KeyEvent.VK_CONTROL;
        switch(modKey){
            case java.awt.event.KeyEvent.VK_SHIFT :
                mask = java.awt.event.InputEvent.SHIFT_DOWN_MASK;
                break;
            case java.awt.event.KeyEvent.VK_CONTROL :
                mask = java.awt.event.InputEvent.CTRL_DOWN_MASK;
                break;
            case java.awt.event.KeyEvent.VK_ALT :
                mask = java.awt.event.InputEvent.ALT_DOWN_MASK;
                break;
            case java.awt.event.KeyEvent.VK_META :
                mask = java.awt.event.InputEvent.META_DOWN_MASK;
                break;
            default:
                break;
        }
        // OR-assigned, so once set it stays true until ctrl is pressed again.
        t_modifierConsumed |= mask != 0 && testBit(e.getModifiersEx(), mask);
    }
    
    @Override
    public void keyReleased(KeyEvent e){
        pauseRepaint();
        super.keyReleased(e);
        if(e.getKeyCode() == KeyEvent.VK_CONTROL){
            if(!t_modifierConsumed){
                // Listeners are notified only for a ctrl tap with no other key typed in between;
                // the status message below is refreshed on every release.
                fireToggleEvent();
            }
        }
        updateStatusMessage();
        resumeRepaint();
    }
    
    /**
     * Identity by default; subclasses override it to adjust both mouse and editor points.
     */
    protected SnapInfo snapPoint (SnapInfo si){ return si; }
    
    /**
     * Read by getWorkingPlane; when it returns false, perspective views get no working plane.
     */
    protected boolean getSnapToWorkingPlane(){ return true; }
    
    /**
     * Supplied by the host application; init is called once, at the end of the AdvancedTool
     * constructor.
     */
    public static interface IAppHook {
        public void init(AdvancedTool tool);

        public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history);

        public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history);

        public double getWorkingZLocation(AdvancedTool tool);
        
        public Unit getNativeLengthUnit();
        public IUnitSrc getLengthUnitSrc();
        public Unit getNativeAngleUnit();
    } //end of interface declaration
    
    /**
     * Same plane as getWorkingPlane wrapped as a constraint, or null when the current view has no
     * working plane.
     */
    public PlanarConstraint getWorkingPlaneConstraint(){
        Plane3d plane = getWorkingPlane();
        return plane != null ? new PlanarConstraint(plane) : null;
    }
    
    //--------------------------------------
    @Override
    public <ValT> void setProp(IPropertySet.Prop<ValT> prop, ValT value) {
        // Stored through setIfNotDefault on this tool's own property set and read back by getProp.
        d_props.setIfNotDefault(prop, value);
    }

    @Override
    public <ValT> ValT getProp(IPropertySet.Prop<ValT> prop) {
        return d_props.get(prop);
    }
}

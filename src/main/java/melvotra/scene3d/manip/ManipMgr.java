/*
 * Tracks which geometry source can be manipulated and builds its manipulation handles. It also
 * runs a drag on a clone of that source. update() picks the source from the selection. setSource
 * and updateSource regenerate the handles, cap them to a seeded random subset, and split them into
 * display groups through updateHandles. A drag needs a source and a selected handle, then runs
 * begin, any number of modify calls, then end, which restores the original and tells the weakly
 * held listeners whether to commit.
 */
package melvotra.scene3d.manip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

public class ManipMgr implements IEventObserver {
    public static final Class<?> FILTER_TYPE = HandleGroup.class;
    private static final Logger LOGGER = Logger.getLogger(ManipMgr.class.getSimpleName());

    /**
     * Maximum number of handles to display for manipulation. If more handles are
     * available, a random subset of them will be used.
     *
     * @prop
     */
    public static final TypedProp<Integer> PREF_MAX_HANDLES = new TypedProp<>("manip.maxHandles", 50000);
    /**
     * Seed for randomizing manip handles, if needed.
     *
     * @prop
     */
    public static final TypedProp<Long> PREF_MAX_HANDLES_SEED = new TypedProp<>("manip.maxHandlesSeed", 0L);
    /**
     * Size cap for one HandleGroup, clamped to at least 1 when read; with 2500 handles and the
     * default, updateHandles builds three groups of 1000, 1000 and 500.
     */
    private static final TypedProp<Integer> PREF_MAX_HANDLES_PER_GROUP = new TypedProp<>("manip.maxGroupHandles", 1000);

    /**
     * Application callbacks: search registration for each handle group, which events count as
     * reset or selection, handle-group visibility, and the current selection by type.
     */
    public interface IAppHook {
        void addSearch(IDisplayableGeomSrc displayableSrc);

        void removeSearch(IDisplayableGeomSrc displayableSrc);

        boolean isResetEvent(Events evts);

        <T> boolean isSelectionEvent(IEventRecord<T> record);

        void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr);

        <T> Set<T> getSelected(Class<T> type);
    }

    private final TeciProps d_prefs;
    private final IDisplayMgr<Object> d_dispMgr;
    private final IDisplayMgr<HandleGroup> d_handleDispMgr;
    /**
     * The source whose handles are shown, or null when nothing manipulable is selected.
     */
    private IMutableGeomSrc d_source;
    private IMutableGeomSrc d_sourceClone; // non-null iff isManipulating
    /**
     * Replaced as a whole by updateSource, never edited in place; identity-based, so membership
     * means the exact handle instance.
     */
    private Set<IHandle> d_handles;
    /**
     * When non-null this must be one of the instances in d_handles, as setSelectedHandle asserts.
     */
    private IHandle d_currHandle;
    private ManipInfo d_manipInfo; // non-null iff isManipulating
    /**
     * Set by modify only when a handle returns new geometry; end combines it with the commit
     * request and then clears it.
     */
    private boolean d_modified;
    private final List<HandleGroup> d_allGroups = new ArrayList<>();
    /**
     * Keyed by identity, so two equal but distinct handles map to their own group and index;
     * rebuilt along with d_allGroups.
     */
    private final Map<IHandle, Pair<HandleGroup, Integer>> d_handleGroupMap = new IdentityHashMap<>();
    /**
     * Weak references keep listeners from being held alive by the manager; dead entries are pruned
     * while adding or removing.
     */
    private final List<WeakReference<IManipListener>> d_listeners;

    private final IAppHook d_hook;

    /**
     * State of one drag; lastLoc starts at the pick point and follows each modify call.
     */
    protected static class ManipInfo {
        public final IGeomNode oldGeom;
        public final Point3d origLoc;
        public final ISnapConstraint constraint;
        public Point3d lastLoc;

        public ManipInfo(IGeomNode oldGeom, Point3d origLoc, ISnapConstraint constraint) {
            this.oldGeom = oldGeom;
            this.origLoc = origLoc;
            this.constraint = constraint;
            this.lastLoc = origLoc;
        }
    }

    /**
     * Registers itself as an event observer, so update runs on later events; starts with no source
     * and no handles.
     */
    public ManipMgr(Events events, TeciProps prefs,
            IDisplayMgr<Object> dispMgr,
            IDisplayMgr<HandleGroup> handleDispMgr, IAppHook appHook) {
        this.d_hook = appHook;
        this.d_prefs = prefs;
        this.d_dispMgr = dispMgr;
        this.d_handleDispMgr = handleDispMgr;
        this.d_source = null;
        this.d_handles = Collections.emptySet();
        this.d_currHandle = null;
        this.d_manipInfo = null;
        this.d_modified = false;
        this.d_listeners = new ArrayList<>();
        events.addObserver(this);
    }

    @Override
    public void update(Events events) {
        final boolean srcChanged;

        IEventRecord<IMutableGeomSrc> pevts = events.getEvents(IMutableGeomSrc.class);
        // The source is only re-chosen on a reset, on added or removed sources, or on a selection
        // change; other events leave it as is.
        if (d_hook.isResetEvent(events) || pevts.hasAddedObjs() || pevts.hasRemovedObjs()
                || d_hook.isSelectionEvent(pevts)) {
            // (re)set the manip source obj
            IMutableGeomSrc newSrc = null;
            Set<IMutableGeomSrc> selGeoms = d_hook.getSelected(IMutableGeomSrc.class);
            // Exactly one selected manipulable source is needed; zero, several or a
            // non-manipulable one leads to null, which clears handles.
            if (selGeoms.size() == 1) {
                IMutableGeomSrc selObj = selGeoms.iterator().next();
                if (canManipulate(selObj)) {
                    newSrc = selObj;
                }
            }
            srcChanged = setSource(newSrc);
        } else {
            srcChanged = false;
        }

        // update handle group visibility
        d_hook.updateVisibilityIfNeeded(events, d_handleDispMgr);

        // Skipped when the source just changed, because setSource has already regenerated the
        // handles for it.
        if (!srcChanged && getCurrentManipObj() != null) {
            // watch for geom changing
            IMutableGeomSrc source = getCurrentManipObj();
            // Events are looked up by the source's runtime class, so a change to this exact object
            // triggers a handle rebuild.
            IEventRecord<? extends IMutableGeomSrc> sevents = events.getEvents(source.getClass());
            if (sevents.isChanged(source)) {
                updateSource(source);
            }
        }
    }

    /**
     * Listeners are matched by identity, so adding the same instance twice keeps one entry.
     */
    public void addListener(IManipListener listener) {
        // remove dupes
        for (Iterator<WeakReference<IManipListener>> it = d_listeners.iterator(); it.hasNext();) {
            IManipListener existing = it.next().get();
            if (existing == null) {
                it.remove();
            } else if (existing == listener) {
                return; // nothing to do, already listening
            }
        }
        // add new listener
        d_listeners.add(new WeakReference<>(listener));
    }

    /**
     * The scan stops at the first match, so dead references after it stay until a later call
     * prunes them.
     */
    public void removeListener(IManipListener listener) {
        // remove listener, factoring out dead refs
        for (Iterator<WeakReference<IManipListener>> it = d_listeners.iterator(); it.hasNext();) {
            IManipListener existing = it.next().get();
            if (existing == null) {
                it.remove(); // remove dead
            } else if (existing == listener) {
                it.remove(); // remove live listener
                break; // done
            }
        }
    }

    /**
     * Returns a snapshot of live listeners, so fireEvent can dispatch while listeners add or
     * remove themselves.
     */
    public IManipListener[] getListeners() {
        List<IManipListener> listeners = new ArrayList<>(d_listeners.size());
        for (WeakReference<IManipListener> ref : d_listeners) {
            IManipListener list = ref.get();
            if (list != null) {
                listeners.add(list);
            }
        }

        return listeners.toArray(new IManipListener[listeners.size()]);
    }

    protected void fireEvent(ManipEvent evt) {
        for (IManipListener listener : getListeners()) {
            listener.manipChanged(evt);
        }
    }

    public IDisplayMgr<Object> getDisplayMgr() {
        return d_dispMgr;
    }

    public IMutableGeomSrc getCurrentManipObj() {
        return d_source;
    }

    public IHandle getSelectedHandle() {
        return d_currHandle;
    }

    /**
     * Returns false and fires nothing when the same instance is set again. A running drag is ended
     * without commit first, so the clone display is removed and the old source is back in the
     * scene before the swap.
     */
    public boolean setSource(IMutableGeomSrc src) {
        if (d_source == src) {
            return false;
        }

        if (isManipulating()) {
            end(false);
        }
        IMutableGeomSrc oldSrc = d_source;
        d_source = src;
        updateSource(src);
        fireEvent(ManipEvent.sourceChanged(this, oldSrc));
        return true;
    }

    /**
     * Regenerates handles from the given source, which is the clone during a drag. One-element
     * arrays let the lambda update values it cannot reassign.
     */
    public void updateSource(IMutableGeomSrc source) {
        boolean maintainCurrHandle = isManipulating();
        d_handles = Collections.emptySet();
        final IHandle[] newHandle = new IHandle[]{null};
        if (source != null) {
            final IHandle[] searchHandle = new IHandle[]{d_currHandle};
            List<IHandle> handles = new ArrayList<>();
            source.getGeom().generateManipHandles(
                    handle -> {
                        // A handle equal to the current one is held apart from the cap and added
                        // back at the end, so subsampling never drops it.
                        if (handle.equals(searchHandle[0])) {
                            // found current handle, keep it out of the subsampled list
                            if (maintainCurrHandle) {
                                // already have one (mutable), use that one
                                handle = searchHandle[0];
                            }
                            newHandle[0] = handle;
                            searchHandle[0] = null; // don't search any more
                        } else {
                            handles.add(handle);
                        }
                    });

            List<IHandle> fHandles = handles;
            int maxHandles = Math.max(0,
                    d_prefs.getSystemOverLocal(PREF_MAX_HANDLES));
            // With 60000 handles, a cap of 50000 and one matching the current handle, the other
            // 59999 are shuffled, 50000 kept and the current one appended, giving 50001.
            if (maxHandles < handles.size()) {
                // exceeded limit, subsample the handles
                if (maxHandles == 0) {
                    fHandles = new ArrayList<>();
                } else {
                    // shuffle handles using seeded random; same seed always gets
                    // same handles shown for same geometry
                    Random random
                            = new Random(d_prefs.getSystemOverLocal(PREF_MAX_HANDLES_SEED));
                    Collections.shuffle(handles, random);

                    List<IHandle> trimmedHandles
                            = new ArrayList<>(handles.subList(0, maxHandles));
                    fHandles = trimmedHandles;
                }
            }

            if (newHandle[0] != null) {
                fHandles.add(newHandle[0]);
            }
            d_handles = new LinkedIdentityHashSet<>(fHandles);
        }
        updateHandles();
        fireEvent(ManipEvent.handlesModified(this));
        // Outside a drag this also swaps to the newly generated equal instance, keeping the
        // selection a member of d_handles.
        if (d_currHandle != newHandle[0]) {
            // Mid-drag, no equal handle in the new set means the drag cannot go on, so it ends
            // without commit and the selection becomes null.
            if (maintainCurrHandle && newHandle[0] == null) {
                LOGGER.log(Level.WARNING, "Lost current manip handle");
                end(false); // lost handle
            }
            setSelectedHandle(newHandle[0]);
        }
    }

    /**
     * Tears down the previous groups from display and search before partitioning the current
     * handles into new groups.
     */
    protected void updateHandles() {
        if (!d_allGroups.isEmpty()) {
            d_handleDispMgr.removeDisplays(d_allGroups);
            // remove search structures
            for (HandleGroup oldGroup : d_allGroups) {
                d_hook.removeSearch(oldGroup);
            }
            d_allGroups.clear();
            d_handleGroupMap.clear();
        }

        List<IHandle> handles = new ArrayList<>(getCurrentHandles());
        if (!handles.isEmpty()) {
            int maxHandlesPerGroup = Math.max(1, d_prefs.getSystemOverLocal(PREF_MAX_HANDLES_PER_GROUP));
            // Ceiling division: 1001 handles with a limit of 1000 gives 2 groups.
            int nGroups = (int) Math.ceil((double) handles.size() / maxHandlesPerGroup);

            int remaining = handles.size();
            int handleOffset = 0;
            for (int groupIx = 0; groupIx < nGroups; ++groupIx) {
                int nHandles = Math.min(maxHandlesPerGroup, remaining);

                HandleGroup group = new HandleGroup(handles.subList(handleOffset, handleOffset + nHandles));
                d_allGroups.add(group);
                for (int handleIx = 0; handleIx < nHandles; ++handleIx) {
                    // Records each handle's group and position so highlight changes can update
                    // just that group.
                    d_handleGroupMap.put(group.handles.get(handleIx), new Pair<>(group, handleIx));
                }

                handleOffset += nHandles;
                remaining -= nHandles;
                d_hook.addSearch(group);
            }
            d_handleDispMgr.addDisplays(d_allGroups);
            // Passing null only marks the current handle, since the old groups it was highlighted
            // in were discarded above.
            updateActiveHandle(null);
        }
    }

    /**
     * Clears the highlight of the old handle, then sets the current one; handles not found in the
     * map are ignored.
     */
    protected void updateActiveHandle(IHandle oldHandle) {
        IHandle handle = getSelectedHandle();

        if (oldHandle != null) {
            // reset old active handle
            Pair<HandleGroup, Integer> entry = d_handleGroupMap.get(oldHandle);
            if (entry != null) {
                updateSelected(entry.v1, entry.v2, false);
            }
        }
        if (handle != null) {
            // set new active handle
            Pair<HandleGroup, Integer> entry = d_handleGroupMap.get(handle);
            if (entry != null) {
                updateSelected(entry.v1, entry.v2, true);
            }
        }
    }

    protected void updateSelected(HandleGroup group, int ix, boolean selected) {
        group.setSelected(ix, selected);
        // Only the changed group is redisplayed, not every group.
        d_handleDispMgr.updateDisplays(Collections.singleton(group));
    }

    public Set<IHandle> getCurrentHandles() {
        return d_handles;
    }

    public boolean canManipulate() {
        return d_source != null;
    }

    public boolean isManipulating() {
        return d_manipInfo != null;
    }

    /**
     * True only during a drag, and for either the original source or its live clone, compared by
     * identity.
     */
    public boolean isManipulating(Object o) {
        return isManipulating()
                && (d_source == o || d_sourceClone == o);
    }

    public Point3d getManipBegin() {
        return d_manipInfo != null ? d_manipInfo.origLoc : null;
    }

    public Point3d getManipLast() {
        return d_manipInfo != null ? d_manipInfo.lastLoc : null;
    }

    public ISnapConstraint getManipConstraint() {
        return d_manipInfo != null ? d_manipInfo.constraint : null;
    }

    public boolean isModified() {
        return d_modified;
    }

    /**
     * Setting the same instance again fires no event.
     */
    public void setSelectedHandle(IHandle handle) {
        assert handle == null || (d_source != null && d_handles.contains(handle));
        if (d_currHandle == handle) {
            return; // no change
        }

        IHandle old = d_currHandle;
        d_currHandle = handle;

        updateActiveHandle(old);
        fireEvent(ManipEvent.activeHandleChanged(this, old));
    }

    /**
     * The clone replaces the original on screen so edits show live without touching the source.
     * The handle's begin runs before d_manipInfo is set, so isManipulating is still false during
     * that call.
     */
    public void begin(Point3d handlePick) {
        assert d_source != null && d_currHandle != null;

        // clone for live editing (for live feedback)
        d_sourceClone = (IMutableGeomSrc) d_source.clone();
        d_dispMgr.addDisplays(Arrays.asList(new IMutableGeomSrc[]{d_sourceClone}));
        d_dispMgr.removeFromScene(Arrays.asList(new IMutableGeomSrc[]{d_source}));

        Point3d handleLoc = handlePick;
        // Taken from the fresh clone, so it is the geometry as it was before any modify.
        IGeomNode oldGeom = d_sourceClone.getGeom();
        ISnapConstraint constraint = d_currHandle.getConstraint(handleLoc);

        // call the handle to do any prep
        d_currHandle.begin(handleLoc, constraint);

        d_manipInfo = new ManipInfo(oldGeom, handleLoc, constraint);
        fireEvent(ManipEvent.manipStarted(this));
    }

    public void modify(Point3d newLoc) throws ManipException {
        assert isManipulating();

        // Stored before calling the handle, so it holds the newest point even when modify throws
        // or returns no geometry.
        d_manipInfo.lastLoc = newLoc;
        Object modified = d_currHandle.modify(newLoc);
        // Only a geometry result counts as a change; anything else leaves the clone and d_modified
        // as they were.
        if (modified instanceof IGeomNode) {
            d_modified = true;
            IGeomNode newNode = (IGeomNode) modified;

            // update
            d_sourceClone.setGeom(newNode);
            d_dispMgr.updateDisplays(Arrays.asList(new IMutableGeomSrc[]{d_sourceClone}));

            // regenerate handles for the modified clone
            updateSource(d_sourceClone);
        }
    }

    public void end(boolean commit) {
        assert isManipulating();

        // A commit only happens if some modify produced geometry and the handle's end also returns
        // geometry.
        commit &= d_modified;
        d_modified = false;
        // Cleared before the handle's end, so isManipulating is false for the rest of this method
        // and for listeners.
        d_manipInfo = null;
        IGeomNode newGeom = null;

        // finished modification
        Object finalModified = d_currHandle.end();
        if (finalModified instanceof IGeomNode) {
            newGeom = (IGeomNode) finalModified;
        } else {
            // no final geometry, nothing to commit
            commit = false;
        }

        // clean up clone-based draw
        d_dispMgr.removeDisplays(Arrays.asList(new IMutableGeomSrc[]{d_sourceClone}));
        d_sourceClone = null;
        // restore orig obj
        d_dispMgr.addToScene(Arrays.asList(new IMutableGeomSrc[]{d_source}));

        // The manager does not write newGeom into the source; it passes it with the commit flag to
        // listeners.
        fireEvent(ManipEvent.manipEnded(this, commit, newGeom));
        if (!commit) {
            // no commit, so reset to original source
            updateSource(d_source);
        }
    }

    /**
     * Common method for determining if a geom src can be manipulated
     */
    public static boolean canManipulate(IMutableGeomSrc obj) {
        // Delegates to the geometry; a null argument throws NullPointerException.
        return obj.getGeom().canManipulate();
    }
}

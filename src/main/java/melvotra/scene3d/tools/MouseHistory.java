package melvotra.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.util.theUtil;

/**
 * Keeps track of mouse operations and allows the user to backtrack
 * through them.  Supports undo/redo.
 */
public class MouseHistory {
    /**
     * Holds committed points in order, plus at most one uncommitted preview point, which is always
     * the last entry. addPoint and redo keep the preview at the tail.
     */
    private final Deque<Point> d_history;

    /**
     * Redo stack of points removed by undo, most recent on top. It only ever holds committed
     * points and is emptied whenever a committed point is added.
     */
    private final Deque<Point> d_undoRedoStack;

    private final List<IListener> d_listeners = new ArrayList<IListener>();

    private boolean d_duplicatePointsAllowed;

    public MouseHistory() {
        d_history = new ArrayDeque<Point>();
        d_undoRedoStack = new ArrayDeque<Point>();
        d_duplicatePointsAllowed = false;
    }
    
    public synchronized void setDuplicatesAllowed(boolean allow) {
        d_duplicatePointsAllowed = allow;
    }
    
    public synchronized boolean getDuplicatesAllowed() {
        return d_duplicatePointsAllowed;
    }

    public synchronized void addListener(IListener listener) {
        //Listeners cannot register more than once.
        d_listeners.remove(listener);

        d_listeners.add(listener);
    }

    public synchronized void removeListener(IListener listener) {
        d_listeners.remove(listener);
    }

    /**
     * Listeners are not notified of a reset.
     */
    public synchronized void reset() {
        d_history.clear();
        d_undoRedoStack.clear();
    }

    public synchronized Point3d getLastCommitted() {
        Point p = getLastCommittedPoint();

        return (p != null) ? p.p : null;
    }

    /**
     * Returns null when the history is empty or holds only the preview. The preview is taken off
     * and put back while the monitor is held, so other synchronized callers never see it missing.
     */
    public synchronized Point getLastCommittedPoint() {
        if (!d_history.isEmpty()) {
            //If there is a temporary non-committed point, remove it before
            //getting the last committed point.
            Point temporary = (!d_history.peekLast().committed)
                                      ? d_history.removeLast() : null;

            Point result = !d_history.isEmpty() ? d_history.peekLast() : null;

            //Add the temporary point back on if we removed it.
            if (temporary != null) {
                d_history.addLast(temporary);
            }

            return result;
        }
        else {
            return null;
        }
    }
    
    public synchronized void mouseMoved(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null) return;

        // Mouse moves only produce uncommitted points, and each one replaces the previous preview.
        addPoint(recordPt, !recordPt.snaps.isEmpty(), false, false);
    }
    
    public synchronized void mousePressed(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null) return;
        
        if(e.getButton() == MouseEvent.BUTTON1) {
            addPoint(recordPt, !recordPt.snaps.isEmpty(), true, false);
        }
    }
    
    public synchronized void mouseDragged(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null) return;
        
        // During a button-1 drag the points stay uncommitted. The release then commits the last
        // one with dragged set.
        if(tool.isDragging(MouseEvent.BUTTON1) && tool.aboveTolerance(0)) {
            addPoint(recordPt, !recordPt.snaps.isEmpty(), false, true);
        }
    }
    
    public synchronized void mouseReleased(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null) return;
        
        if(e.getButton() == MouseEvent.BUTTON1 && tool.dragAboveTolerance(0)) {
            addPoint(recordPt, !recordPt.snaps.isEmpty(), true, true);
        }
    }
    
    public synchronized void finalizePoints() { 
        // Drops the trailing preview so only committed points remain. No listener is notified.
        if(!d_history.isEmpty() && !d_history.peekLast().committed) {
            d_history.removeLast();
            if(!d_history.isEmpty()) {
                d_history.peekLast().committed = true; //Last valid point should be committed
            }
        }
    }
    
    public synchronized void addPoint(SnapInfo recordPt, boolean autoCommit) {
        // This overload always marks the point as snapped and not dragged.
        addPoint(recordPt, true, autoCommit, false);
    }

    //Constructs and adds the point to the history.
    //1. A temporary (not committed) last point is replaced by the new point.
    //2. Fires an event to all listeners.
    //3. Clears the redo stack when the new point is committed.
    protected void addPoint(SnapInfo p, boolean snapped, boolean commit, boolean dragged) {
        //If the point was not accepted by the filter function for some reason, do not
        //add it to the history.
        if ((p != null) && !p.constrained.isEmpty()) {
            //Remove the last point if it is temporary (not committed).
            if (!d_history.isEmpty() && !d_history.peekLast().committed) {
                // The preview is removed even when the new point is then rejected as a duplicate.
                d_history.removeLast();
            }

            //Only add the point if duplicate points are allowed or if the point
            //is sufficiently different from the current last point.
            if (d_history.isEmpty() || d_duplicatePointsAllowed || 
                    !d_history.peekLast().p.equals(p.getFinalSnapLocation())) {

                // Point takes (snapped, dragged, committed), which is not the parameter order of
                // this method.
                Point point = new Point(p, snapped, dragged, commit);
                d_history.addLast(point);

                //Make sure there is nothing to redo since we just committed a point and
                //there is no way of maintaining a linear undo/redo history if we still have
                //points to redo.  You can't redo after adding points, only after undoing.
                if (point.committed) {
                    // Uncommitted previews leave the redo stack intact, so moving the mouse after
                    // an undo keeps redo available.
                    d_undoRedoStack.clear();
                }

                // Listeners run while the monitor is held. This method is not synchronized itself
                // and relies on its synchronized callers.
                for (IListener listener : d_listeners) {
                    listener.pointAdded(this, point);
                }
            }
        }
    }
    
    public synchronized int size() {
        return d_history.size();
    }
    
    public synchronized int committedSize() {
        // The trailing preview, if present, is not counted.
        return (!d_history.isEmpty() && !d_history.getLast().committed) ? d_history.size() - 1
                         : d_history.size();
    }
    
    /**
     * This returns the live deque, not a copy. Changes made through it skip the duplicate and
     * preview rules and the monitor.
     */
    public synchronized Deque<Point> getHistory() {
        return d_history;
    }
    
    public synchronized Collection<Point> getCommittedHistory() {
        return Collections.unmodifiableCollection(theUtil.filter(d_history, p -> p.committed));
    }
    
    public synchronized List<Point3d> getAllPoints() {
        List<Point3d> points = new ArrayList<Point3d>(d_history.size());

        for (Point p : d_history) {
            points.add(p.p);
        }

        return points;
    }
    
    public synchronized List<Point3d> getCommittedPoints() {
        List<Point3d> points = new ArrayList<Point3d>(d_history.size());
        
        for(Point p : d_history) {
            if(p.committed) {
                points.add(p.p);
            }
        }
        
        return points;
    }

    public synchronized Point3d getTemporaryPoint() {
        return (!d_history.isEmpty() && !d_history.getLast().committed)
                               ? d_history.getLast().p : null;
    }

    public synchronized void undo() {
        if (!isUndoAvailable()) {
            // With assertions enabled a call without anything to undo fails here; otherwise it
            // does nothing.
            assert false;
            return;
        }

        // Undo skips over the preview, which stays in place.
        Point p = getLastCommittedPoint();

        //Push the point on the undo/redo stack so that we can repeat.
        d_undoRedoStack.push(p);

        //Remove that same point instance from the history.
        for (Iterator<Point> it = d_history.descendingIterator(); it.hasNext();) {
            // The match is by identity, because Point.equals treats points within 1e-9 as equal.
            // Searching from the end removes the newest entry.
            if (it.next() == p) {
                it.remove();
                break;
            }
        }
        
        // Undo also reports through pointAdded, passing the point that was removed.
        d_listeners.forEach(l->l.pointAdded(this, p));
    }

    public synchronized boolean isUndoAvailable() {
        return getLastCommittedPoint() != null;
    }

    public synchronized void redo() {
        if (!isRedoAvailable()) {
            assert false;
            return;
        }

        Point pTransientPreview = null;

        //If the last point is transient, then it should be the preview so we can't
        //add the redo point on top of it.
        if (!d_history.isEmpty() && !d_history.peekLast().committed) {
            // The preview is lifted off so the redone point goes beneath it, keeping the preview
            // last.
            pTransientPreview = d_history.removeLast();
        }

        //Get the point off the stack.
        Point p = d_undoRedoStack.pop();

        //Re-add the removed point to the history.
        d_history.addLast(p);

        //Re-add the preview point if we removed it.
        if(pTransientPreview != null) {
            d_history.addLast(pTransientPreview);
        }
        
        d_listeners.forEach(l->l.pointAdded(this, p));
    }

    public synchronized boolean isRedoAvailable() {
        // peek returns null on an empty deque, so this is false when nothing is undone.
        return d_undoRedoStack.peek() != null;
    }

    public static class Point {
        public final Point3d      p;

        public final SnapInfo snap;
        public final boolean snapped;
        public final boolean dragged;

        //If a point is committed, then it matters to the computation.  When
        //the user moves their mouse, we will have a transient point representing
        //a working point that is not yet part of the computation.  This is the only
        //point in the history marked as not committed.
        public boolean       committed;

        public Point(SnapInfo recordPt, boolean snapped, boolean dragged, boolean committed) {
            // The location is fixed at construction from the snap's final location.
            this.p = recordPt.getFinalSnapLocation();
            this.snap = recordPt;
            this.snapped = snapped;
            this.committed = committed;
            this.dragged = dragged;
        }

        @Override
        public boolean equals(Object obj) {
            // Points are equal when each coordinate differs by at most 1e-9.
            return (obj == this)
                    || (obj instanceof Point
                        && ((Point) obj).p.epsilonEquals(this.p, 1e-9));
        }
    }

    public interface IListener {
        public void pointAdded(MouseHistory history, Point point);
    }
}

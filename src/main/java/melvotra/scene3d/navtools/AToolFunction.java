package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.stream.Stream;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** A tool function that does nothing; subclasses override what they handle. */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T>
{
   @Override public void activate(T tool) { }
   @Override public void deactivate(T tool) { }
   @Override public boolean cancel(T tool) { return false; }
   @Override public Cursor getCursor(T tool) { return null; }
   @Override public String getStatusMessage(T tool) { return null; }
   @Override public boolean isDrawable(T tool) { return true; }
   @Override public boolean showDragGuides(T tool) { return false; }
   @Override public boolean isAltMenuAccessEnabled() { return true; }
   @Override public boolean enableZoomAboutPoint(T tool) { return true; }
   @Override public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) { return new Pair<>(SnapMode.SNAP, null); }
   @Override public ISnapConstraint getSnapConstraint(T tool) { return null; }
   @Override public ISnapConstraint getDefaultConstraint(T tool) { return null; }
   @Override public void mousePressed(T tool, MouseEvent e) { }
   @Override public void mouseReleased(T tool, MouseEvent e) { }
   @Override public void mouseMoved(T tool, MouseEvent e) { }
   @Override public void mouseDragged(T tool, MouseEvent e) { }
   @Override public void mouseEntered(T tool, MouseEvent e) { }
   @Override public void mouseExited(T tool, MouseEvent e) { }
   @Override public void mouseWheelMoved(T tool, MouseWheelEvent e) { }
   @Override public void keyPressed(T tool, KeyEvent e) { }
   @Override public void keyReleased(T tool, KeyEvent e) { }
   @Override public boolean animate(T tool, IAnimSession session) { return true; }
   @Override public Stream<? extends IToolFunction<T>> getWrappedFuncs(T tool) { return Stream.empty(); }
}

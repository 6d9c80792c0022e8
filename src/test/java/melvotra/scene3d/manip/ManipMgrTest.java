package melvotra.scene3d.manip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.TeciProps;

class ManipMgrTest
{
   static class Box implements IMutableGeomSrc
   {
      IGeomNode node = GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 2, 3)));
      @Override public IGeomNode getGeom() { return node; }
      @Override public void setGeom(IGeomNode geom) { node = geom; }
      @Override public Object clone()
      {
         Box b = new Box();
         b.node = node;
         return b;
      }
   }

   /** Records the calls a display manager gets, as "call:count". */
   static class Displays<T> implements IDisplayMgr<T>
   {
      final List<String> log = new ArrayList<>();
      final List<T> shown = new ArrayList<>();
      final List<T> hidden = new ArrayList<>();
      @Override public void addDisplays(Collection<? extends T> objs) { log.add("add:" + objs.size()); shown.addAll(objs); }
      @Override public void removeDisplays(Collection<? extends T> objs) { log.add("remove:" + objs.size()); shown.removeAll(objs); }
      @Override public void updateDisplays(Collection<? extends T> objs) { log.add("update:" + objs.size()); }
      @Override public void addToScene(Collection<? extends T> objs) { log.add("show:" + objs.size()); hidden.removeAll(objs); }
      @Override public void removeFromScene(Collection<? extends T> objs) { log.add("hide:" + objs.size()); hidden.addAll(objs); }
   }

   static class Hook implements ManipMgr.IAppHook
   {
      final List<IDisplayableGeomSrc> searched = new ArrayList<>();
      @Override public void addSearch(IDisplayableGeomSrc src) { searched.add(src); }
      @Override public void removeSearch(IDisplayableGeomSrc src) { searched.remove(src); }
      @Override public boolean isResetEvent(Events evts) { return false; }
      @Override public <T> boolean isSelectionEvent(IEventRecord<T> record) { return false; }
      @Override public void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr) { }
      @Override public <T> Set<T> getSelected(Class<T> type) { return Set.of(); }
   }

   @Test
   void makesHandlesForBoxAndDragChangesItsSize() throws Exception
   {
      TeciProps prefs = new TeciProps();
      prefs.set(ManipMgr.PREF_MAX_HANDLES, 10);
      Displays<Object> objs = new Displays<>();
      Displays<HandleGroup> handles = new Displays<>();
      Hook hook = new Hook();
      ManipMgr mgr = new ManipMgr(new Events(), prefs, objs, handles, hook);
      List<ManipEvent> events = new ArrayList<>();
      IManipListener listener = events::add;
      mgr.addListener(listener);

      Box box = new Box();
      assertTrue(mgr.setSource(box));
      assertEquals(10, mgr.getCurrentHandles().size()); // 14 handles, capped by the preference
      assertEquals(1, handles.shown.size());
      HandleGroup group = handles.shown.get(0);
      assertEquals(List.of(group), hook.searched);
      assertEquals(ManipEvent.Type.SOURCE_CHANGED, events.get(events.size() - 1).type);

      prefs.set(ManipMgr.PREF_MAX_HANDLES, 100);
      mgr.updateSource(box);
      IHandle corner = null;
      for (IHandle h : mgr.getCurrentHandles())
      {
         AABox b = h.getGeom().getBoundingBox(new AABox());
         if (b.getMin().epsilonEquals(new Point3d(1, 2, 3), 1e-9)) corner = h;
      }
      assertNotNull(corner);
      group = handles.shown.get(0);
      int primIx = 0;
      for (IHandle h : group.handles.subList(0, group.handles.indexOf(corner))) primIx += h.getGeom().getNumPrims(7);
      Object unselected = group.getDisplayGeom(null).props.get(primIx);
      mgr.setSelectedHandle(corner);
      assertSame(corner, mgr.getSelectedHandle());
      assertNotEquals(unselected, group.getDisplayGeom(null).props.get(primIx));
      assertTrue(handles.log.contains("update:1"));

      events.clear();
      mgr.begin(new Point3d(1, 2, 3));
      assertTrue(objs.log.containsAll(List.of("add:1", "hide:1")));
      mgr.modify(new Point3d(4, 5, 6));
      assertTrue(objs.log.contains("update:1"));
      mgr.end(true);
      ManipEvent ended = events.get(events.size() - 1);
      assertEquals(ManipEvent.Type.MANIP_ENDED, ended.type);
      assertTrue(ended.commit);
      AABox bounds = ended.newGeom.getBoundingBox(new AABox());
      assertTrue(new Point3d(4, 5, 6).epsilonEquals(bounds.getMax(), 1e-9), bounds.toString());
      assertTrue(new Point3d(0, 0, 0).epsilonEquals(bounds.getMin(), 1e-9));
      assertEquals(List.of(ManipEvent.Type.MANIP_STARTED, ManipEvent.Type.MANIP_ENDED),
         events.stream().map(e -> e.type).filter(t -> t.name().startsWith("MANIP")).toList());
      assertFalse(mgr.isManipulating());
   }

   @Test
   void bottomExtrusionHandleStaysSelectedWhenSourceIsUpdated()
   {
      TeciProps prefs = new TeciProps();
      prefs.set(ManipMgr.PREF_MAX_HANDLES, 100);
      ManipMgr mgr = new ManipMgr(new Events(), prefs, new Displays<>(), new Displays<>(), new Hook());
      Box prism = new Box();
      prism.node = GeomNodeUtil.newNode(new ExtrudedPoly(
         PolyUtil.newPoly(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0)), new Vector3d(0, 0, 2)));
      assertTrue(mgr.setSource(prism));
      IHandle bottom = null;
      for (IHandle h : mgr.getCurrentHandles())
         if (h.getGeom().getBoundingBox(new AABox()).getMax().epsilonEquals(new Point3d(1, 1, 0), 1e-9))
            bottom = h;
      mgr.setSelectedHandle(bottom);
      mgr.updateSource(prism);
      assertEquals(new Point3d(1, 1, 0), mgr.getSelectedHandle().getGeom().getBoundingBox(new AABox()).getMax());
   }

   @Test
   void selectingAnotherObjectDuringADragShowsTheDraggedOneAgain()
   {
      TeciProps prefs = new TeciProps();
      prefs.set(ManipMgr.PREF_MAX_HANDLES, 100);
      Displays<Object> objs = new Displays<>();
      ManipMgr mgr = new ManipMgr(new Events(), prefs, objs, new Displays<>(), new Hook());
      Box dragged = new Box(), other = new Box();
      other.node = GeomNodeUtil.newNode(new AABoxGeom(new AABox(5, 5, 5, 6, 6, 6)));
      for (Box next : new Box[] {other, null})
      {
         mgr.setSource(dragged);
         mgr.setSelectedHandle(mgr.getCurrentHandles().iterator().next());
         mgr.begin(new Point3d(1, 2, 3));
         mgr.setSource(next);
         assertEquals(List.of(), objs.hidden);
         assertFalse(mgr.isManipulating());
      }
   }
}

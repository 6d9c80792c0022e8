package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventsTest {

   static class Shape {}
   static class Box extends Shape {}
   static class Ball extends Shape {}

   @Test
   void pausedEventsAreBatchedAndSortedByClass() {
      Events events = new Events();
      List<String> seen = new ArrayList<>();
      IEventObserver observer = evts -> {
         IEventRecord<Shape> shapes = evts.getEvents(Shape.class);
         IEventRecord<Box> boxes = evts.getEvents(Box.class);
         seen.add(shapes.getAddedObjs().size() + "/" + boxes.getAddedObjs().size() + "/"
               + boxes.getRemovedObjs().size() + "/" + shapes.getChangedObjs().size());
      };
      events.addObserver(observer);

      Box box1 = new Box(), box2 = new Box();
      Ball ball = new Ball();
      events.pause();
      events.pause();
      assertFalse(events.added(box1, box2, ball));
      events.removed(box2);
      events.changed(ball, "color");
      assertFalse(events.resume(), "inner resume does not fire");
      assertTrue(events.willFireOnResume());
      assertTrue(events.isAffected(Shape.class));
      assertTrue(events.resume());

      assertEquals(List.of("2/1/0/0"), seen, "box2 was added and removed in one batch: no trace");
      assertFalse(events.isAffected(Shape.class), "events are cleared once fired");

      assertTrue(events.changed(ball, "color", "size"));
      assertTrue(events.changed(box1));
      assertEquals(List.of("2/1/0/0", "0/0/0/1", "0/0/0/1"), seen);
      assertTrue(events.getObservers().contains(observer), "observers are held while in use");
   }

   @Test
   void aFailingObserverDoesNotStopLaterNotifications() {
      Events events = new Events();
      List<Events> fired = new ArrayList<>();
      IEventObserver observer = evts -> {
         fired.add(evts);
         if (fired.size() == 1) throw new IllegalStateException("observer failed");
      };
      events.addObserver(observer);
      assertThrows(IllegalStateException.class, () -> events.added(new Box()));
      assertTrue(events.added(new Ball()));
      assertEquals(2, fired.size());
      events.removeObserver(observer);
   }

   @Test
   void eventsRecordedByAnObserverFireNext() {
      Events events = new Events();
      Box box = new Box();
      Ball ball = new Ball();
      List<String> seen = new ArrayList<>();
      IEventObserver observer = evts -> {
         IEventRecord<Shape> shapes = evts.getEvents(Shape.class);
         seen.add(shapes.getAddedObjs().size() + "/" + shapes.getAddedObjs().contains(ball) + "/"
               + shapes.isChanged(box, "size"));
         if (seen.size() == 1) {
            evts.added(ball);
            evts.changed(box, "size");
         }
      };
      events.addObserver(observer);
      assertTrue(events.added(box));
      assertEquals(List.of("1/false/false", "1/true/true"), seen);
      assertFalse(events.isAffected(Shape.class));
      events.removeObserver(observer);
   }

   @Test
   void recordsTellWhatChanged() {
      Events events = new Events();
      List<Boolean> checks = new ArrayList<>();
      Ball ball = new Ball();
      Box box = new Box();
      IEventObserver observer = evts -> {
         IEventRecord<Shape> rec = evts.getEvents(Shape.class, Box.class);
         checks.add(rec.isChanged(ball, "size"));
         checks.add(rec.isChanged(ball, "color"));
         checks.add(rec.isChanged(box));
         checks.add(evts.getEvents(Object.class).containsChange(Events.EVT_GENERAL));
      };
      events.addObserver(observer);
      events.pause();
      events.changed(ball, "size");
      events.changed(box);
      events.resume();
      assertEquals(List.of(true, false, false, true), checks);
      assertSame(EmptyEventRec.INSTANCE, events.getEvents(String.class));
      events.removeObserver(observer);
   }

   @Test
   void pauseWithoutListeningDropsEvents() {
      Events events = new Events();
      List<Events> fired = new ArrayList<>();
      IEventObserver observer = fired::add;
      events.addObserver(observer);
      events.pause(false);
      assertFalse(events.added(new Box()));
      events.resume();
      assertTrue(fired.isEmpty());
      assertTrue(events.isListening());
      events.removeObserver(observer);
   }

   @Test
   void filterMgrFiltersBySuperclassAndReportsChanges() {
      Events events = new Events();
      FilterMgr mgr = new FilterMgr(events);
      List<Boolean> changed = new ArrayList<>();
      IEventObserver observer = evts -> changed.add(evts.getEvents(FilterMgr.class).isChanged(mgr));
      events.addObserver(observer);
      Box box1 = new Box(), box2 = new Box();
      Ball ball = new Ball();

      mgr.registerFilter(Shape.class, Filters.reject(box1));
      assertTrue(mgr.filter(box1));
      assertFalse(mgr.filter(box2));
      assertFalse(mgr.filter(ball));
      assertEquals(1, changed.size());

      mgr.registerFilter(Shape.class, Filters.reject(ball));
      assertTrue(mgr.filter(ball), "a second filter of a class is combined with the first");
      assertTrue(mgr.filter(box1));

      mgr.filterAllOfType(Ball.class);
      assertTrue(mgr.isFilteringAllOf(Ball.class));
      assertFalse(mgr.isFilteringAllOf(Box.class));

      mgr.reset();
      assertFalse(mgr.filter(box1));
      assertEquals(List.of(true, true, true, true), changed);
      events.removeObserver(observer);
   }
}

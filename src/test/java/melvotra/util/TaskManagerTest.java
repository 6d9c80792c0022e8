package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.gui.Mediator;

class TaskManagerTest {

   static class Domain extends Mediator {
      final List<Events> d_fired = new ArrayList<>();
      final IEventObserver d_observer = d_fired::add;

      Domain() {
         setEvents(new Events());
         getEvents().addObserver(d_observer);
      }
   }

   /** Appends a value to a list; undo removes it again. */
   static class AddTask implements Task {
      final Domain d_domain;
      final List<String> d_list;
      final String d_val;

      AddTask(Domain domain, List<String> list, String val) {
         d_domain = domain;
         d_list = list;
         d_val = val;
      }

      @Override public void run() { d_list.add(d_val); d_domain.getEvents().changed(d_list); }
      @Override public boolean canUndo() { return true; }
      @Override public void undo() { d_list.remove(d_list.size() - 1); d_domain.getEvents().changed(d_list); }
      @Override public int getEst() { return SHORT; }
   }

   @Test
   void undoRedoCompositeTaskFiresOnce() {
      Domain domain = new Domain();
      List<String> list = new ArrayList<>();
      TaskManager mgr = new TaskManager();
      assertFalse(mgr.canUndo());
      assertEquals("Undo", mgr.describeUndo(true));

      CompositeTask<Domain> task = new CompositeTask<>(domain);
      task.addTask(new AddTask(domain, list, "a"));
      task.addTask(EmptyTask.INSTANCE);
      task.addTask(new AddTask(domain, list, "b"));
      mgr.exec(task, "Add two");

      assertEquals(List.of("a", "b"), list);
      assertEquals(1, domain.d_fired.size(), "changes of a composite task are sent once");
      assertEquals("Undo Add two", mgr.describeUndo(true));
      assertEquals("Add two", mgr.describeUndo(false));

      mgr.undo();
      assertEquals(List.of(), list);
      assertEquals(2, domain.d_fired.size());
      assertFalse(mgr.canUndo());
      assertTrue(mgr.canRedo());
      assertEquals("Redo Add two", mgr.describeRedo(true));

      mgr.redo();
      assertEquals(List.of("a", "b"), list);
      assertTrue(mgr.canUndo());
      assertFalse(mgr.canRedo());
   }

   @Test
   void newTaskClearsRedoAndNonUndoableClearsUndo() {
      Domain domain = new Domain();
      List<String> list = new ArrayList<>();
      TaskManager mgr = new TaskManager();
      mgr.exec(new AddTask(domain, list, "a"), "A");
      mgr.undo();
      assertTrue(mgr.canRedo());
      mgr.exec(new AddTask(domain, list, "b"), "B");
      assertFalse(mgr.canRedo());

      mgr.exec(new AddTask(domain, list, "c") {
         @Override public boolean canUndo() { return false; }
      }, "C");
      assertEquals(List.of("b", "c"), list);
      assertFalse(mgr.canUndo());
   }
}

package melvotra.dependencies;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import melvotra.util.Pair;

class DepSnapshotTest {

   static class Mat {
      final String name;
      Mat(String name) { this.name = name; }
   }

   static class Window {
      Mat pane;
   }

   static class Wall {
      Mat mat;
      List<Object> openings;
      @SkipDep Mat preview;
   }

   static class Room implements IDirectDependent {
      Wall wall;
      Mat floor;

      @Override public void takeDepSnapshot(DepList deps) {
         deps.add(DLink.STRONG, floor);
         deps.add(DLink.WEAK, List.of(wall));
      }
   }

   static class Link {
      Link other;
      Mat mat;
   }

   private static final DepSnapshot.ICallback CALLBACK = new DepSnapshot.ICallback() {
      @Override public Iterable<?> getChildren(Object o) { return Collections.emptyList(); }
      @Override public boolean isSkippable(Class<?> objClass) { return false; }
   };

   @Test
   void snapshotFindsDependentsThroughReferences() {
      Mat brick = new Mat("brick"), glass = new Mat("glass"), paint = new Mat("paint"), oak = new Mat("oak");
      Window window = new Window();
      window.pane = glass;
      Wall wall = new Wall();
      wall.mat = brick;
      wall.openings = List.of(window, "door");
      wall.preview = paint;
      Room room = new Room();
      room.wall = wall;
      room.floor = oak;

      DepSnapshot snap = new DepSnapshot(CALLBACK, o -> o instanceof Mat);
      assertTrue(snap.takeSnapshot(room));

      assertEquals(Set.of(room), snap.findAllDependents(Room.class, glass));
      assertEquals(Set.of(wall), snap.findAllDependents(Wall.class, glass));
      assertEquals(Set.of(room), snap.findAllDependents(Room.class, brick));
      assertTrue(snap.findAllDependents(Room.class, paint).isEmpty(), "@SkipDep fields are not followed");

      assertEquals(Set.of(new Dependency(DLink.STRONG, room)), Set.copyOf(snap.getDependents(oak)),
         "the stronger link of a direct dependent wins");
      assertEquals(Set.of(new Dependency(DLink.WEAK, room)), Set.copyOf(snap.getDependents(wall)));
      assertTrue(snap.getDependents(brick).isEmpty(), "the wall refers to brick by a field, not directly");
   }

   @Test
   void ancestorsEndOnObjectsThatReferToEachOther() {
      Link a = new Link(), b = new Link();
      a.other = b;
      b.other = a;
      a.mat = new Mat("brick");
      Wall wall = new Wall();
      wall.openings = List.of(a);

      DepSnapshot snap = new DepSnapshot(CALLBACK, o -> o instanceof Mat);
      assertTrue(snap.takeSnapshot(wall));
      assertEquals(Set.of(wall),
         assertTimeoutPreemptively(Duration.ofSeconds(10), () -> snap.getAncestors(Wall.class, a.mat)));
   }

   @Test
   void depListKeepsLinksInOrderWithoutNulls() {
      DepList deps = new DepList();
      deps.add(DLink.STRONG, "a");
      deps.add(DLink.WEAK, new Object[] {"b", null, "c"});
      deps.add(DLink.STRONG, (Object) null);
      assertEquals(List.of(new Pair<>(DLink.STRONG, "a"), new Pair<>(DLink.WEAK, "b"), new Pair<>(DLink.WEAK, "c")),
         deps.getLinks());
      deps.reset();
      assertTrue(deps.getLinks().isEmpty());
   }
}

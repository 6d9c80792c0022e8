package melvotra.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IContainer;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * A 3-D R-tree: objects stored with their bounding boxes and found by tests on those boxes.
 * Each object (by identity) is held at most once.
 */
@SuppressWarnings("unchecked")
public class RTree<T> implements IContainer<T, AABox> {
   private static final int MAX_ITEMS = 8;

   private static class Item<T> {
      AABox box;
      Node<T> parent;
   }

   private static final class Entry<T> extends Item<T> {
      final T obj;

      Entry(AABox box, T obj) {
         this.box = box;
         this.obj = obj;
      }
   }

   private static final class Node<T> extends Item<T> {
      final boolean leaf;
      final List<Item<T>> items = new ArrayList<>();

      Node(boolean leaf) {
         this.leaf = leaf;
         this.box = new AABox();
      }

      void add(Item<T> item) {
         items.add(item);
         item.parent = this;
         box.add(item.box);
      }

      void recalcBounds() {
         box.reset();
         for (Item<T> item : items) {
            box.add(item.box);
         }
      }
   }

   private Node<T> d_root = new Node<>(true);
   private Map<T, Entry<T>> d_entries = new IdentityHashMap<>();

   /** Adds obj with the given bounds (copied), replacing any earlier entry of obj. */
   public void insert(AABox bounds, T obj) {
      remove(obj);
      Entry<T> entry = new Entry<>(new AABox(bounds), obj);
      d_entries.put(obj, entry);
      Node<T> node = d_root;
      while (!node.leaf) {
         node = chooseChild(node, entry.box);
      }
      node.add(entry);
      for (Node<T> n = node; n != null; n = n.parent) {
         if (n.items.size() > MAX_ITEMS) {
            split(n);
         } else {
            n.recalcBounds();
         }
      }
   }

   private static double size(AABox b) {
      return b.isValid() ? (b.getMaxX() - b.getMinX()) + (b.getMaxY() - b.getMinY()) + (b.getMaxZ() - b.getMinZ()) : 0;
   }

   private static <T> Node<T> chooseChild(Node<T> node, AABox box) {
      Node<T> best = null;
      double bestGrowth = Double.MAX_VALUE, bestSize = Double.MAX_VALUE;
      for (Item<T> item : node.items) {
         AABox grown = new AABox(item.box);
         grown.add(box);
         double size = size(item.box), growth = size(grown) - size;
         if (growth < bestGrowth || (growth == bestGrowth && size < bestSize)) {
            best = (Node<T>) item;
            bestGrowth = growth;
            bestSize = size;
         }
      }
      return best;
   }

   /** Splits an overfull node in two along the axis of greatest spread of its items' centers. */
   private void split(Node<T> node) {
      AABox centers = new AABox();
      for (Item<T> item : node.items) {
         centers.add(Util3D.getMidPoint(item.box.getMin(), item.box.getMax()));
      }
      double dx = centers.getMaxX() - centers.getMinX(), dy = centers.getMaxY() - centers.getMinY();
      double dz = centers.getMaxZ() - centers.getMinZ();
      Comparator<Item<T>> byCenter = dx >= dy && dx >= dz
         ? Comparator.comparingDouble(i -> i.box.getMinX() + i.box.getMaxX())
         : (dy >= dz ? Comparator.comparingDouble(i -> i.box.getMinY() + i.box.getMaxY())
            : Comparator.comparingDouble(i -> i.box.getMinZ() + i.box.getMaxZ()));
      List<Item<T>> items = new ArrayList<>(node.items);
      items.sort(byCenter);
      node.items.clear();
      Node<T> sibling = new Node<>(node.leaf);
      int half = items.size() / 2;
      for (int m = 0; m < items.size(); ++m) {
         (m < half ? node : sibling).add(items.get(m));
      }
      node.recalcBounds();
      if (node.parent == null) {
         Node<T> root = new Node<>(false);
         root.add(node);
         d_root = root;
      }
      node.parent.add(sibling);
   }

   /** Removes obj; false if it is not held. */
   public boolean remove(T obj) {
      Entry<T> entry = d_entries.remove(obj);
      if (entry == null) {
         return false;
      }
      Item<T> item = entry;
      for (Node<T> node = entry.parent; node != null; node = node.parent) {
         if (item != null) {
            node.items.remove(item);
         }
         item = node.items.isEmpty() && node != d_root ? node : null;
         node.recalcBounds();
      }
      while (!d_root.leaf && d_root.items.size() == 1) {
         d_root = (Node<T>) d_root.items.get(0);
         d_root.parent = null;
      }
      return true;
   }

   public void clear() {
      d_root = new Node<>(true);
      d_entries = new IdentityHashMap<>();
   }

   public int count() {
      return d_entries.size();
   }

   /** The bounds of everything held (a new box; invalid if empty). */
   public AABox getBoundingBox() {
      return new AABox(d_root.box);
   }

   /** A new map from each object to its bounds. */
   public Map<T, AABox> getCachedBounds() {
      Map<T, AABox> result = new IdentityHashMap<>();
      for (Entry<T> entry : d_entries.values()) {
         result.put(entry.obj, entry.box);
      }
      return result;
   }

   @Override
   public void find(ITest<AABox> test, IResult<? super T> result) {
      find(d_root, test, result);
   }

   private static <T> void find(Node<T> node, ITest<AABox> test, IResult<? super T> result) {
      for (Item<T> item : node.items) {
         Containment ctmt = test.test(item.box);
         if (!ctmt.positive) {
            continue;
         }
         if (item instanceof Entry) {
            result.mark(((Entry<T>) item).obj, ctmt);
         } else if (ctmt == Containment.INSIDE) {
            markAll((Node<T>) item, result);
         } else {
            find((Node<T>) item, test, result);
         }
      }
   }

   private static <T> void markAll(Node<T> node, IResult<? super T> result) {
      for (Item<T> item : node.items) {
         if (item instanceof Entry) {
            result.mark(((Entry<T>) item).obj, Containment.INSIDE);
         } else {
            markAll((Node<T>) item, result);
         }
      }
   }

   /** A copy of this tree holding map.get(obj) in place of each obj (obj itself where map has none). */
   public RTree<T> clone(Map<T, T> map) {
      RTree<T> clone = new RTree<>();
      clone.d_root = clone.copy(d_root, map);
      return clone;
   }

   private Node<T> copy(Node<T> node, Map<T, T> map) {
      Node<T> copy = new Node<>(node.leaf);
      for (Item<T> item : node.items) {
         if (item instanceof Entry) {
            T obj = ((Entry<T>) item).obj;
            Entry<T> entry = new Entry<>(new AABox(item.box), map.getOrDefault(obj, obj));
            d_entries.put(entry.obj, entry);
            copy.add(entry);
         } else {
            copy.add(copy((Node<T>) item, map));
         }
      }
      return copy;
   }
}

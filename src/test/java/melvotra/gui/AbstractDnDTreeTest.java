package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class AbstractDnDTreeTest {

   /** Moves the dragged nodes into any node that is not one of them or below them. */
   static class Model extends DefaultTreeModel implements IDnDTreeModel {
      private static final long serialVersionUID = 1L;
      boolean d_dragging;

      Model(TreeNode root) {
         super(root);
      }

      @Override public boolean isDragging() { return d_dragging; }
      @Override public void setDragging(boolean dragging) { d_dragging = dragging; }
      @Override public IDragPacket preparePacket(List<TreePath> paths) { return () -> paths; }
      @Override public boolean isLeafDroppable(Object leaf) { return false; }

      @Override
      public boolean canDrop(IDragPacket packet, Object target) {
         return target != null && packet.getSelectedPaths().stream()
            .noneMatch(p -> ((DefaultMutableTreeNode) p.getLastPathComponent()).isNodeDescendant((DefaultMutableTreeNode) target));
      }

      @Override
      public void drop(IDragPacket packet, Object target, int index) {
         for (TreePath p : packet.getSelectedPaths()) {
            MutableTreeNode node = (MutableTreeNode) p.getLastPathComponent();
            removeNodeFromParent(node);
            insertNodeInto(node, (MutableTreeNode) target, Math.min(index++, getChildCount(target)));
         }
      }

      @Override
      public void drop(IDragPacket packet, Object target) {
         drop(packet, target, getChildCount(target));
      }
   }

   private static DefaultMutableTreeNode node(String name, DefaultMutableTreeNode... kids) {
      DefaultMutableTreeNode n = new DefaultMutableTreeNode(name);
      for (DefaultMutableTreeNode k : kids) {
         n.add(k);
      }
      return n;
   }

   /** Drags the selected nodes onto the middle of target's row through the tree's own drag and drop listeners. */
   private static boolean dragOnto(AbstractDnDTree tree, TreePath target) throws Exception {
      Field packet = AbstractDnDTree.class.getDeclaredField("d_dragPacket");
      packet.setAccessible(true);
      packet.set(tree, tree.prepareDragPacket());
      tree.getDnDModel().setDragging(true);
      Rectangle r = tree.getPathBounds(target);
      Point pt = new Point((int) r.getCenterX(), (int) r.getCenterY());
      DragGestureRecognizer dgr = new DragGestureRecognizer(DragSource.getDefaultDragSource(), tree, DnDConstants.ACTION_MOVE) {
         private static final long serialVersionUID = 1L;
         @Override protected void registerListeners() {}
         @Override protected void unregisterListeners() {}
      };
      DragSourceContext dsc = new DragSourceContext(new DragGestureEvent(dgr, DnDConstants.ACTION_MOVE, pt,
            List.of(new MouseEvent(tree, MouseEvent.MOUSE_DRAGGED, 0, 0, pt.x, pt.y, 0, false))),
            null, null, null, new StringSelection("nodes"), tree);
      DropTargetContext dtc = tree.getDropTarget().getDropTargetContext();
      int move = DnDConstants.ACTION_MOVE;
      tree.dragOver(new DropTargetDragEvent(dtc, pt, move, move));
      tree.dragOver(new DragSourceDragEvent(dsc, move, move, 0));
      boolean accepted = tree.getSelectionCount() > 0;
      tree.drop(new DropTargetDropEvent(dtc, pt, move, move));
      tree.dragDropEnd(new DragSourceDropEvent(dsc, move, accepted));
      return accepted;
   }

   @Test
   public void droppingNodeOntoFolderMovesItThereAndRefusesOwnChild() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         try {
            DefaultMutableTreeNode a1 = node("a1"), a2 = node("a2"), b1 = node("b1");
            DefaultMutableTreeNode a = node("A", a1, a2), b = node("B", b1), root = node("root", a, b);
            Model model = new Model(root);
            AbstractDnDTree tree = new AbstractDnDTree(model) {
               private static final long serialVersionUID = 1L;
            };
            tree.setSize(300, 200);
            tree.expandPath(new TreePath(a.getPath()));
            tree.setSelectionPath(new TreePath(a1.getPath()));

            assertTrue(dragOnto(tree, new TreePath(b.getPath())));
            assertEquals(List.of(b1, a1), List.of(b.getChildAt(0), b.getChildAt(1)));
            assertEquals(1, a.getChildCount());
            assertArrayEquals(new Object[] {root, b, a1}, tree.getSelectionPath().getPath());
            assertFalse(model.isDragging());

            tree.setSelectionPath(new TreePath(a.getPath()));
            assertFalse(dragOnto(tree, new TreePath(a2.getPath())));
            assertEquals(a, root.getChildAt(0));
            assertEquals(a, a2.getParent());
            assertArrayEquals(new Object[] {root, a}, tree.getSelectionPath().getPath());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   @Test
   public void draggingOverRootRowDropsIntoRoot() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         try {
            DefaultMutableTreeNode a1 = node("a1"), a = node("A", a1), root = node("root", a);
            AbstractDnDTree tree = new AbstractDnDTree(new Model(root)) {
               private static final long serialVersionUID = 1L;
            };
            tree.setSize(300, 200);
            tree.expandPath(new TreePath(a.getPath()));
            tree.setSelectionPath(new TreePath(a1.getPath()));

            assertTrue(dragOnto(tree, new TreePath(root)));
            assertEquals(root, a1.getParent());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }
}

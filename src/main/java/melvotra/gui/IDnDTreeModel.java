package melvotra.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model whose nodes can be dragged and dropped in an AbstractDnDTree.
 */
public interface IDnDTreeModel extends TreeModel {

   /** What is being dragged. */
   interface IDragPacket {
      List<TreePath> getSelectedPaths();
   }

   boolean isDragging();

   void setDragging(boolean dragging);

   /** Makes the packet for dragging the given paths. */
   IDragPacket preparePacket(List<TreePath> paths);

   boolean canDrop(IDragPacket packet, Object target);

   /** Drops the packet into target, before its child at index. */
   void drop(IDragPacket packet, Object target, int index);

   /** Drops the packet into target, after its children. */
   void drop(IDragPacket packet, Object target);

   /** Whether things can be dropped into the given leaf. */
   boolean isLeafDroppable(Object leaf);
}

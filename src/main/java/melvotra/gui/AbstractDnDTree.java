package melvotra.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import melvotra.util.Pair;

public abstract class AbstractDnDTree extends JTree implements DragGestureListener,
		DropTargetListener, DragSourceListener {

	/** Serial version number. */
	private static final long serialVersionUID = 6457627524068121608L;

	/** Our personal little container. */
	private static final Container CONTAINER = new Container();

	/** Defines the expansion icon region. */
	private static final Rectangle ICON_BOUNDS = new Rectangle();

	/** Cursor position: over the expansion icon. */
	private static final int ON_ICON = 0;

	/** Upper third of the node region. */
	private static final int ABOVE    = 1;

	/** Middle third of the node region. */
	private static final int INSIDE  = 2;

	/** Lower third of the node region. */
	private static final int BELOW    = 3;

	/** Type of data flavor we can drop. */
	static private final DataFlavor FLAVOR_OBJ_ARR =
		new DataFlavor(Object[].class, "Objects in PyroSim's Tree");

	/** Types of data flavors we can drop. */
	static private final DataFlavor[] FLAVORS = { FLAVOR_OBJ_ARR };

	/** Alpha (transparency) level for dragging overlay. */
	private final Composite ALPHA_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

	/** Mouse at time of dragGesture. */
	private final Point d_mouseDown;

	/** Current mouse position. */
	private final Point d_mouseCurrent;

	/** Used in dragging-feedback in 'paintComponent' to represent
	 * selected paths.*/
	private final List d_renderNodes;

	/** Last path displayed when a drag received. */
	private       TreePath d_lastPath;

	/** Object in which we hope to insert the child nodes after drop. */
	private Object d_dropTarget;

	/** Index of child Node. */
	private int d_dropIndex;

	/** Did we drop. */
	private boolean d_dropped;

	/** Drag source that starts the drags. */
	private final DragSource d_dragSource;

	/** Sorter to order paths by row order. */
	private final Comparator d_sorter;

	/** Timer to run expansion over nodes.*/
	private final Timer d_hover;

	/** Should the hover feedback be drawn around the expansion icon? */
	private boolean d_hoverFeedback;

	/** Are we allowed to hover? */
	private boolean d_canHover;

	/** Drop info. */
	private IDnDTreeModel.IDragPacket d_dragPacket;

	/** When false, collapsing a node leaves the selection unchanged. */
	private boolean d_selectParentOnCollapse = true;

	public AbstractDnDTree(IDnDTreeModel model) {
		super(model);
		d_mouseDown     = new Point();
		d_mouseCurrent  = new Point();
		d_renderNodes   = new ArrayList();
		d_lastPath      = null;
		d_dropTarget    = null;
		d_dropIndex     = -1;
		d_dropped       = false;
		d_canHover      = true;
		d_sorter        = new PathSorter();

		d_dragSource = DragSource.getDefaultDragSource();
		// Only move drags are recognised. The DropTarget registers this tree as its own drop
		// listener.
		d_dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

		new DropTarget(this, this);

		d_hover = new HoverTimer();

		// Mouse ButtonPress-Drag-ButtonRelease hack.
		new MultiSelectHack(this);
	}

	/**
	 * Controls whether the parent is selected after a node collapes.
	 * @param select <code>true</code>, if you want to select, <code>false</code> otherwise.*/
	public void setSelectNodeOnCollapse(boolean select) {
		d_selectParentOnCollapse = select;
	}

	/**
	 * Predicate on node selection on collapse.
	 * @return
	 * 		<code>true</code>, if nodes are naturally selected on collapse, <code>false</code>
	 * 		otherwise. */
	public boolean selectNodeOnCollapse() {
		return d_selectParentOnCollapse;
	}

	@Override
	public void collapsePath(TreePath path) {
		if (d_selectParentOnCollapse) {
			super.collapsePath(path);
		}
		else {
			// Passing null makes JTree fall back to an empty selection model, so the collapse
			// cannot move the selection to the parent; the saved model is then put back with its
			// selection untouched.
			final TreeSelectionModel tsm = getSelectionModel();
			setSelectionModel(null);
			super.collapsePath(path);
			setSelectionModel(tsm);
		}
	}

	@Override
	public void collapseRow(int row) {
		if (d_selectParentOnCollapse) {
			super.collapseRow(row);
		}
		else {
			// Same selection-model swap as in collapsePath, for collapsing by row.
			final TreeSelectionModel tsm = getSelectionModel();
			setSelectionModel(null);
			super.collapseRow(row);
			setSelectionModel(tsm);
		}
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (!this.getDnDModel().isDragging()) return;

		final Graphics2D g2d = (Graphics2D) g;
		final Composite old = g2d.getComposite();
		g2d.setComposite(ALPHA_COMPOSITE);

		try {
			// Snapshots are shifted by the cursor's travel since the drag began.
			final int dx =  d_mouseCurrent.x - d_mouseDown.x;
			final int dy =  d_mouseCurrent.y - d_mouseDown.y;;

			for (int i = 0; i < d_renderNodes.size(); ++i) {
				final Image compImg    = ((RenderNode) d_renderNodes.get(i)).nodeImg;
				final Rectangle visRect = ((RenderNode) d_renderNodes.get(i)).bounds;

				g2d.drawImage(compImg, visRect.x + dx, visRect.y + dy, this);
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		try {
			if (d_dropIndex >=  0) {
				// While dragging, the selection holds the drop target's path, set in dragOverLeaf
				// or dragOverNonLeaf. The insertion line is drawn relative to it.
				final TreePath targetPath = getSelectionModel().getSelectionPath();

				int row;
				final int childCount = getModel().getChildCount(d_dropTarget);

				if (childCount == 0) {
					// No children - use row below dropTarget.
					row = getRowForPath(targetPath) + 1;
				}
				else if (childCount <= d_dropIndex) {
					final Object child = getModel().getChild(d_dropTarget, (d_dropIndex - 1));

					// Dropping past last child - use row below last child.
					final TreePath path = targetPath.pathByAddingChild(child);
					row = getRowForPath(path) + 1;
				}
				else {
					final Object child = getModel().getChild(d_dropTarget, (d_dropIndex));
					final TreePath path = targetPath.pathByAddingChild(child);

					// Dropping before child at given index - use row at child's height.
					row = getRowForPath(path);
				}

				// Assumes a fixed row height. The line sits on the top edge of the computed row.
				final int y = row * getRowHeight();
				g.setColor(Color.BLACK);
				g.drawLine(0, y, getWidth(), y);
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (d_hoverFeedback) {
			g.setColor(Color.RED);
			g2d.draw(getExpandedIconBounds(d_lastPath));
		}

		g2d.setComposite(old);
	}

	public IDnDTreeModel getDnDModel() {
		return (IDnDTreeModel) getModel();
	}

	/**
	 * Builds the drag's packet of info.
	 * */
	protected IDnDTreeModel.IDragPacket prepareDragPacket() {
		// Draw all the things.
		final TreeSelectionModel selModel = getSelectionModel();
		final TreePath[] selPaths = selModel.getSelectionPaths();
		Arrays.sort(selPaths, d_sorter);

		final TreeCellRenderer cr = this.getCellRenderer();
		final Rectangle treeVisRect = getVisibleRect();
		// Only rows within one viewport height above or below the visible area get snapshots.
		// Example: a visible y of 300 and height of 200 keep rows overlapping 100 to 700.
		final int minY = Math.max(0, treeVisRect.y - treeVisRect.height);
		final int maxY = treeVisRect.y + (treeVisRect.height * 2);

		// Set up components for rendering.
		for (int i = 0; i < selPaths.length; ++i) {
			final Rectangle visRect = getPathBounds(selPaths[i]);
			if (visRect != null) {
				final int pathMinY = visRect.y;
				final int pathMaxY = visRect.y + visRect.height;

				if ((pathMinY < maxY) && (pathMaxY > minY)) {
					// Rendered as unselected and unfocused, so the dragged ghost does not show
					// selection highlighting.
					final Component comp = cr.getTreeCellRendererComponent(this,
							selPaths[i].getLastPathComponent(), false,
							false, false, 0, false);
					d_renderNodes.add(new RenderNode(comp, visRect));
				}
			}
		}

		final IDnDTreeModel tm = getDnDModel();
		return tm.preparePacket(Arrays.asList(selPaths));
	}

	/**
	 * Returns the bounds of the expand collapse icons.
	 * @param path The path of the node in whose icon we are interested.
	 *
	 * @return The tree-relative coordinates of the expand/collapse icon region.
	 * */
	public Rectangle getExpandedIconBounds(TreePath path) {
		// Get bounds of existing items.
		final BasicTreeUI ui = (BasicTreeUI) getUI();
		final java.awt.Rectangle pathBnds = getPathBounds(path);

		// If we have no path bounds, return an empty bounds
		if (pathBnds == null) {
			ICON_BOUNDS.setBounds(0, 0, 0, 0);
			return ICON_BOUNDS;
		}

		final int wid = ui.getExpandedIcon().getIconWidth() + 1;
		final int ht =  ui.getExpandedIcon().getIconHeight() + 1;

		// Example: a 9x9 icon gives wid = ht = 10. With path bounds at x = 40, y = 20 and right
		// child indent 7, the box is x = 40 - 7 - 5 + 1 = 29, y = 20 + 5 - 2 = 23.
		final int x =   pathBnds.x - ui.getRightChildIndent() - (wid / 2) + 1;
		final int y =   pathBnds.y + (ht / 2) - 2;
		ICON_BOUNDS.setBounds(x, y, wid, ht);
		return ICON_BOUNDS;
	}

	/**
	 * anchorPath must have visible bounds, or nodeRect is null.
	 */
	private int getCursorPos(TreePath anchorPath, Point pt) {
		final Rectangle nodeRect = getPathBounds(anchorPath);

		if (getExpandedIconBounds(anchorPath).contains(pt)) {
			return ON_ICON;
		}
		else if ((nodeRect.y + nodeRect.height / 3) >  pt.y) {
			return ABOVE;
		}
		else if ((nodeRect.y + 2 * (nodeRect.height / 3)) <  pt.y) {
			return BELOW;
		}

		return INSIDE;
	}

	/**
	 * Returns the path to a node, whose viewable extent contains a location, or whose
	 * expansion icon contains a location.
	 * @param mx The x coordinate of the mouse.
	 * @param my The y coordinate of the mouse.
	 *
	 * @return The path to the nearest viewable node whose view region or expansion icon
	 * contains the area where the mouse is, <code>null</code> if no such node exists.*/
	public TreePath getExtendedPathForLocation(int mx, int my) {
		// Assumes a non-empty tree, since the closest path is dereferenced without a null check.
		// Leaves have no icon, so only their label counts.
		final TreePath closestPath = getClosestPathForLocation(mx, my);
		final Rectangle labelBounds =  getPathBounds(closestPath);

		if (labelBounds.contains(mx, my)) {
			return closestPath;
		}
		else {
			final Object lastNode = closestPath.getLastPathComponent();
			if (getModel().isLeaf(lastNode)) {
				return null;
			}
			else {
				final Rectangle expansionBounds = getExpandedIconBounds(closestPath);
				if (expansionBounds.contains(mx, my)) {
					return closestPath;
				}
				else return null;
			}
		}
	}

	/**
	 * Returns a pair representing the path to a node, whose viewable extent contains a location,
	 * or whose expansion icon contains a location, and whether or not the mouse is
	 * over a node's expansion icon.
	 * @param mx The x coordinate of the mouse.
	 * @param my The y coordinate of the mouse.
	 *
	 * @return A pair representing the path to a node, whose viewable extent contains a location (or whose
	 * expansion icon contains a location), and whether or not the mouse is over the
	 * expansion icon, or <code>null</code>
	 * if no such node exists.*/
	public Pair<TreePath, Boolean> getExtendedPathForLocationEx(int mx, int my) {
		final TreePath closestPath = getClosestPathForLocation(mx, my);
		final Rectangle labelBounds =  getPathBounds(closestPath);

		if (labelBounds.contains(mx, my)) {
			return new Pair<TreePath, Boolean>(closestPath, Boolean.FALSE);
		}
		else {
			final Object lastNode = closestPath.getLastPathComponent();
			if (getModel().isLeaf(lastNode)) {
				return null;
			}
			else {
				final Rectangle expansionBounds = getExpandedIconBounds(closestPath);
				if (expansionBounds.contains(mx, my)) {
					return new Pair<TreePath, Boolean>(closestPath, Boolean.TRUE);
				}
				else return null;
			}
		}
	}

	/**
	 * Predicate on whether a mouse is over a node's expansion icon.
	 * @param path The path to the node to be examined.
	 * @param mx The mouse x location.
	 * @param my The mouse y location.
	 * @return
	 * 		<code>true</code> if the mouse is over a node's expansion icon, <code>false</code>
	 * 		otherwise.
	 */
	public boolean isOverExpansionIcon(TreePath path, int mx, int my) {
		final Rectangle expansionBounds = getExpandedIconBounds(path);
		return expansionBounds.contains(mx, my);
	}

	/**
	 * Checks for if a collections of paths are parents of a given target path, and returns
	 * <code>true</code> if there are any, <code>false</code> otherwise.
	 * @param selPaths A collection of non-<code>null</code> <code>TreePath</code>'s to be
	 * checked for parents of a specified path.
	 * @param targetPath The path to be checked for potential ancestors.
	 * @return
	 * 		<code>true</code> if some element of selPaths is an ancestor of targetPath,
	 * 		<code>false</code> otherwise.
	 *
	 * @throws NullPointerException if selPaths is <code>null</code>, or contains a
	 * <code>null</code> path.
	 */
	protected boolean isOwnParent(List selPaths, TreePath targetPath) {
		for (int i = 0; i < selPaths.size(); ++i) {
			// isDescendant also returns true for an equal path, so a selected path counts as its
			// own parent.
			if (((TreePath) selPaths.get(i)).isDescendant(targetPath)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Callback whenever a drag is received. Utilizes the sorted selected paths of the selection model,
	 * and generates the list of rendered nodes, for later use in paintComponent.
	 * @param dge The drag gesture event.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		TreeSelectionModel selModel = getSelectionModel();
		TreePath[] selPaths = selModel.getSelectionPaths();

		if (selPaths == null || selPaths.length == 0) return;

		d_mouseDown.setLocation(dge.getDragOrigin());
		d_mouseCurrent.setLocation(dge.getDragOrigin());

		final TreePath hitPath = getPathForLocation(d_mouseDown.x, d_mouseDown.y);

		// A drag starts only when the press lands on a selected row. The transferable carries the
		// nodes in selection order, while the packet is sorted by row.
		if (hitPath == null || !getSelectionModel().isPathSelected(hitPath)) return;

		Object[] objs = new Object[selPaths.length];
		for (int i = 0; i < objs.length; ++i) {
			objs[i] = selPaths[i].getLastPathComponent();
		}

		Cursor csr = selectCursor(dge.getDragAction());
		final Transferable xfer = new TransferAdapter(objs);
		d_dragSource.startDrag(dge, csr, xfer, this);

		// The packet is built before the selection is cleared, because prepareDragPacket reads the
		// selection.
		d_dragPacket = prepareDragPacket();
		getDnDModel().setDragging(true);
		getSelectionModel().clearSelection();
	}

	/**
	 * Selects a drag cursor for the action.
	 * @param action A code representing the type of drag operation.
	 * @return A drag cursor representing a type of user drag operation.
	 */
	private Cursor selectCursor(int action) {
		switch(action) {
		case DnDConstants.ACTION_MOVE:
			return DragSource.DefaultMoveDrop;
		default:
			return Cursor.getDefaultCursor();
		}
	}

	/**
	 * Callback on entry into tree.
	 * @param dtde Gives information about the drag event.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	/**
	 * Callback for mouse dragging over tree. Records the mouse position and acquires the current path.
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		d_mouseCurrent.setLocation(dtde.getLocation());
		final TreePath currentPath = getClosestPathForLocation(d_mouseCurrent.x, d_mouseCurrent.y);

		// The path is replaced only when the node under the cursor changes.
		if (d_lastPath == null || currentPath.getLastPathComponent() != d_lastPath.getLastPathComponent()) {
			d_lastPath = currentPath;
		}
	}

	/** We don't do anything on changed drop actions at the moment. */
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/** We ignore exiting the tree at the moment. */
	public void dragExit(DropTargetEvent dte) {
	}

	/** Upon dropping, try to drop the dragged packet in the tree.  */
	public void drop(DropTargetDropEvent dtde) {
		if (getDnDModel().canDrop(d_dragPacket, d_dropTarget)) {

			d_hover.stop();

			// A non-negative index inserts at that position. Otherwise the packet is dropped into
			// the target itself.
			if (d_dropIndex >= 0) {
				getDnDModel().drop(d_dragPacket, d_dropTarget, d_dropIndex);
			}
			else {
				getDnDModel().drop(d_dragPacket, d_dropTarget);
			}

			// Tells dragDropEnd to reselect the moved nodes at their new location.
			d_dropped = true;
		}
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	/**
	 * Adjusts drop target and cursor type based on location in source wrt target.
	 */
	public void dragOver(DragSourceDragEvent dsde) {
		if (d_lastPath == null) return;

		final Object obj = d_lastPath.getLastPathComponent();
		// The parent is the second-to-last path component, or null for the root.
		final Object parent = (d_lastPath.getPathCount() > 1)
				? (d_lastPath.getPath())[d_lastPath.getPathCount() -2] : null;

		final DragSourceContext ctx = dsde.getDragSourceContext();

		// A leaf that cannot take drops only accepts insertion beside it, in its parent. The lower
		// half of the row inserts after it.
		if (getModel().isLeaf(obj) && !getDnDModel().isLeafDroppable(obj)) {
			dragOverLeaf(ctx, parent, obj, d_mouseCurrent.x, d_mouseCurrent.y);
		}
		else {
			dragOverNonLeaf(ctx, parent, obj, d_mouseCurrent.x, d_mouseCurrent.y);
		}

		autoscroll(d_mouseCurrent);
		repaint();
	}

	private void dragOverLeaf(DragSourceContext ctx, Object parent, Object target, int x, int y) {
		if (ctx == null) {
			throw new NullPointerException("Invalid state: DragSourceContext ctx is null.");
		}

		final boolean canDrop = getDnDModel().canDrop(d_dragPacket, parent);
		final Rectangle targetBounds = getPathBounds(d_lastPath);

		if (canDrop && targetBounds != null) {
			d_dropTarget = parent;
			d_dropIndex = getModel().getIndexOfChild(parent, target);

			final boolean isBelow = d_mouseCurrent.y > (targetBounds.y + targetBounds.height / 2);

			if (isBelow) {
				++d_dropIndex;
			}

			getSelectionModel().setSelectionPath(d_lastPath.getParentPath());
			ctx.setCursor(DragSource.DefaultMoveDrop);
		}
		else {
			d_dropTarget = null;
			d_dropIndex  = -1;
			getSelectionModel().clearSelection();
			ctx.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}

	private void dragOverNonLeaf(DragSourceContext ctx, Object parent, Object target, int x, int y) {
		final int cPos = getCursorPos(d_lastPath, d_mouseCurrent);
		final TreePath selectPath;
		if (isExpanded(d_lastPath)) {
			switch (cPos) {
			case ON_ICON:
				// Over expand/collapse icon - collapse after hovering.
				d_dropTarget = target;
				// A drop index of -1 means drop into the node without an index.
				d_dropIndex = -1;
				selectPath = d_lastPath;

				if (!d_hover.isRunning()) {
					d_hover.restart();
				}
				break;

			case ABOVE:
				d_dropTarget = parent;
				d_dropIndex = getModel().getIndexOfChild(parent, target);
				selectPath = d_lastPath.getParentPath();
				d_hover.stop();
				break;

			case INSIDE:
				// Drop into the node itself.
				d_dropTarget = target;
				d_dropIndex = -1;
				selectPath = d_lastPath;
				d_hover.stop();
				break;

			// An expanded node's children appear directly below it, so the lower third inserts as
			// its first child.
			case BELOW:
				// Insert as the node's first child.
				d_dropTarget = target;
				d_dropIndex = 0;
				selectPath = d_lastPath;
				d_hover.stop();
				break;

			default:
				selectPath = null;
				assert(false);
			}
		}
		else {
			switch (cPos) {
			case ON_ICON:
				// Over expand/collapse icon - expand after hovering.
				d_dropTarget = target;
				d_dropIndex = -1;
				selectPath = d_lastPath;

				if (!d_hover.isRunning()) {
					d_hover.restart();
				}
				break;

			case ABOVE:
				d_dropTarget = parent;
				d_dropIndex = getModel().getIndexOfChild(parent, target);
				selectPath = d_lastPath.getParentPath();
				d_hover.stop();
				break;

			case INSIDE:
				// Drop into the node itself.
				d_dropTarget = target;
				d_dropIndex = -1;
				selectPath = d_lastPath;
				d_hover.stop();
				break;

			// A collapsed node shows no children, so the lower third inserts after it among its
			// siblings.
			case BELOW:
				// Insert after the node in its parent.
				d_dropTarget = parent;
				d_dropIndex = getModel().getIndexOfChild(parent, target) + 1;
				selectPath = d_lastPath.getParentPath();
				d_hover.stop();
				break;

			default:
				selectPath = null;
				assert(false);

			}
		}

		// A target the model rejects clears the selection and the drop state, so drop() and
		// paintComponent see no target.
		if (getDnDModel().canDrop(d_dragPacket, d_dropTarget)) {
			getSelectionModel().setSelectionPath(selectPath);
			ctx.setCursor(DragSource.DefaultMoveDrop);
		}
		else {
			getSelectionModel().clearSelection();
			d_dropTarget = null;
			d_dropIndex = -1;
			ctx.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	/**
	 * Shows the no-drop cursor when the drag leaves the tree.
	 */
	public void dragExit(DragSourceEvent dse) {
		DragSourceContext ctx = dse.getDragSourceContext();
		ctx.setCursor(DragSource.DefaultMoveNoDrop);
	}


	/**
	 * Callback to clean out all references.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Snapshot the drag state before it is reset below, because the reselection logic still
		// needs it.
		final IDnDTreeModel.IDragPacket packet   = d_dragPacket;
		final Object dropTarget = d_dropTarget;
		TreePath lastPath = d_lastPath;
		final boolean committed = d_dropped;

		d_dropTarget = null;
		d_dropIndex = -1;
		d_renderNodes.clear();

		d_dragPacket = null;
		d_dropIndex = -1;
		d_dropTarget = null;
		d_dropped = false;

		getSelectionModel().clearSelection();
		final Collection <? extends TreePath> selPaths;

		// If no drop happened, the original selection comes back. Otherwise each moved node is
		// reselected under the drop target.
		if (!committed) {
			selPaths = packet.getSelectedPaths();
		}
		else if (lastPath != null) {
			final boolean isExpanded = isExpanded(lastPath);
			final Deque nodes = new ArrayDeque();
			// The new parent path is the prefix of lastPath up to dropTarget, then dropTarget
			// itself. Example: lastPath [root, A, B] with target A gives prefix [root], so moved
			// node X becomes [root, A, X].
			for (int i = 0; i < lastPath.getPathCount(); ++i) {
				final Object comp = lastPath.getPathComponent(i);

				if (comp == dropTarget) {
					break;
				}
				else {
					nodes.addLast(comp);
				}
			}

			nodes.addLast(dropTarget);
			final List <TreePath> newPaths = new ArrayList(packet.getSelectedPaths().size());
			for (TreePath path : packet.getSelectedPaths()) {
				final Object o = path.getLastPathComponent();
				nodes.addLast(o);
				newPaths.add(new TreePath(nodes.toArray(new Object[nodes.size()])));
				nodes.removeLast();
			}

			selPaths = newPaths;
			// Restores the expansion state lastPath had before the model changed.
			setExpandedState(lastPath, isExpanded);
		}
		else {
			selPaths = Collections.emptyList();
		}

		getSelectionModel().setSelectionPaths(selPaths.toArray(new TreePath[selPaths.size()]));
		getDnDModel().setDragging(false);
		repaint();
	}

	private void autoscroll(Point pt) {
		final int row = getClosestRowForLocation(pt.x, pt.y);

		if (row >= 0 && row != 0 && row < getRowCount()) {
			// Inside a viewport the tree's y is minus the scroll offset, so this is the cursor's
			// distance from the viewport top. Example: offset 200 and pt.y 205 give 5, within 12,
			// so it scrolls up one row. Row 0 never triggers scrolling.
			final boolean atTop =  ((pt.y + getBounds().y) <=  12);

			if (atTop) {
				scrollRowToVisible(row - 1);
			}
			else {
				scrollRowToVisible(row + 1);
			}
		}
	}


	/** Helper struct to organize node "snapshots" */
	private static class RenderNode {
		public final Image nodeImg;
		public final Rectangle bounds;

		public RenderNode(Component stamp, Rectangle bounds) {
			final int wid = stamp.getPreferredSize().width;
			final int ht = stamp.getPreferredSize().height;

			// The renderer's preferred size must be positive, or BufferedImage throws. Painting
			// through CONTAINER lays the renderer out at that size off-screen.
			nodeImg = new BufferedImage(wid, ht, BufferedImage.TYPE_INT_ARGB);
			final Graphics g = nodeImg.getGraphics();
			SwingUtilities.paintComponent(g, stamp, CONTAINER, 0, 0, wid, ht);
			stamp.paint(g);

			g.dispose();
			this.bounds = bounds;
		}
	}

	/**
	 * Adapts from a non transferable object to a transferable one.
	 */
	private static class TransferAdapter implements Transferable {

		private final Object d_obj;

		public TransferAdapter(Object obj) {
			d_obj = obj;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return FLAVORS;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(FLAVOR_OBJ_ARR);
		}

		/**
		 * The same array is returned for any flavor asked for.
		 */
		public Object getTransferData(DataFlavor flavor) {
			return d_obj;
		}
	}

	/**
	 * Timer for hovering mouse.
	 */
	private class HoverTimer extends Timer {
		private static final long serialVersionUID = -8349697454277756118L;

		public HoverTimer() {
			// A single shot, 1000 ms after the hover starts.
			super(1000, new HoverTimerListener());
			this.setRepeats(false);
		}

		/**
		 * Because d_canHover stays false until stop(), repeated dragOver events over the icon
		 * neither push the timer back nor fire it twice. Each hover toggles the node at most once.
		 */
		public void restart() {
			if (d_canHover) {
				super.restart();
				d_hoverFeedback = true;
				d_canHover = false;
			}
		}

		public void stop() {
			super.stop();
			d_hoverFeedback = false;
			d_canHover = true;
		}
	}

	/**
	 * Internal timer listener for hover events.
	 */
	private class HoverTimerListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Toggles whatever node is last under the cursor. Collapsing follows the
			// d_selectParentOnCollapse rule.
			if (isExpanded(d_lastPath)) {
				collapsePath(d_lastPath);
			}
			else {
				expandPath(d_lastPath);
			}
		}
	}

	/**
	 * Class to provide multiple selections in Trees. */
	private class MultiSelectHack extends MouseAdapter {
		public MultiSelectHack(JTree tree)
		{
			// All existing listeners are removed and re-added after this one, so this listener
			// sees each press first.
			MouseListener[] listeners = tree.getMouseListeners();

			for (int i = 0; i< listeners.length; ++i) {
				tree.removeMouseListener(listeners[i]);
			}

			tree.addMouseListener(this);

			for (int i =0; i < listeners.length; ++i) {
				tree.addMouseListener( listeners[i] );
			}
		}

		public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) return;

			if (e.isControlDown()) return;

			final TreePath[] selectedPaths = ((JTree)e.getSource()).getSelectionPaths();
			if (selectedPaths == null || selectedPaths.length == 0) return;

			final TreePath clickedPath = getPathForLocation(e.getX(), e.getY());
			if (clickedPath == null) return;

			boolean isClickedPathSelected = false;

			for (int i = 0; i < selectedPaths.length && !isClickedPathSelected; i++) {
				isClickedPathSelected = selectedPaths[i].equals(clickedPath);
			}

			if (isClickedPathSelected) {
				e.consume();
			}
		}
	}

	/**
	 * Class to sort selected paths by row index.
	 */
	private class PathSorter implements Comparator<TreePath> {
		public int compare(TreePath p1, TreePath p2) {
			final int p1Row = getRowForPath(p1);
			final int p2Row = getRowForPath(p2);

			// Rows are small, so subtraction cannot overflow. Paths in collapsed parents have row
			// -1 and sort first.
			return p1Row - p2Row;
		}
	}
}

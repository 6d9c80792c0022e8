/*
 * Shows a list of objects and keeps its selection in step with a selection held by the ICallback.
 * User selection flows from the list's selection listener to ICallback.setSelection. Changes flow
 * back as Events delivered to update, which drops removed objects, rebuilds the list selection
 * from ICallback.isSelected and repaints. A single-permit semaphore shared by both paths stops
 * each from echoing the other: while one path holds it, the other returns without acting. The
 * dialog observes the callback's events from construction until it is hidden.
 */
package melvotra.gui.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.IntStream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.theUtil;

public class ShowObjectsDialog<T> extends guiDialog implements ContextMenuModel, IEventObserver {

	private static final long serialVersionUID = 1L;

	private final ICallback<T> d_callback;

	private DefaultListModel<T> d_objectsListModel;

	private final JList<T> d_objectsList;

	/**
	 * One permit serves as a non-blocking reentrancy guard: tryAcquire fails while a selection
	 * push or an update is in progress.
	 */
	private final Semaphore d_sema;

	public ShowObjectsDialog(Window owner, String title, ICallback<T> callback, Collection<? extends T> objs) {
		super(owner, title, OK);
		setResizable(true);

		d_callback = callback;
		d_callback.getEvents().addObserver(this);

		d_sema = new Semaphore(1);

		JButton selectAllBtn = new JButton(Intl.intl("Select All"));

		d_objectsListModel = new DefaultListModel<>();
		// Only these objects are ever listed; update can remove entries, but nothing here adds new
		// ones.
		d_objectsListModel.addAll(objs); // set of all objects before edit
		d_objectsList = new JList<>(d_objectsListModel);

		JScrollPane currentObjsSP = new JScrollPane(d_objectsList);
		Dimension listSize = new Dimension(200, 300);
		currentObjsSP.setPreferredSize(listSize);

		guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new MigLayout("fill, insets 0", "", "[][grow 0]"));
		mainPanel.add(currentObjsSP, "grow, wrap");
		mainPanel.add(selectAllBtn, "center, wrap");

		// set selection information for components
		DefaultListCellRenderer renderer = new ObjectRenderer();
		d_objectsList.setCellRenderer(renderer);

		d_objectsList.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// JList does not perform right-click selection by default
				int selectedIx = d_objectsList.locationToIndex(e.getPoint());
				// locationToIndex returns the nearest row even for a point below the last item, so
				// the bounds check is what tells a click on an item from one on empty space.
				if (selectedIx == -1 || !d_objectsList.getCellBounds(selectedIx, selectedIx).contains(e.getPoint())) {
					// user must have clicked on blank space
					d_objectsList.clearSelection();
				} else {
					if (SwingUtilities.isRightMouseButton(e)) {
						// if there is no selection or the current selection doesn't include the mouse click, set selection
						if (d_objectsList.getSelectedValuesList().isEmpty() || !d_objectsList.getSelectedValuesList().contains(d_objectsListModel.get(selectedIx))) {
							d_objectsList.setSelectedIndex(selectedIx);
						}
					}
				}
			}

		});

		ListSelectionListener updateSelAction = new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					// only process final event
					return;
				}

				// Fails while update is applying a selection taken from the callback, so that
				// change is not sent back to it.
				if (!lock()) {
					return;
				}

				List<T> objs = d_objectsList.getSelectedValuesList();
				d_callback.setSelection(ShowObjectsDialog.this, objs);

				unlock();
			}
		};
		d_objectsList.addListSelectionListener(updateSelAction);
		d_objectsList.addMouseListener(new ContextMenuListener(this));

		// Not guarded by the lock: the callback's selection changes first, and the list follows
		// once update receives the resulting event.
		selectAllBtn.addActionListener(e -> {
			List<T> all = IntStream.range(0, d_objectsList.getModel().getSize())
					.mapToObj(d_objectsList.getModel()::getElementAt)
					.toList();
			d_callback.setSelection(this, all);
		});
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (!visible) {
			d_callback.getEvents().removeObserver(this);
		} else {
			// The observer is removed on hide, so showing the dialog again fails this assert when
			// assertions are enabled.
			assert (d_callback.getEvents().getObservers().contains(this)) : "ShowObjectsDialog must only be shown once";
		}
	}

	/*
	 * Attempt to acquire lock - returns false if couldn't
	 */
	public boolean lock() {
		return d_sema.tryAcquire();
	}

	public void unlock() {
		d_sema.release();
	}

	@Override
	public JPopupMenu getContextMenu(MouseEvent e) {

		if (!isEnabled()) {
			return null;
		}

		return d_callback.getContextMenu(e);
	}

	@Override
	public void update(final Events events) {

		// Runs before the lock check, so removed objects leave the list even while this dialog's
		// own selection push is in progress.
		events.getEvents(Object.class).getRemovedObjs()
				.forEach(d_objectsListModel::removeElement);

		if (!lock()) {
			return;
		}

		// The selection is rebuilt from scratch: the index of each object the callback reports as
		// selected is collected and applied in one call, and the listener that call triggers fails
		// its lock attempt, so nothing is pushed back.
		IEventRecord<Object> rec = events.getEvents(Object.class);
		if (d_callback.isSelectionEvent(rec) || rec.hasRemovedObjs() || rec.hasAddedObjs()) {

			// redo the whole selection
			d_objectsList.clearSelection();

			List<Integer> selection = new ArrayList<>();
			for (int m = 0; m < d_objectsListModel.getSize(); ++m) {

				T obj = d_objectsListModel.get(m);
				if (d_callback.isSelected(obj)) {
					selection.add(m);
				}
			}

			int[] sels = theUtil.toIntArray(selection);
			d_objectsList.setSelectedIndices(sels);
		}

		if (rec.containsChange(Events.EVT_GENERAL) || d_callback.isDecorationEvent(rec)) {
			repaint();
		}

		unlock();
	}

	public interface ICallback<T> {

		public Events getEvents();

		public boolean isSelectionEvent(IEventRecord<?> rec);

		public boolean isDecorationEvent(IEventRecord<?> rec);

		public boolean isSelected(T obj);

		public void setSelection(ShowObjectsDialog<T> source, Collection<? extends T> selection);

		public void decorateCells(DefaultListCellRenderer renderer, JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus);

		public JPopupMenu getContextMenu(MouseEvent e);

	}

	/**
	 * Non-static so it can reach d_callback; the default rendering runs first, then the callback
	 * adjusts this same label.
	 */
	public class ObjectRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = -4728473626474637628L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			d_callback.decorateCells(this, list, value, index, isSelected, cellHasFocus);

			return this;
		}
	}

}

package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A pane which provides horizontal scrolling via two arrow buttons on the left
 * and right sides;
 */
public class PanPane extends JPanel
{
	private static final long serialVersionUID = -5687933956542524267L;

	public static final int SCROLL_DT = 1;

	public static enum ScrollDir {LEFT, RIGHT, TOP, BOTTOM};

	private final JScrollPane d_scrollPane;
	private final ArrowButton d_west;
	private final ArrowButton d_east;
	private int d_scrollDt = SCROLL_DT;
	private final ComponentAdapter d_compListener;

	public PanPane()
	{
		this(null);
	}

	public PanPane(Component c)
	{
		setLayout(new BorderLayout());
		setBorder(null);

		// Neither scroll bar is ever shown, but the horizontal bar's model still holds the scroll
		// position that the arrows, the wheel and scroll() change.
		d_scrollPane = new JScrollPane(c, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		d_scrollPane.setBorder(null);
		final JScrollBar horizontal = d_scrollPane.getHorizontalScrollBar();
		// One step moves 10 pixels, for both the arrow buttons and the mouse wheel.
		horizontal.setUnitIncrement(10);

		// These keys must exist in the scroll bar's action map, or ActionMapAction throws
		// IllegalArgumentException.
		d_west = createArrowButton(horizontal, SwingConstants.WEST, "negativeUnitIncrement");
		add(d_west, BorderLayout.WEST);
		d_east = createArrowButton(horizontal, SwingConstants.EAST, "positiveUnitIncrement");
		add(d_east, BorderLayout.EAST);
		add(d_scrollPane);

		d_compListener = new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				updateBtnVis();
			}
		};

		// Resizing the pane or the view, or moving the viewport, can each change which arrows
		// should show.
		d_scrollPane.addComponentListener(d_compListener);
		d_scrollPane.getViewport().addChangeListener(e -> 
		{
			// Deferred onto the event queue rather than run inside the viewport's change
			// notification.
			SwingUtilities.invokeLater(() -> updateBtnVis());
		});

		if (c != null)
		{
			// This must be removed again when the view is replaced, as setViewportView does.
			c.addComponentListener(d_compListener);
		}

		updateBtnVis();

		// Only the sign of the rotation counts, so each wheel event moves one step whatever its
		// size, and zero rotation does nothing.
		d_scrollPane.addMouseWheelListener(evt -> 
		{
			if (evt.getWheelRotation() < 0)
			{
				horizontal.setValue(horizontal.getValue() - horizontal.getUnitIncrement());
			}
			else if (0 < evt.getWheelRotation())
			{
				horizontal.setValue(horizontal.getValue() + horizontal.getUnitIncrement());
			}
		});
	} 

	public JScrollPane getScrollPane()
	{
		return d_scrollPane;
	}

	/**
	 * Create an arrow button that repeatedly triggers a scrollbar action while pressed.
	 * 
	 * @param bar The scrollbar whose action is triggered by the arrow button
	 * @param dir SwingConstants.WEST or SwingConstants.EAST
	 * @param actionCommand The key of the action in the scrollbar's action map
	 */
	private ArrowButton createArrowButton(JScrollBar bar, int dir, String actionCommand)
	{
		final ArrowButton btn = new ArrowButton(dir);
		btn.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		final ActionMapAction action = new ActionMapAction("", bar, actionCommand);
		// Setting the action also makes a plain click scroll one step, on top of the timer's
		// steps.
		btn.setAction(action);

		btn.addMouseListener(new MouseAdapter() 
		{
			private Timer timer;

			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					// The period is read at press time, so setScrollDt takes effect on the next
					// press. The first tick also waits one period.
					timer = new Timer(d_scrollDt, evt -> 
					{
						action.actionPerformed(new ActionEvent(bar, ActionEvent.ACTION_PERFORMED, actionCommand, e.getWhen(), e.getModifiersEx()));
					});
					timer.start();
				}
			}

			@Override 
			public void mouseReleased(MouseEvent e) {
				// The null check covers a release with no matching left press.
				if (e.getButton() == MouseEvent.BUTTON1 && timer != null)
				{
					timer.stop();
					timer = null;
				}
			}
		});

		return btn;
	}

	/**
	 * Scroll all the way to the given edge.
	 * 
	 * @param dir 	The edge to scroll to
	 */
	public void scroll(ScrollDir dir)
	{
		final JScrollBar bar;
		final int value;

		switch (dir) {
			case LEFT:
				bar = getScrollPane().getHorizontalScrollBar();
				value = 0;
				break;
			case RIGHT:
				bar = getScrollPane().getHorizontalScrollBar();
				// The highest value the bar accepts. With a maximum of 500 and a visible amount of
				// 200, this is 300.
				value = bar.getMaximum()-bar.getVisibleAmount();
				break;
			case TOP:
				bar = getScrollPane().getVerticalScrollBar();
				value = 0;
				break;
			case BOTTOM:
			// BOTTOM and any other value scroll to the bottom edge.
			default:
				bar = getScrollPane().getVerticalScrollBar();
				value = bar.getMaximum()-bar.getVisibleAmount();
				break;
		}

		// The bar and value are taken now; only the assignment is deferred.
		SwingUtilities.invokeLater(() -> 
		{
			bar.setValue(value);
		});
	}

	/**
	 * Set the timer period for the scrolling system. This is the time between each scroll action.
	 * 
	 * @param dt Time period in ms.
	 */
	public void setScrollDt(int dt)
	{
		d_scrollDt = dt;
	}

	public int getScrollDt()
	{
		return d_scrollDt;
	}

	/**
	 * Set the viewport view.
	 * 
	 * @param c
	 */
	public void setViewportView(Component c)
	{
		// Otherwise the old view would keep updating this pane's arrows after it is removed.
		if (getViewportView() != null)
		{
			getViewportView().removeComponentListener(d_compListener);
		}

		d_scrollPane.setViewportView(c);

		if (c != null)
		{
			c.addComponentListener(d_compListener);
		}

		updateBtnVis();
	}

	public Component getViewportView()
	{
		return d_scrollPane.getViewport().getView();
	}

	protected void updateBtnVis()
	{
		// Update the buttons
		Component comp = d_scrollPane.getViewport().getView();
		boolean vis = false;
		if (comp != null)
		{
			final Dimension d = comp.getPreferredSize();
			// Arrows show only when the view is wider than the pane. For example, a preferred
			// width of 800 in a 600 wide pane shows them.
			vis = d.width > d_scrollPane.getSize().width;
		}

		final JScrollBar sb = d_scrollPane.getHorizontalScrollBar();
		final int pos = sb.getValue();
		// The west arrow is hidden at the left end and the east arrow at the right end.
		final boolean wvis = vis && (pos > 0);
		final boolean evis = vis && (pos < (sb.getMaximum()-sb.getVisibleAmount()));

		// The buttons stay in the layout and keep taking clicks; only their drawing changes.
		d_west.setDrawEnabled(wvis);
		d_east.setDrawEnabled(evis);
	}

	private static class ArrowButton extends BasicArrowButton
	{
		private static final long serialVersionUID = 8128510214052870933L;
		private boolean d_drawEnabled = true;

		public ArrowButton(int dir)
		{
			super(dir);
		}

		public void setDrawEnabled(boolean enabled)
		{
			d_drawEnabled = enabled;
			repaint();
		}

		@Override
		public void paint(Graphics g)
		{
			// A hidden arrow is painted as plain background, with no border or arrow.
			if (!d_drawEnabled)
			{
				final int w = getSize().width;
				final int h = getSize().height;

				g.setColor(getBackground());
				g.fillRect(0, 0, w, h);
			}
			else
			{
				super.paint(g);
			}
		}
	}

	/**
	 * Wraps an action from a component's action map so that it is always
	 * invoked with that component as the event source.
	 */
	private static class ActionMapAction extends AbstractAction 
	{
		private static final long serialVersionUID = -2102928213359032291L;
		private final Action originalAction;
		private final JComponent component;
		private final String actionCommand = "";

		/**
		 * Construct an action with the specified name from the action in the
		 * component's action map that matches the specified actionKey.
		 */
		public ActionMapAction(String name, JComponent component, String actionKey)
		{
			super(name);
			// The action is looked up once, so later changes to the action map are not seen.
			originalAction = component.getActionMap().get(actionKey);
			if (originalAction == null) 
			{
				String message =
						"no Action for action key: " + actionKey;
				throw new IllegalArgumentException(message);
			}

			this.component = component;
		}

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			// the original action needs to be called with the 
			// component associated with this action
			e = new ActionEvent(component, ActionEvent.ACTION_PERFORMED, actionCommand,
					e.getWhen(), e.getModifiers());

			originalAction.actionPerformed(e);
		}
	}
}

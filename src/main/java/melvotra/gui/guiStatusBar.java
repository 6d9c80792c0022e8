package melvotra.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Status bar with panes in grid columns and a vertical separator between neighbours. With all
 * panes shown, pane i sits at child index 2i and its separator at 2i-1.
 */
public class guiStatusBar extends JPanel implements guiStatusMessageListener {
	private static final long serialVersionUID = -3388582358124712303L;
	
	public static Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	public static final double SEPARATOR_HEIGHT_SCALE = 1.1;
	
	private ArrayList<JComponent> 	d_labels;
	private int						d_paneHeight;
	private int						d_nextX;
	private Border					d_border = EMPTY_BORDER;
	private guiStatusMessage        d_message;

	public guiStatusBar() {
		super(new GridBagLayout());
		init(new double[]{-1});
	}
	
	public guiStatusBar(String[] exampleValues) {
		super(new GridBagLayout());
		init(new double[]{-1});
	}

	/**
	 * 
	 * @param widths - pane widths; negative values are relative weights, positive values pixel widths
	 */
	public guiStatusBar(double[] widths) {
		super(new GridBagLayout());
		init(widths);
	}
	
	private void init(double[] widths) {
		d_labels  = new ArrayList<JComponent>();
		d_nextX = 0;
		// A single space gives the text height that every pane uses.
		JLabel  lab = new JLabel(" ");				// JLabel has textual flexibility
		d_paneHeight = lab.getPreferredSize().height;
		for (int i=0; i < widths.length; i++) {
			addNextPane(lab, widths[i]);
			lab = new JLabel(" ");
		}
	}
	
	public void togglePane(int paneNum, boolean show) {
		if (show) {
			// already added?
			if (getComponentCount() > 2*paneNum && this.getComponent(2*paneNum).equals(d_labels.get(paneNum))) return;

			// Pane 0 goes in column 0. Any other pane goes in column 2i-1, where addPane puts its
			// separator and shifts the pane right. Pane 2: separator in column 3, pane in column
			// 4.
			int ix = (paneNum == 0) ? 0 : 2*paneNum - 1;
			addPane(d_labels.get(paneNum), 0, ix, false);
		}
		else removePane(paneNum, true);
	}
	
	public int addPane(JComponent pane, double width) {
		return addNextPane(pane, width);
	}
	
	/**
	 * Adds a pane to the right of the window
	 * @param pane
	 * @param width
	 * @return panel index for removal and retrieval
	 */
	public int addNextPane(JComponent pane, double width) {
		return addPane(pane, width, d_nextX);
	}
	
	/**
	 * 
	 * @param pane the component to add
	 * @param width if negative, has relative width with weightx=-width, else explicit pixel width (0 keeps preferred size)
	 * @param ix the grid column to add the pane at
	 * @return panel index for removal and retrieval
	 */
	public int addPane(JComponent pane, double width, int ix) {
		return addPane(pane, width, ix, true);
	}
	
	protected int addPane(JComponent pane, double width, int ix, boolean doAdd) {
		// When re-adding, the pane keeps its original index.
		int index = (doAdd) ? d_labels.size() : d_labels.indexOf(pane);
		
		// Every pane but the first gets a separator in front; ix++ moves the pane one column
		// right.
		if (index > 0) addSeparator(ix++);		// separator passes the buck to pane
		
		if (doAdd) {
			d_labels.add(pane);					// allow populated labels to be restored should component change
			Border oldBorder = pane.getBorder();
			// The bar's border goes outside the pane's own border.
			pane.setBorder(BorderFactory.createCompoundBorder(d_border, oldBorder));
		}
		
		int fill = GridBagConstraints.VERTICAL;
		double weight = 0;
		// -2 gives weightx 2 and fills both ways. 120 fixes the width at 120 pixels at pane
		// height. 0 keeps the preferred size.
		if (width < 0) {
			fill = GridBagConstraints.BOTH;
			weight = -width;
		} else if (width != 0) {
			pane.setPreferredSize(new Dimension((int)width,d_paneHeight));
		}
		GridBagUtil.add(this, pane, ix, 0, 1, 1, 0, 0, 0, 0,
				fill, weight, 1.0);
		d_nextX = ix + 1;

		return index;
	}
	
	public JComponent getPane(int ix) {
		return d_labels.get(ix);
	}
	
	public boolean removePane(JComponent pane) {
		int ix = d_labels.indexOf(pane);
		if (ix == -1) return false;
		return removePane(ix);
	}	
	public boolean removePane(int index) {
		return removePane(index,false);
	}
	
	protected boolean removePane(int index, boolean restoreable) {
		// The pane's child slot 2*index must also exist.
		if (index >= 0 && index < d_labels.size() && 2*index < this.getComponentCount()) {
			JComponent pane;
			if (restoreable)
				pane = d_labels.get(index);
			else
				pane = d_labels.remove(index);
			this.remove(pane);
			
			if (index != 0) {
				int sepIx = index*2-1;
				assert(this.getComponent(sepIx) instanceof JSeparator);
				// With the pane gone, the separator in front of it sits at child index 2i-1.
				this.remove(sepIx);			// because of separator order
			}
			return true;
		}
		else return false;
	}
	
	protected void addSeparator(int posX) {
		JSeparator separator = new JSeparator(JSeparator.VERTICAL) {
			private static final long serialVersionUID = 8748058642870677488L;
			
			@Override
			public Dimension getPreferredSize() {
				// force separator to stretch past panel boundary, such that separators are
				//  (mostly) enclosed by guiStatusBar
				return new Dimension(
					super.getPreferredSize().width,
					(int) Math.round(d_paneHeight* SEPARATOR_HEIGHT_SCALE));
			}
		};
		
		GridBagUtil.add(this, separator, posX, 0, 1, 1, 0, 0, 0, 0,
						GridBagConstraints.NONE, 0, 0, GridBagConstraints.SOUTH);
	}
	
	public void setLabelBorder(Border border) {
		d_border = border;
		for (JComponent comp : d_labels) {
			// Replaces the whole border, dropping the pane's own inner border.
			comp.setBorder(border);
		}
	}
	
	public void setStatusMessage(guiStatusMessage message) {
		JButton b = new JButton();
		b.addActionListener(null);
		
		// Stops listening to the previous message source before switching.
		if (d_message != null) d_message.removeStatusListener(this);
		d_message = message;
		if (d_message != null) d_message.addStatusListener(this);
	}
	
	public guiStatusMessage getStatusMessage() {
		return d_message;
	}
	
	public void setMessage(String message) {
		setMessage(0,message);
	}
	
	public void setMessage(int panelIndex, String message) {
		// Null or empty becomes a space so a JLabel keeps its height.
		if (message == null || message.equals("")) message = " ";
		JComponent c = d_labels.get(panelIndex);
		if (c instanceof JLabel) {
			((JLabel) c).setText(message);
		} else {
			// A pane that is not a JLabel gets the message as its component name.
			c.setName(message);
		}
	}
	
	public Font getFont(int panelIndex) {
		JComponent c = d_labels.get(panelIndex);
		return c.getFont();
	}
	
	public void clearMessages() {
		for (int i=0; i < d_labels.size(); i++) {
			setMessage(i, "");
		}
	}

	@Override
	public void statusMessageChanged(String oldMessage, String newMessage) {
		// Listener messages always go to pane 0.
		setMessage(newMessage);
	}
	
	
}

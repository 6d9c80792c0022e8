/*
 * Modal dialog that steps through a chain of AWizardCard panels sharing one data object: each card
 * is initialized from the data when shown and saves into it on Next, Skip or Finish. Cards are
 * swapped into the middle row between a gradient banner and a button bar. Cards left with Next are
 * kept on a stack so Back can return to them. The dialog observes the current card, so a card
 * change refreshes the banner subtitle and the button enablement. init(data) is what gives the
 * first card its data and sets the buttons; doModal then returns FINISH or CANCEL.
 */
package melvotra.gui.wizard;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;

/**
 * A WizardDlg is a dialog to guide the user through the enormously complex
 * process of answering questions. It contains some standard layout elements
 * and forward/backward buttons, and otherwise just switches out the card
 * shown in the dialog for each step.
 */
public class WizardDlg<T> extends JDialog implements Observer {
	private static final long serialVersionUID = 796214836006351940L;

	/**
	 * Status codes returned by doModal.
	 */
	public static final int FINISH = 1;
	public static final int CANCEL = 8;
	
	/**
	 * Top of the stack is the card Back returns to; skip does not push, so a skipped card is never
	 * revisited.
	 */
	private final Stack<AWizardCard> d_prevCards;
	private AWizardCard<T> d_card;
	private final TopBanner d_banner;
	private final WizardDlg<T>.ButtonBar d_buttonBar;
	private T d_data;
	private int d_status;	//-1 while in progress
	
	public WizardDlg(Window owner, String title, String bannerTitle, AWizardCard<T> firstCard) {
		super(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		d_prevCards = new Stack<AWizardCard>();
		d_card = firstCard;
		d_data = null;
		d_status = -1;	//Means it's still going on.
		d_banner = new TopBanner();
		d_buttonBar = new ButtonBar();
		Container c = getContentPane();
		GridBagHelper gb = new GridBagHelper(c);
		gb.colSpace = 0;
		gb.rowSpace = 0;
		gb.addFilledRow(d_banner);
		gb.addSeparator();
		// switchTo adds later cards at grid row 2 with the same weights, so this layout and that
		// row index must change together.
		gb.addRow(d_card, new int[]{1, 1}, new double[]{1.0d, 1.0d});
		gb.addSeparator();
		gb.addFilledRow(d_buttonBar);

		d_banner.setTitle(bannerTitle);
		d_banner.setSubTitle(d_card.getSubTitle());
		d_card.addObserver(this);
		
		// Closing the window goes through cancel's confirmation; answering anything but Yes keeps
		// the wizard open.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
	}
	
	@Override
	public void pack() {
		super.pack();
	}
	
	public T getData() {
		return d_data;
	}
	
	/**
	 * Presents the dialog modally.
	 * @return either the FINISH or CANCEL status codes
	 */
	public int doModal() {
		// Preset to CANCEL so every way of closing other than finish reports CANCEL; setVisible
		// blocks here because the dialog is modal.
		d_status = CANCEL;
		pack();
		setLocationRelativeTo(getParent());
		setVisible(true);
		return d_status;
	}

	public void init(T data) {
		d_data = data;
		d_card.initFrom(d_data);
		updateButtons();
	}
	
	private void switchTo(AWizardCard newCard) {
		Container c = getContentPane();
		c.remove(d_card);
		GridBagUtil.add(c, newCard, 0, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0d, 1.0d);
		c.validate();
		c.repaint();
		// The observer moves from the old card to the new one, so only the card on screen can
		// refresh the dialog.
		d_card.removeObserver(this);
		d_card = newCard;
		// A card returned to by Back is re-initialized too, so it sees the data it saved before
		// moving on.
		d_card.initFrom(d_data);
		d_card.addObserver(this);
		updateBanner();
		updateButtons();
	}
	
	public void back() {
		// The current card's edits are dropped: it is cancelled and never saved. Back is enabled
		// only when the stack is non-empty, so pop has a card to return.
		d_card.cancel();
		switchTo(d_prevCards.pop());
	}
	
	public void next() {
		next(true);
	}
	
	//Moves on without remembering this card, so Back won't return to it.
	public void skip() {
		next(false);
	}
	
	private void next(boolean rememberThis) {
		// If validation fails nothing changes and the user stays on the current card.
		if (d_card.validateData(true, true)) {
			d_card.saveTo(d_data);
			if (rememberThis) {
				d_prevCards.push(d_card);
			}
			switchTo(d_card.getNext());
		}
	}
	
	public void finish() {
		if (d_card.validateData(true, true)) {
			d_card.saveTo(d_data);
			d_status = FINISH;
			// Hiding the dialog releases the blocking setVisible in doModal, which then returns
			// FINISH.
			setVisible(false);
		}
	}

	public boolean cancel() {
		String msg = Intl.intl("Are you sure you want to cancel?");
		// Any answer other than Yes, including closing the prompt, returns false and leaves the
		// wizard running.
		int option = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Confirm Cancel"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		d_card.cancel();
		d_status = CANCEL;
		setVisible(false);
		return true;
	}
	
	@Override
	public void update(Observable o, Object arg) {
		updateBanner();
		updateButtons();
		repaint();
	}
	private void updateBanner() {
		d_banner.setSubTitle(d_card.getSubTitle());
	}
	// Card actions: 0 = cancel, 1 = next, 4 = finish
	private void updateButtons() {
		// Back depends only on history; the other three buttons ask the current card using the
		// action codes.
		d_buttonBar.back.setEnabled(!d_prevCards.isEmpty());
		d_buttonBar.next.setEnabled(d_card.isActionEnabled(d_data, 1));
		d_buttonBar.finish.setEnabled(d_card.isActionEnabled(d_data, 4));
		d_buttonBar.cancel.setEnabled(d_card.isActionEnabled(d_data, 0));
	}
	public void setBannerIcon(Icon ico) {
		d_banner.setIcon(ico);
	}
	
	private class ButtonBar extends guiPanel implements ActionListener {
		private static final long serialVersionUID = 1392918317787332300L;
		private final JButton back;
		private final JButton next;
		private final JButton finish;
		private final JButton cancel;
		public ButtonBar() {
			back = new JButton(Intl.intl("< Back"));
			next = new JButton(Intl.intl("Next >"));
			finish = new JButton(Intl.intl("Finish"));
			cancel = new JButton(Intl.intl("Cancel"));
			back.addActionListener(this);
			next.addActionListener(this);
			finish.addActionListener(this);
			cancel.addActionListener(this);
			setLayout(new GridBagLayout());
			// The glue and the 100-pixel strut take the spare width, keeping the buttons together
			// at the right.
			GridBagUtil.add(this, Box.createGlue(), 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0d, 0.0d);
			GridBagUtil.add(this, Box.createHorizontalStrut(100), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0d, 0.0d);
			GridBagUtil.add(this, back, 2, 0, 1, 1, 12, 0, 12, 2, GridBagConstraints.NONE, 0.0d, 0.0d);
			GridBagUtil.add(this, next, 3, 0, 1, 1, 12, 0, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d);
			GridBagUtil.add(this, finish, 4, 0, 1, 1, 12, 0, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d);
			GridBagUtil.add(this, cancel, 5, 0, 1, 1, 12, 0, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == back) {
				WizardDlg.this.back();
				return;
			}
			if (e.getSource() == next) {
				WizardDlg.this.next();
				return;
			}
			if (e.getSource() == finish) {
				WizardDlg.this.finish();
				return;
			}
			if (e.getSource() == cancel) {
				WizardDlg.this.cancel();
				return;
			}
		}
	}
	private static class TopBanner extends guiPanel {
		private static final long serialVersionUID = 6315463571342349651L;
		private String d_title;
		private String d_subTitle;
		private Icon d_icon;
		public TopBanner() {
			// The minimum equals the preferred size, so the layout never squeezes the banner below
			// 59 pixels high.
			setPreferredSize(new Dimension(10, 59));
			setMinimumSize(getPreferredSize());
			d_title = null;
			d_subTitle = null;
			d_icon = null;
		}
		public void setTitle(String title) {
			d_title = title;
		}
		public void setSubTitle(String subTitle) {
			d_subTitle = subTitle;
		}
		public void setIcon(Icon img) {
			d_icon = img;
		}
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Horizontal gradient from white at the left edge to light blue at the right edge.
			GradientPaint gradient = new GradientPaint(0.0f, 0.0f, Color.WHITE, getWidth(), 0.0f, new Color(0.61f, 0.76f, 0.93f));
			Graphics2D gfx = (Graphics2D) g;
			gfx.setPaint(gradient);
			gfx.fillRect(0, 0, getWidth(), getHeight());
			if (d_icon != null) {
				int wid = d_icon.getIconWidth();
				int ht = d_icon.getIconHeight();
				int y = (getHeight() - ht) / 2;
				// The icon is centred vertically, with a right margin equal to its top margin, or
				// 8 pixels if it is taller than the banner: height 59 and a 48-pixel icon give y 5
				// and x width minus 53.
				int x = getWidth() - (y > 0 ? y : 8) - wid;
				d_icon.paintIcon(this, gfx, x, y);
			}
			gfx.setFont(getFont());
			FontMetrics fMets = gfx.getFontMetrics();
			Rectangle2D mRect = fMets.getStringBounds("M", gfx);
			gfx.setColor(Color.BLACK);
			// Text is placed in units of the size of "M": with M 10 by 16, the bold title baseline
			// lands at (20, 24) and the subtitle at (40, 44).
			int x = (int) mRect.getWidth() * 2;
			int y = (int) mRect.getHeight() * 3/2;
			gfx.setFont(getFont().deriveFont(Font.BOLD));
			gfx.drawString(d_title, x, y);
			x += (int) mRect.getWidth() * 2;
			y += (int) mRect.getHeight() * 5/4;
			gfx.setFont(getFont());
			gfx.drawString(d_subTitle, x, y);
		}
	}

}

/*
 * Runnable demo of WizardDlg: main sets the system look and feel and opens a wizard whose first
 * card offers two mutually exclusive choices. Next becomes available once one is picked, and
 * getNext then returns a Fight or Flee card. Both of those are final cards that allow only Cancel
 * and Finish. The data type is Object and main never calls init, so the cards receive null data,
 * which their empty initFrom and saveTo ignore.
 */
package melvotra.gui.wizard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.UIManager;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;

public class ExampleWizard {
	public static void main(String[] args) {
		// A look-and-feel failure is only printed; the demo continues with the default look.
		try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());}
		catch (Exception e) {e.printStackTrace();}
		// No owner window; doModal blocks until the wizard is finished or cancelled.
		WizardDlg<Object> dlg = new WizardDlg<Object>(null, "Choose Your Adventure!", "You face a troll.", new Choice());
		dlg.doModal();
	}

	public static class Choice extends AWizardCard<Object> {
		private static final long serialVersionUID = 3296886986308005746L;
		private final guiRadioButton d_fight;
		private final guiRadioButton d_flee;

		public Choice() {
			super("It's a really really big troll, too.");
			setLayout(new GridBagLayout());
			guiPanel p = new guiPanel();
			// Card content sits in an inner panel anchored west; the same layout pattern is
			// repeated in Fight and Flee.
			GridBagUtil.add(this, p, 0, 0, 1, 1, 12, 12, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);
			d_fight = new guiRadioButton("Attack the troll bare-handed!");
			d_flee = new guiRadioButton("Run away. Run fast and far (with screaming).");
			// The group keeps at most one choice selected; initially neither is, so Next starts
			// disabled.
			ButtonGroup bg = new ButtonGroup();
			bg.add(d_fight);
			bg.add(d_flee);
			p.setLayout(new GridBagLayout());
			GridBagUtil.add(p, new guiLabel("What will you do?"), 0, 0, 2, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.add(p, d_fight, 0, 1, 1, 1, 12, 30, 0, 0, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.add(p, d_flee, 0, 2, 1, 1, 0, 30, 0, 0, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.addGlue(p);
		}
		
		@Override
		public Dimension getMaxCardSize() {
			// Builds throwaway Fight and Flee cards just to measure their preferred sizes, so this
			// card is sized with the possible next steps in mind.
			return getMaxDimension(new Fight().getPreferredSize(), new Flee().getPreferredSize());
		}

		// Actions: 0 = cancel, 1 = next, 4 = finish
		@Override
		public boolean isActionEnabled(Object data, int action) {
			// Finish (4) is never enabled here, so the user has to move on with Next to reach an
			// ending.
			switch (action) {
			case 0:
				return true;
			case 1:
				// With nothing selected Next stays disabled, which matches getNext returning null
				// in that case.
				return d_fight.isSelected() || d_flee.isSelected();
			default:
				return false;
			}
		}
		
		@Override
		public void initFrom(Object data) {
		}

		@Override
		public void saveTo(Object data) {
		}

		@Override
		public void cancel() {
		}

		@Override
		public AWizardCard<Object> getNext() {
			// A new card is built on each call, so going Back and choosing again never reuses an
			// old card.
			if (d_fight.isSelected()) return new Fight();
			if (d_flee.isSelected()) return new Flee();
			return null;
		}
	}
	/**
	 * Final card reached from Choice when the fight option is selected.
	 */
	public static class Fight extends AWizardCard<Object> {
		private static final long serialVersionUID = -4032304161614697839L;
		
		public Fight() {
			super("You have chosen to fight the troll.");
			setLayout(new GridBagLayout());
			guiPanel p = new guiPanel();
			GridBagUtil.add(this, p, 0, 0, 1, 1, 12, 12, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);
			p.setLayout(new GridBagLayout());
			GridBagUtil.add(p, new guiLabel("You die suddenly. With squashing."), 0, 0, 2, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.addGlue(p);
		}
		
		@Override
		public boolean isActionEnabled(Object data, int action) {
			// Only Cancel and Finish are enabled; Next stays off, matching getNext returning null.
			switch (action) {
			case 0:
				return true;
			case 4:
				return true;
			default:
				return false;
			}
		}

		@Override
		public void initFrom(Object data) {
		}

		@Override
		public void saveTo(Object data) {
		}

		@Override
		public void cancel() {
		}

		@Override
		protected Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public AWizardCard<Object> getNext() {
			return null;
		}
	}
	/**
	 * Final card for the flee choice, built and enabled exactly like Fight.
	 */
	public static class Flee extends AWizardCard<Object> {
		private static final long serialVersionUID = 449096105726273041L;
		
		public Flee() {
			super("You have chosen run from the troll.");
			setLayout(new GridBagLayout());
			guiPanel p = new guiPanel();
			GridBagUtil.add(this, p, 0, 0, 1, 1, 12, 12, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);
			p.setLayout(new GridBagLayout());
			GridBagUtil.add(p, new guiLabel("You are overtaken by the troll. There's more screaming. You die."), 0, 0, 2, 1, 12, 12, 0, 0, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
			GridBagUtil.addGlue(p);
		}
		
		@Override
		public boolean isActionEnabled(Object data, int action) {
			switch (action) {
			case 0:
				return true;
			case 4:
				return true;
			default:
				return false;
			}
		}

		@Override
		public void initFrom(Object data) {
		}

		@Override
		public void saveTo(Object data) {
		}

		@Override
		protected Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public void cancel() {
		}

		@Override
		public AWizardCard<Object> getNext() {
			return null;
		}
	}
}

package melvotra.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class WizardDlgTest {

	private static List<AbstractButton> buttons(Container c, List<AbstractButton> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton)
				found.add((AbstractButton) child);
			if (child instanceof Container)
				buttons((Container) child, found);
		}
		return found;
	}

	private static AbstractButton button(Container c, String text) {
		return buttons(c, new ArrayList<AbstractButton>()).stream().filter(b -> b.getText().startsWith(text))
				.findFirst().get();
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void stepsThroughCardsToFinish() throws Exception {
		ExampleWizard.Choice choice = new ExampleWizard.Choice();
		WizardDlg<Object> dlg = new WizardDlg<Object>(null, "Choose Your Adventure!", "You face a troll.", choice);
		AtomicInteger nextEnabledBefore = new AtomicInteger(-1);
		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				SwingUtilities.invokeLater(() -> {
					AbstractButton next = button(dlg.getContentPane(), "Next");
					nextEnabledBefore.set(next.isEnabled() ? 1 : 0);
					AbstractButton flee = button(choice, "Run away");
					flee.doClick();
					flee.dispatchEvent(new MouseEvent(flee, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
					SwingUtilities.invokeLater(() -> {
						assertTrue(next.isEnabled());
						next.doClick();
						assertFalse(button(dlg.getContentPane(), "Next").isEnabled());
						button(dlg.getContentPane(), "Finish").doClick();
					});
				});
			}
		});
		assertEquals(WizardDlg.FINISH, dlg.doModal());
		assertEquals(0, nextEnabledBefore.get());
		assertTrue(buttons(dlg.getContentPane(), new ArrayList<AbstractButton>()).stream()
				.noneMatch(b -> b.getText().startsWith("Run")));
		assertTrue(choice.getPreferredSize().height >= new ExampleWizard.Flee().getPreferredSize().height);
		dlg.dispose();
	}
}

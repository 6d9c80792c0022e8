package melvotra.gui.colorscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.util.IPropertySet;

public class ColorMgrTest {

	private static final IPropertySet.Prop<Color> BACKGROUND = new IPropertySet.Prop<Color>("background", Color.GRAY);

	@Test
	public void savesAndRestoresNamedSchemesAndMenuSwitchesThem() throws Exception {
		ColorMgr mgr = new ColorMgr();
		ColorScheme day = new ColorScheme("Day");
		day.setColor(BACKGROUND, Color.WHITE);
		ColorScheme night = (ColorScheme) day.clone("Night");
		mgr.addScheme(day);
		mgr.setCurrentColorScheme(night);
		mgr.setColor(BACKGROUND, new Color(0x102030));
		Properties props = new Properties();
		mgr.store(props);

		ColorMgr restored = new ColorMgr();
		List<ColorChangedEvent> events = new ArrayList<ColorChangedEvent>();
		restored.addColorChangedListener(events::add);
		restored.load(props);
		assertEquals(1, events.size());
		assertEquals("Night", restored.getCurrentColorScheme().getName());
		assertEquals(new Color(0x102030), restored.getColor(BACKGROUND));

		SwingUtilities.invokeAndWait(() -> {
			ColorMgrMenu menu = new ColorMgrMenu("Colors", restored);
			assertEquals(2, menu.getItemCount());
			JRadioButtonMenuItem dayItem = (JRadioButtonMenuItem) menu.getItem(0);
			assertEquals("Day", dayItem.getText());
			assertTrue(((JRadioButtonMenuItem) menu.getItem(1)).isSelected());
			dayItem.doClick();
		});
		assertEquals(Color.WHITE, restored.getColor(BACKGROUND));
		assertEquals(2, events.size());
	}

	@Test
	public void menuOfNewManagerSelectsNoSchemeUntilOneIsPicked() throws Exception {
		ColorMgr mgr = new ColorMgr();
		mgr.addScheme(new ColorScheme("Day"));
		SwingUtilities.invokeAndWait(() -> {
			ColorMgrMenu menu = new ColorMgrMenu("Colors", mgr);
			JRadioButtonMenuItem dayItem = (JRadioButtonMenuItem) menu.getItem(0);
			assertFalse(dayItem.isSelected());
			dayItem.doClick();
		});
		assertEquals("Day", mgr.getCurrentColorScheme().getName());
	}
}

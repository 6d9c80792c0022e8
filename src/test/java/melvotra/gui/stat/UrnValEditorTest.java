package melvotra.gui.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import melvotra.gui.table.guiTable;
import melvotra.gui.value.AValEditor;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;

public class UrnValEditorTest {

	private static guiTable findTable(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof guiTable)
				return (guiTable) child;
			if (child instanceof java.awt.Container && findTable((java.awt.Container) child) != null)
				return findTable((java.awt.Container) child);
		}
		return null;
	}

	@Test
	public void editsTheUrnsPercentages() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			UrnValEditor<String> ed = new UrnValEditor<String>(String.class, "Value", "note", 100, null, null);
			Map<String, Double> weights = new LinkedHashMap<String, Double>();
			weights.put("a", 0.25);
			weights.put("b", 0.75);
			ed.setValue(UrnUtil.newUrn(weights));
			assertFalse(ed.isModified());
			guiTable t = findTable(ed);
			TableModel model = t.getModel();
			assertEquals(25.0, model.getValueAt(0, 0));
			assertEquals("b", model.getValueAt(1, 1));
			assertEquals("Total Distribution: 100%", ed.getSumDistriPercent().getText());

			List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
			ed.addPropertyChangeListener(AValEditor.VALUE_PROPERTY, events::add);
			model.setValueAt(50.0, 0, 0);
			assertTrue(ed.isModified());
			assertEquals("Total Distribution: 125%", ed.getSumDistriPercent().getText());
			assertFalse(ed.validateData(false, false));
			model.setValueAt(50.0, 1, 0);
			assertTrue(ed.validateData(false, false));
			IUrn<String> urn = ed.getValue();
			assertEquals(0.5, urn.getWeights().get("a"), 1e-9);
			assertEquals(0.5, urn.getWeights().get("b"), 1e-9);
			assertEquals(1, events.size());

			model.setValueAt(150.0, 0, 0);
			model.setValueAt(-50.0, 1, 0);
			assertFalse(ed.validateData(false, false));
		});
	}
}

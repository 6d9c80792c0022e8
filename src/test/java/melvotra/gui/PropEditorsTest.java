package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class PropEditorsTest {

   private static void type(JTextComponent fld, String text) throws Exception {
      fld.getDocument().remove(0, fld.getDocument().getLength());
      fld.getDocument().insertString(0, text, null);
   }

   @Test
   public void editorsLaidOutInRowsTakeTypedValues() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         try {
            PropEditors.Point3dPropEditor pt = new PropEditors.Point3dPropEditor("Origin:", SI.METER);
            PropEditors.UnitDoublePropEditor len = new PropEditors.UnitDoublePropEditor("Length:", SI.METER,
                  UnitDoubleVR.between(new UnitDouble(0, SI.METER), new UnitDouble(10, SI.METER), true, true));
            PropEditors.StringPropEditor name = new PropEditors.StringPropEditor("Name:");
            PropEditors.BoolPropEditor flag = new PropEditors.BoolPropEditor("Visible");
            guiPanel pnl = new guiPanel(new java.awt.GridBagLayout());
            int row = 0;
            for (IPropEditor<?> ed : List.of(pt, len, name, flag)) {
               for (int i = 0, x = 0; i < ed.getNumComponents(); x += ed.getComponentWidth(i++)) {
                  GridBagUtil.add(pnl, ed.getEditorComponent(i), x, row, ed.getComponentWidth(i), 1, 2, 2, 2, 2);
               }
               row++;
            }
            assertEquals(4 + 2 + 2 + 1, pnl.getComponentCount());

            pt.setValue(new Point3d(1, 2, 3));
            len.setValue(new UnitDouble(250, SI.MILLI(SI.METER)));
            name.setValue("wall");
            flag.setValue(true);
            assertEquals("0.25", ((JTextComponent) len.getEditorComponent(1)).getText());
            assertEquals(new Point3d(1, 2, 3), pt.getValue());

            type((JTextComponent) pt.getEditorComponent(1), "4.5");
            type((JTextComponent) name.getEditorComponent(1), "roof");
            ((guiCheckBox) flag.getEditorComponent(0)).doClick();
            type((JTextComponent) len.getEditorComponent(1), "12");
            assertFalse(pnl.validateData(false, true));
            assertEquals(0.25, len.getValue().getValue(SI.METER), 1e-12);

            type((JTextComponent) len.getEditorComponent(1), "7");
            assertTrue(pnl.validateData(false, true));
            assertEquals(new Point3d(4.5, 2, 3), pt.getValue());
            assertEquals(7, len.getValue().getValue(SI.METER), 1e-12);
            assertEquals("roof", name.getValue());
            assertFalse(flag.getValue());
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }
}

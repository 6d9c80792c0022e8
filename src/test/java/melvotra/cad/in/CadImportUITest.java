package melvotra.cad.in;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.cad.bim.BIMType;
import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.wizard.WizardDlg;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

class CadImportUITest {
   static <T> T find(Container c, Class<T> type, Predicate<T> test) {
      for (Component child : c.getComponents()) {
         if (type.isInstance(child) && test.test(type.cast(child)))
            return type.cast(child);
         if (child instanceof Container) {
            T found = find((Container)child, type, test);
            if (found != null)
               return found;
         }
      }
      return null;
   }

   static <T> T onEdt(Callable<T> task) throws Exception {
      Object[] result = { null };
      SwingUtilities.invokeAndWait(() -> {
         try {
            result[0] = task.call();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      @SuppressWarnings("unchecked")
      T t = (T)result[0];
      return t;
   }

   static void waitFor(Callable<Boolean> test) throws Exception {
      for (long end = System.currentTimeMillis() + 20000; !onEdt(test);) {
         assertTrue(System.currentTimeMillis() < end, "timed out");
         Thread.sleep(20);
      }
   }

   static AbstractButton button(Container c, String text) {
      return find(c, AbstractButton.class, b -> b.getText().startsWith(text));
   }

   static IPropertySet options(File file) {
      PropertySet options = new PropertySet();
      options.set(CadImportUI.FILE, file);
      options.set(IGeomImportSession.DST_LENGTH_UNIT, SI.MILLI(SI.METER));
      options.set(CadImportUI.MAT_FACTORY, (name, attrs) -> () -> attrs);
      return options;
   }

   /** Runs the wizard on the file through its cards; at the units card picks the unit, at the options card runs set. */
   static Collection<Node> runWizard(IPropertySet options, String unit, Callable<Void> setOptions) throws Exception {
      WizardDlg<IPropertySet> wizard = onEdt(() -> CadImportUI.createWizard(null, options));
      try {
         waitFor(() -> find(wizard, ExporterPnl.class, p -> true) != null);
         onEdt(() -> {
            wizard.next();
            UnitsPnl units = find(wizard, UnitsPnl.class, p -> true);
            @SuppressWarnings("unchecked")
            guiComboBox<Object> combo = find(units, guiComboBox.class, c -> true);
            combo.setSelectedItem(combo.getAllItems().stream().filter(u -> u.toString().equals(unit)).findFirst().get());
            wizard.next();
            wizard.next();
            wizard.next();
            return null;
         });
         waitFor(() -> button(wizard, "Faces (") != null && button(wizard, "Finish").isEnabled());
         onEdt(() -> {
            setOptions.call();
            wizard.finish();
            return null;
         });
         return CadImportUI.finalizeResult(options);
      } finally {
         onEdt(() -> {
            CadImportUI.cleanup(options);
            wizard.dispose();
            return null;
         });
      }
   }

   /** Checks the wizard's check boxes whose texts start so. */
   static Callable<Void> check(String... texts) {
      return () -> {
         for (Window w : Window.getWindows())
            if (w instanceof WizardDlg && w.isDisplayable())
               for (String text : texts)
                  button(w, text).setSelected(true);
         return null;
      };
   }

   static AABox bounds(Collection<Node> nodes) {
      AABox result = new AABox();
      for (Node n : nodes)
         n.dg.node.getBoundingBox(GeomUtil.getBoundsTransformer(n.transform.getInfo(), result));
      return result;
   }

   @Test
   void modelPathImportsFacesMovedToOriginWithOffset(@TempDir Path dir) throws Exception {
      // a 1-unit box at (5, 5, 0) with a stray line in the same group
      File obj = CadImporterTest.write(dir, "box.obj", "v 5 5 0\nv 6 5 0\nv 6 6 0\nv 5 6 0\nv 5 5 1\nv 6 5 1\nv 6 6 1\nv 5 6 1\n"
            + "g box\nf 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\nl 1 7\n");
      IPropertySet options = options(obj);
      options.set(CadImportUI.DEF_OFFSET, new UnitDouble(1, SI.METER));
      Collection<Node> nodes = runWizard(options, "cm", check("Move geometry"));
      assertEquals(1, nodes.size());
      Node box = nodes.iterator().next();
      assertEquals("box [Faces]", box.name);
      assertEquals(6, box.dg.node.getNumPrims(1));
      assertEquals(0, box.dg.node.getNumPrims(6));
      assertEquals(new AABox(0, 0, 0, 10, 10, 10).toString(), bounds(nodes).toString());
   }

   @Test
   void floorPlanPathFlattensLinesAndAddsBackground(@TempDir Path dir) throws Exception {
      File obj = CadImporterTest.write(dir, "plan.obj", "v 0 0 2\nv 4 0 2\nv 4 3 2\nv 0 3 3\ng walls\nl 1 2 3 4 1\nl 1 3\n");
      IPropertySet options = options(obj);
      Collection<Node> nodes = runWizard(options, "m", check("Flatten", "Add a blank rectangle"));
      assertEquals(1, nodes.size());
      assertEquals(2, nodes.iterator().next().dg.node.getNumPrims(2));
      AABox b = bounds(nodes);
      assertEquals(4000, b.getMaxX(), 1e-6);
      assertEquals(2000, b.getMinZ(), 1e-3);
      assertEquals(2000, b.getMaxZ(), 1e-3);
      DisplayGeom bg = CadImportUI.createBackgroundQuad(options, () -> b);
      assertEquals(Color.BLACK, ((IPrimProps.AProps)bg.props.get(0)).color);
   }

   @Test
   void unreadableFileEndsInError(@TempDir Path dir) throws Exception {
      File obj = CadImporterTest.write(dir, "bad.obj", "not a model\n");
      IPropertySet options = options(obj);
      WizardDlg<IPropertySet> wizard = onEdt(() -> CadImportUI.createWizard(null, options));
      List<JDialog> errors = new ArrayList<>();
      waitFor(() -> {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && "File Error".equals(((JDialog)w).getTitle()))
               errors.add((JDialog)w);
         return !errors.isEmpty();
      });
      SwingUtilities.invokeLater(() -> errors.get(0).dispose());
      onEdt(() -> {
         assertNull(find(wizard, ExporterPnl.class, p -> true));
         CadImportUI.cleanup(options);
         wizard.dispose();
         return null;
      });
   }

   @Test
   void filterDropsSubtractionsWithTheirChildren() {
      IImportSession session = new GeomImportSession(CadImporterTest.callback(), new PropertySet());
      IImportSession.NodeProps opening = new IImportSession.NodeProps(), wall = new IImportSession.NodeProps();
      opening.bimType = session.findBIMType("IfcOpeningElement");
      wall.bimType = session.findBIMType("IfcWallStandardCase");
      Node hole = new Node(2, "hole", TransformUtil.IDENTITY, opening, DisplayGeom.EMPTY, List.of());
      Node w = new Node(1, "wall", TransformUtil.IDENTITY, wall, DisplayGeom.EMPTY, List.of(hole));
      Collection<Node> result = CadImportUI.filter(List.of(w, hole),
            n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
      assertEquals(1, result.size());
      assertTrue(result.iterator().next().children.isEmpty());
      assertTrue(wall.getBIMType().isDescendentOf(BIMType.BuildingElement));
      assertEquals(BIMType.UNKNOWN.ordinal(), session.findBIMType("Wall"));
   }
}

package melvotra.scene3d.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomPickerTest;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitPoint3D;

public class AdvancedToolTest
{
   /** A view from above, 100 pixels per unit, world (1,1) at screen (200,150). */
   public static class Host implements IToolController, AdvancedTool.IAppHook
   {
      final View view = new View(new OrthoCamera(new Point3d(1, 1, 10), new Point3d(1, 1, 0), new Vector3d(0, 1, 0),
         1, 100, 3), new Viewport(0, 0, 400, 300));
      final JPanel panel = new JPanel();
      final List<String> status = new ArrayList<>();
      GeomPicker picker;

      @Override public View getView() { return view; }
      @Override public Component getComponent() { return panel; }
      @Override public GeomPicker getPicker() { return picker; }
      @Override public void repaint() { }
      @Override public void setStatusMessage(String msg) { status.add(msg); }
      @Override public void init(AdvancedTool tool) { }
      @Override public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history)
      { return e.getKeyCode() == KeyEvent.VK_Z && e.isControlDown(); }
      @Override public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history)
      { return e.getKeyCode() == KeyEvent.VK_Y && e.isControlDown(); }
      @Override public double getWorkingZLocation(AdvancedTool tool) { return 0; }
      @Override public Unit getNativeLengthUnit() { return SI.METER; }
      @Override public IUnitSrc getLengthUnitSrc() { return new ConstantUnitSrc(SI.METER); }
      @Override public Unit getNativeAngleUnit() { return SI.RADIAN; }

      public MouseEvent mouse(int id, int x, int y)
      {
         return new MouseEvent(panel, id, 0, id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
            x, y, 1, false, id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1);
      }

      public void click(AdvancedTool tool, int x, int y)
      {
         tool.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y));
         tool.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y));
      }

      public KeyEvent ctrl(int key)
      {
         return new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED);
      }
   }

   /** A line tool: its value editor takes a first location, then offsets. */
   static class LineTool extends AdvancedTool implements ValueEditor.IListener
   {
      LineTool(Host host) { super(host, host); }

      @Override protected void initValueEditor(ValueEditor editor)
      {
         ValueEditorUtil.configure(editor, getAppHook().getLengthUnitSrc(), ValueEditorUtil.LOCATION,
            ValueEditorUtil.OFFSET);
      }

      @Override public void valueEditorChanged(ValueEditor editor, boolean commit)
      {
         valueEditorChangedHelper(editor, commit);
      }
   }

   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   private static List<Point3d> committed(MouseHistory h)
   {
      return h.getCommittedHistory().stream().map(p -> p.p).toList();
   }

   @Test
   void takesTwoClicksAndATypedOffsetAndUndoesAPoint() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         Host host = new Host();
         LineTool tool = new LineTool(host);
         tool.activate();
         host.click(tool, 200, 150);
         tool.mouseMoved(host.mouse(MouseEvent.MOUSE_MOVED, 250, 150));
         host.click(tool, 300, 150);
         MouseHistory h = tool.getMouseHistory();
         assertEquals(List.of(new Point3d(1, 1, 0), new Point3d(2, 1, 0)), committed(h));

         ValueEditor editor = tool.getValueEditor();
         assertEquals(ValueEditorUtil.OFFSET, editor.getCurrentValueType());
         ValueEditorUtil.setOffset(editor, new IOffset.DirOffset(new UnitPoint3D(new Point3d(0, 3, 0), SI.METER),
            true), true);
         tool.valueEditorChanged(editor, true);
         assertEquals(new Point3d(2, 4, 0), committed(h).get(2));

         tool.keyPressed(host.ctrl(KeyEvent.VK_Z));
         assertEquals(2, h.committedSize());
         tool.keyPressed(host.ctrl(KeyEvent.VK_Y));
         assertEquals(new Point3d(2, 4, 0), committed(h).get(2));

         assertTrue(tool.getSnapConstraint() != null);
         tool.cancel();
         tool.reset();
         assertEquals(0, h.size());
         assertEquals(1, tool.buildFullMenu().getComponentCount());
         tool.deactivate();
      });
   }

   @Test
   void clickNearABoxCornerSnapsToTheCorner() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         Host host = new Host();
         GeomPickerTest.Scene scene = new GeomPickerTest.Scene();
         scene.addBox(new AABox(0, 0, -1, 2, 2, 0));
         host.picker = new GeomPicker(scene, host.view);
         LineTool tool = new LineTool(host);
         tool.activate();
         host.click(tool, 303, 52);
         assertTrue(new Point3d(2, 2, 0).epsilonEquals(committed(tool.getMouseHistory()).get(0), 1e-9),
            committed(tool.getMouseHistory()).toString());
         tool.deactivate();
      });
   }

   @Test
   void undoWithDuplicatesRemovesTheCommittedPointNotThePreviewOnIt() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         Host host = new Host();
         LineTool tool = new LineTool(host);
         tool.activate();
         MouseHistory h = tool.getMouseHistory();
         h.setDuplicatesAllowed(true);
         host.click(tool, 200, 150);
         tool.mouseMoved(host.mouse(MouseEvent.MOUSE_MOVED, 200, 150));
         tool.keyPressed(host.ctrl(KeyEvent.VK_Z));
         assertEquals(0, h.committedSize());
         assertEquals(new Point3d(1, 1, 0), h.getTemporaryPoint());
         tool.deactivate();
      });
   }
}

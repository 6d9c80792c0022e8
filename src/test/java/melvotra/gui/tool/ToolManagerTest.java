package melvotra.gui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ToolManagerTest
{
   static class Recorder extends Tool
   {
      final List<String> log = new ArrayList<>();
      @Override public void activate() { super.activate(); log.add("activate"); }
      @Override public void deactivate() { super.deactivate(); log.add("deactivate"); }
      @Override public boolean cancel() { log.add("cancel"); return true; }
      @Override public void mousePressed(MouseEvent e) { log.add("press " + e.getX()); }
      @Override public void mouseDragged(MouseEvent e) { log.add("drag " + e.getX()); }
      @Override public void keyPressed(KeyEvent e) { log.add("key " + e.getKeyCode()); }
   }

   @Test
   void switchesToolsAndRoutesInputToTheCurrentOne() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         JPanel target = new JPanel();
         ToolManager mgr = new ToolManager(target);
         Recorder select = new Recorder(), draw = new Recorder();
         mgr.addTool(select, "Select", "Select objects", null);
         mgr.addTool(draw, "Draw", "Draw lines", null);

         mgr.setCurrentTool(select);
         assertSame(select, mgr.getCurrentTool());
         assertTrue(select.isActive());
         target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
            5, 6, 1, false, MouseEvent.BUTTON1));
         target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
            7, 6, 1, false, MouseEvent.BUTTON1));
         target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
            9, 6, 1, false, 0));
         assertEquals(List.of("activate", "press 5", "drag 9"), select.log);
         assertTrue(mgr.getDevices().getMouse().isButtonDown(MouseEvent.BUTTON1));

         mgr.setCurrentTool(draw, true);
         assertFalse(select.isActive());
         assertEquals("deactivate", select.log.get(select.log.size() - 1));
         assertFalse(mgr.getDevices().getMouse().isButtonDown(MouseEvent.BUTTON1));
         KeyEvent a = new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a');
         for (KeyListener l : target.getKeyListeners()) l.keyPressed(a); // as the focused component gets it
         assertEquals(List.of("activate", "key " + KeyEvent.VK_A), draw.log);
         assertTrue(mgr.getDevices().getKeyboard().isKeyDown(KeyEvent.VK_A));
         assertSame(select, mgr.getRootTool());

         assertTrue(mgr.cancelCurrentTool());
         assertTrue(mgr.endTool(draw, true));
         assertSame(select, mgr.getCurrentTool());
         assertTrue(select.isActive());
         assertFalse(draw.isActive());
         assertFalse(mgr.endTool(select, true));
      });
   }

   @Test
   void removingAToolBelowTheChildToolTakesItOffTheStack() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         ToolManager mgr = new ToolManager(new JPanel());
         Recorder select = new Recorder(), draw = new Recorder(), pan = new Recorder();
         mgr.addTool(select, "Select", "Select objects", null);
         mgr.addTool(draw, "Draw", "Draw lines", null);
         mgr.addTool(pan, "Pan", "Pan the view", null);
         mgr.setCurrentTool(select);
         mgr.setCurrentTool(draw, true);
         mgr.removeTool(select);
         assertFalse(mgr.endTool(draw, true));
         assertSame(draw, mgr.getRootTool());
         mgr.setCurrentTool(pan);
         assertSame(pan, mgr.getCurrentTool());
         assertEquals("cancel", draw.log.get(draw.log.size() - 2));
      });
   }
}

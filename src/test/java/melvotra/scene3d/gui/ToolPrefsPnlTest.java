package melvotra.scene3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.TeciProps;

class ToolPrefsPnlTest
{
   @Test
   void loadShowsPrefsAndSaveStoresEdits() throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         TeciProps prefs = new TeciProps();
         ToolPrefsPnl pnl = new ToolPrefsPnl();
         pnl.load(prefs);
         assertEquals(ManipMgr.PREF_MAX_HANDLES.defVal, pnl.maxHandles.getValue());
         assertFalse(pnl.asyncSnap.isSelected());

         prefs.set(ManipMgr.PREF_MAX_HANDLES, 123);
         prefs.set(CursorTool.PREF_ENABLE_ASYNC_SNAP, true);
         pnl.load(prefs);
         assertEquals(123, pnl.maxHandles.getValue());
         assertTrue(pnl.asyncSnap.isSelected());

         pnl.maxHandles.setValue(7);
         pnl.asyncSnap.setSelected(false);
         pnl.save(prefs);
         assertEquals(7, prefs.get(ManipMgr.PREF_MAX_HANDLES));
         assertFalse(prefs.get(CursorTool.PREF_ENABLE_ASYNC_SNAP));
      });
   }
}

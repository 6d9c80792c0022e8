package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import melvotra.util.TaskProgress;

@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class WidgetsTest {

   @Test
   public void statusBarShowsStatusMessage() {
      guiStatusBar bar = new guiStatusBar(new String[] {"Ready to work", "x"});
      guiStatusMessage msg = new guiStatusMessage();
      bar.setStatusMessage(msg);
      msg.setMessage("Saving...");
      assertEquals("Saving...", ((JLabel) bar.getPane(0)).getText());
      bar.setStatusMessage(null);
      msg.setMessage("Done");
      assertEquals("Saving...", ((JLabel) bar.getPane(0)).getText());
   }

   @Test
   public void urlLabelShowsHandCursorWhileHovered() throws Exception {
      JFrame frame = new JFrame();
      guiURLLabel lbl = new guiURLLabel("https://docs.example/help");
      SwingUtilities.invokeAndWait(() -> {
         frame.add(lbl);
         lbl.dispatchEvent(new MouseEvent(lbl, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
         assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());
         lbl.dispatchEvent(new MouseEvent(lbl, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
         assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
      });
      frame.dispose();
   }

   @Test
   public void panPaneScrollsWideContent() throws Exception {
      JLabel wide = new JLabel("wide");
      wide.setPreferredSize(new Dimension(2000, 20));
      PanPane pane = new PanPane(wide);
      JFrame frame = new JFrame();
      SwingUtilities.invokeAndWait(() -> {
         frame.add(pane);
         frame.setSize(300, 80);
         frame.setVisible(true);
      });
      JScrollBar bar = pane.getScrollPane().getHorizontalScrollBar();
      SwingUtilities.invokeAndWait(() -> pane.scroll(PanPane.ScrollDir.RIGHT));
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(bar.getMaximum() - bar.getVisibleAmount(), bar.getValue());
      assertTrue(bar.getValue() > 0);
      SwingUtilities.invokeAndWait(frame::dispose);
   }

   @Test
   public void progressMonitorExecReturnsResultOrCause() throws Exception {
      TaskProgress progress = new TaskProgress();
      guiProgressMonitor pm = new guiProgressMonitor(null, "Work", true, progress, 0);
      AtomicReference<Object> result = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
         try {
            result.set(pm.exec(() -> {
               progress.setMax(10);
               progress.setProgress(10);
               return 6 * 7;
            }));
         } catch (ExecutionException e) {
            result.set(e);
         }
      });
      assertEquals(42, result.get());
      SwingUtilities.invokeAndWait(() -> {
         ExecutionException e = assertThrows(ExecutionException.class, () -> pm.exec(() -> {
            throw new IllegalStateException("no");
         }));
         assertEquals("no", e.getCause().getMessage());
      });
   }

   @Test
   public void themeMenuKeepsOneThemeSelected() throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         ThemeChooserMenu menu = new ThemeChooserMenu("Theme");
         assertEquals(2, menu.getItemCount());
         JRadioButtonMenuItem classic = (JRadioButtonMenuItem) menu.getItem(0);
         JRadioButtonMenuItem light = (JRadioButtonMenuItem) menu.getItem(1);
         assertEquals(UIManager.getLookAndFeel().getClass().getName().equals("com.formdev.flatlaf.FlatLightLaf"),
               light.isSelected());
         light.doClick();
         classic.doClick();
         assertTrue(classic.isSelected());
         assertFalse(light.isSelected());
      });
   }

   @Test
   public void gridBagHelperLaysOutRowsOfCells() {
      guiPanel pnl = new guiPanel();
      GridBagHelper gb = new GridBagHelper(pnl);
      JButton field = new JButton();
      JButton wide = new JButton();
      gb.addRow("Name:", field, 1.0);
      gb.indent();
      gb.addRow(wide, 0, GridBagHelper.Anchor.RIGHT);
      gb.unindent();
      gb.finalizeRows();
      GridBagLayout layout = (GridBagLayout) pnl.getLayout();
      GridBagConstraints f = layout.getConstraints(field);
      assertEquals(1, f.gridx);
      assertEquals(GridBagConstraints.HORIZONTAL, f.fill);
      assertEquals(6, f.insets.left);
      GridBagConstraints w = layout.getConstraints(wide);
      assertEquals(GridBagConstraints.REMAINDER, w.gridwidth);
      assertEquals(GridBagConstraints.EAST, w.anchor);
      assertEquals(18, w.insets.left);
      assertEquals(4, pnl.getComponentCount());
      assertThrows(IllegalArgumentException.class, () -> gb.addRow(1.0, field));
   }
}

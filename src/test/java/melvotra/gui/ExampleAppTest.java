package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.security.Permission;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ExampleAppTest {
   @SuppressWarnings("removal")
   @Test
   void startsQuitsAndRemembersItsWindow() throws Exception {
      File prefs = new File(Application.getPrefsFilename("ExampleApp"));
      prefs.delete();
      JFrame[] frame = new JFrame[1];
      SwingUtilities.invokeAndWait(() -> frame[0] = new ExampleApp(new String[0]).getMainFrame());
      assertEquals("ExampleApp", frame[0].getTitle());
      assertTrue(frame[0].getJMenuBar().getComponent(0) instanceof CmdMenuItem);
      assertTrue(frame[0].getJMenuBar().getComponent(1) instanceof ThemeChooserMenu);

      SwingUtilities.invokeAndWait(() -> frame[0].setVisible(true));
      Thread.sleep(500);
      SwingUtilities.invokeAndWait(() -> frame[0].setBounds(40, 30, 500, 400));
      Thread.sleep(500);
      int[] exitStatus = { -1 };
      SecurityManager old = System.getSecurityManager();
      System.setSecurityManager(new SecurityManager() {
         @Override
         public void checkPermission(Permission perm) {
         }

         @Override
         public void checkExit(int status) {
            exitStatus[0] = status;
            throw new SecurityException("exit");
         }
      });
      try {
         SwingUtilities.invokeAndWait(() -> {
            try {
               Application.APP_QUIT_CMD.execute();
            } catch (SecurityException e) {
            }
         });
      } finally {
         System.setSecurityManager(old);
      }
      assertEquals(0, exitStatus[0]);
      Properties saved = new Properties();
      try (FileInputStream in = new FileInputStream(prefs)) {
         saved.load(in);
      }
      assertEquals("500", saved.getProperty("Application.size.width"));
      assertEquals("30", saved.getProperty("Application.offset.y"));

      SwingUtilities.invokeAndWait(() -> frame[0] = new ExampleApp(new String[0]).getMainFrame());
      assertEquals(new Dimension(500, 400), frame[0].getSize());
      assertEquals(40, frame[0].getX());
   }
}

package melvotra.gui;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import javafx.stage.DirectoryChooser;

import melvotra.Intl;

/**
 * JavaFX folder chooser used from Swing.
 */
public class guiJFXDirectoryChooser {
   private final String d_dir;
   private final String d_title;

   /**
    * @param dir folder to start in, or null
    * @param title dialog title, or null for the default
    */
   public guiJFXDirectoryChooser(String dir, String title) {
      d_dir = dir;
      d_title = title;
   }

   /** The chosen folder, or null if cancelled. */
   public File showDirDialog() {
      SynchronousJFXCaller<File> caller = new SynchronousJFXCaller<>(() -> {
         DirectoryChooser dc = new DirectoryChooser();
         if (d_dir != null && new File(d_dir).isDirectory()) {
            dc.setInitialDirectory(new File(d_dir));
         }
         if (d_title != null) {
            dc.setTitle(d_title);
         }
         return dc.showDialog(null);
      });
      try {
         return caller.call(1L, TimeUnit.SECONDS);
      } catch (Exception ex) {
         ex.printStackTrace();
         JOptionPane.showMessageDialog(guiUtil.getActiveWindow(), ex.getLocalizedMessage(),
               Intl.intl("File Chooser Error"), JOptionPane.ERROR_MESSAGE);
         return null;
      }
   }
}

package melvotra.gui;

import java.io.File;

import javafx.stage.DirectoryChooser;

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
      return new SynchronousJFXFileChooser(() -> null).showDialog(fc -> {
         DirectoryChooser dc = new DirectoryChooser();
         if (d_dir != null && new File(d_dir).isDirectory()) {
            dc.setInitialDirectory(new File(d_dir));
         }
         if (d_title != null) {
            dc.setTitle(d_title);
         }
         return dc.showDialog(null);
      });
   }
}

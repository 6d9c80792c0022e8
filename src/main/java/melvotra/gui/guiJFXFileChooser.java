package melvotra.gui;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import melvotra.Intl;

/**
 * JavaFX file chooser set up with a suggested file, folder, title and filters.
 */
public class guiJFXFileChooser extends SynchronousJFXFileChooser {
   private final boolean d_addExtension;

   /**
    * @param fileName suggested file name, or null
    * @param dir folder to start in, or null
    * @param title dialog title, or null for the default
    * @param allFilesFilter also offer an "All Files" filter
    * @param multiSelect several files may be chosen; applies to open dialogs only
    * @param addExtension a saved name without extension gets the one of the chosen filter
    */
   public guiJFXFileChooser(String fileName, String dir, String title, boolean allFilesFilter,
         boolean multiSelect, boolean addExtension, ExtensionFilter... filters) {
      super(() -> {
         FileChooser fc = new FileChooser();
         if (fileName != null) {
            fc.setInitialFileName(fileName);
         }
         if (dir != null && new File(dir).isDirectory()) {
            fc.setInitialDirectory(new File(dir));
         }
         if (title != null) {
            fc.setTitle(title);
         }
         fc.getExtensionFilters().addAll(filters);
         if (allFilesFilter || filters.length == 0) {
            fc.getExtensionFilters().add(new ExtensionFilter(Intl.intl("All Files"), "*.*"));
         }
         return fc;
      });
      d_addExtension = addExtension;
   }

   @Override
   public File showSaveDialog() {
      return showDialog(fc -> {
         File f = fc.showSaveDialog(null);
         ExtensionFilter filter = fc.getSelectedExtensionFilter();
         if (f != null && d_addExtension && filter != null && !f.getName().contains(".")) {
            String ext = filter.getExtensions().get(0);
            if (ext.startsWith("*.") && !ext.equals("*.*")) {
               f = new File(f.getPath() + ext.substring(1));
            }
         }
         return f;
      });
   }
}

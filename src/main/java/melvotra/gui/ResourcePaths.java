package melvotra.gui;

import java.io.File;

/**
 * Locates the application's resource files in a folder of its install folder.
 */
public class ResourcePaths {
   private final Application d_app;
   private final String d_folder;

   public ResourcePaths(Application app, String folder) {
      d_app = app;
      d_folder = folder;
   }

   /** Path of a file in the resource folder (relative to the working folder if there is no install folder). */
   public String get(String relativeFile) {
      String installDir = d_app.getInstallDir();
      File dir = installDir == null ? new File(d_folder) : new File(installDir, d_folder);
      return new File(dir, relativeFile).getPath();
   }
}

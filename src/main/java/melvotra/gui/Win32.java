package melvotra.gui;

import java.io.File;
import java.io.IOException;

public class Win32 {
    /**
     * Opens a File using the Windows Explorer window (explorer.exe), and will
     * cause there to be a folder window opened, and the cursor to be positioned
     * on the filename.
     *
     * @param f The file to display (must exist!).
     */
    public static void openExplorerToItem(File f) throws IOException {
        String arg = f.getAbsolutePath();
        // The array form passes the path as one argument. The quotes keep a path with spaces
        // intact after "/select,".
        Runtime.getRuntime().exec(
                new String[] { "explorer.exe", "/select,\"" + arg + "\"" });
    }

}

package melvotra.gui;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JMenuBar;

import melvotra.Intl;

/** The shortest application on the framework: a main window with Quit and the theme chooser. */
public class ExampleApp extends Application {
   public ExampleApp(String[] args) {
      super("ExampleApp", args, 0);
   }

   @Override
   protected void loadLibraries() {
      loadLib("melvotrastub");
   }

   @Override
   public boolean isInstallFolder(File f) {
      return isInstallFolderDefault(f);
   }

   @Override
   public JMenuBar createMenuBar() {
      JMenuBar bar = new JMenuBar();
      bar.add(new CmdMenuItem(APP_QUIT_CMD));
      bar.add(new ThemeChooserMenu(Intl.intl("Theme")));
      return bar;
   }

   public static void main(String[] args) {
      EventQueue.invokeLater(() -> new ExampleApp(args).getMainFrame().setVisible(true));
   }
}

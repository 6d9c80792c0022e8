package melvotra.gui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Window showing an image in the middle of the screen while the application starts.
 */
public class SplashScreen {
   private JWindow d_window;

   public SplashScreen(URL image) {
      d_window = new JWindow();
      d_window.getContentPane().add(new JLabel(new ImageIcon(image)));
      d_window.pack();
      d_window.setLocationRelativeTo(null);
      d_window.setVisible(true);
   }

   public void hideSplash() {
      if (d_window != null) {
         d_window.dispose();
         d_window = null;
      }
   }
}

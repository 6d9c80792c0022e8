package melvotra.gui;

import java.awt.Cursor;

import javax.swing.JButton;

/**
 * Button shown as a hyperlink.
 */
public class HTMLBtn extends JButton {
   private static final long serialVersionUID = 1L;

   public HTMLBtn(String text) {
      super("<html><a href=\"\">" + text + "</a></html>");
      setBorderPainted(false);
      setContentAreaFilled(false);
      setFocusPainted(false);
      setOpaque(false);
      setMargin(new java.awt.Insets(0, 0, 0, 0));
      setBorder(null);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
   }
}

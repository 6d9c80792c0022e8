package melvotra.gui;

import java.awt.Desktop;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * Read-only HTML text that looks like a label and can hold links. By default a
 * clicked link opens in the web browser.
 */
public class HTMLLabel extends JEditorPane {
   private static final long serialVersionUID = 1L;
   private boolean d_openLinks = true;
   private boolean d_wrap = false;

   public HTMLLabel(String html) {
      super("text/html", html);
      setEditable(false);
      setOpaque(false);
      setBorder(null);
      putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      setFont(UIManager.getFont("Label.font"));
      addHyperlinkListener(e -> {
         if (d_openLinks && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null
               && Desktop.isDesktopSupported()) {
            try {
               Desktop.getDesktop().browse(e.getURL().toURI());
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      });
   }

   public void setOpenLinksAsWebpages(boolean open) {
      d_openLinks = open;
   }

   /** When wrapping is off, the label is never made narrower than its text. */
   public void setWrapEnabled(boolean wrap) {
      d_wrap = wrap;
      revalidate();
   }

   @Override
   public Dimension getMinimumSize() {
      return d_wrap || isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
   }
}

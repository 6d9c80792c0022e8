/*
 * A label that draws its text in blue and, when clicked, opens that same text as a URI in the
 * desktop's default browser. A mouse listener switches the whole window's cursor to a hand while
 * the pointer is over the label and back to the default on exit. All three colour constants are
 * blue, so hovering and clicking never change the text colour. Browse failures, including text
 * that is not a valid URI, are printed as stack traces and otherwise ignored.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.SwingUtilities;

/**
 * A "web link" style label.
 */
public class guiURLLabel extends guiLabel {
    private static final long serialVersionUID = 5592113064062592626L;
    private final String d_url; 
    private final Color COLOR_NORMAL = Color.BLUE;
    private final Color COLOR_HOVER = Color.BLUE;
    private final Color COLOR_ACTIVE = COLOR_NORMAL;
    /**
     * Colour restored when the pointer leaves; it becomes the active colour after a press or
     * click.
     */
    private Color mouseOutDefault;
    
    public guiURLLabel(String text) {
        super(text);
        addMouseListener(new MyMouseListener());
        setForeground(COLOR_NORMAL);
        mouseOutDefault = COLOR_NORMAL;
        setOpaque(true);
        // The URI is fixed to the constructor's text, so later text changes do not change where a
        // click goes.
        d_url = text;
    }

    private class MyMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent me) {
            setForeground(COLOR_ACTIVE);
            mouseOutDefault = COLOR_ACTIVE;
            try {
                // Catching Throwable also covers URI.create rejecting bad syntax and getDesktop
                // failing where the desktop is unsupported.
                Desktop.getDesktop().browse(URI.create(d_url));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void mouseReleased(MouseEvent me) { /* NOP */ }
        
        @Override
        public void mousePressed(MouseEvent me) {
            mouseOutDefault = COLOR_ACTIVE;
        }
        
        @Override
        public void mouseEntered(MouseEvent me) {
            setForeground(COLOR_HOVER);
            // The cursor is set on the root window, not just the label, and mouseExited resets it
            // there.
            getOwner().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        private Component getOwner() {
            return SwingUtilities.getRoot(guiURLLabel.this);
        }
        
        @Override
        public void mouseExited(MouseEvent me) {
            setForeground(mouseOutDefault);
            getOwner().setCursor(Cursor.getDefaultCursor());
        }
    }
}

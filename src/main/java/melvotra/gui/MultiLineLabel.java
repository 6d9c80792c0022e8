package melvotra.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Read-only text of several lines ('\n' separated) that looks like a label.
 */
public class MultiLineLabel extends JTextArea {
   private static final long serialVersionUID = 1L;

   public enum Type {
      /** Plain label text. */
      PLAIN,
      /** Text the user can select and copy. */
      SELECTABLE
   }

   public MultiLineLabel(String text) {
      this(text, Type.PLAIN);
   }

   public MultiLineLabel(String text, Type type) {
      super(text);
      setEditable(false);
      setOpaque(false);
      setFont(UIManager.getFont("Label.font"));
      setForeground(UIManager.getColor("Label.foreground"));
      setBorder(null);
      setSize(Math.min(getPreferredSize().width, 400), 1);
      setLineWrap(true);
      setWrapStyleWord(true);
      if (type != Type.SELECTABLE) {
         setFocusable(false);
         setHighlighter(null);
      }
   }
}

package melvotra.license2;

import melvotra.gui.guiTextField;

/** A text field whose copy and paste act on all of its text when nothing is selected. */
public class ClipboardTextArea extends guiTextField {
   private static final long serialVersionUID = 1L;

   public ClipboardTextArea() {
      super();
   }

   public ClipboardTextArea(String text) {
      super(text);
   }

   @Override
   public void copy() {
      if (getSelectedText() == null)
         selectAll();
      super.copy();
   }

   @Override
   public void paste() {
      selectAll();
      super.paste();
   }
}

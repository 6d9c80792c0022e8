package melvotra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MathMLWordToJavaTest {
   @Test
   void mainTurnsTheMathMLCopiedFromWordIntoAJavaString() throws Exception {
      String word = "<mml:math xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"><mml:mi>\u03b1</mml:mi>"
            + "<mml:mo>\u2264</mml:mo><mml:mn>2</mml:mn></mml:math>";
      DataFlavor plain = DataFlavor.getTextPlainUnicodeFlavor();
      Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
      cb.setContents(new Transferable() {
         @Override
         public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { plain };
         }

         @Override
         public boolean isDataFlavorSupported(DataFlavor f) {
            return plain.equals(f);
         }

         @Override
         public Object getTransferData(DataFlavor f) throws java.io.IOException {
            return new ByteArrayInputStream(word.getBytes(plain.getParameter("charset")));
         }
      }, null);
      MathML_WordToJava.main(new String[0]);
      assertEquals("<math xmlns=\\\"http://www.w3.org/1998/Math/MathML\\\"><mi>\\u03B1</mi><mo>\\u2264</mo><mn>2</mn></math>",
            cb.getData(DataFlavor.stringFlavor));
   }
}

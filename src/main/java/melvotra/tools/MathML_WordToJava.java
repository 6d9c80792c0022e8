package melvotra.tools;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Reader;

/**
 * 1.  User copies from Word, as MathML.
 *     Must be in format "mml:..."
 * 2.  Run this code, and then
 * 3.  Paste as _r_a_w_ text, then add quotes, escape, do line breaks
 */
public class MathML_WordToJava {
    
    public static void main(String[] args) {
        String text = readClipboard();
        System.out.println(text);
        
        text = process(text);
        System.out.println(text);
        
        writeToClipboard(text);
    }
    
    
    /**
     * Reads the clipboard through the plain-text Unicode flavor, 1024 chars at a time. An empty
     * clipboard or any exception gives "", which main then processes and writes back as empty
     * text.
     */
    private static String readClipboard() {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        
        try {
            Transferable xfer = cb.getContents(null);

            if (xfer == null) {
                System.err.println("ERROR: No data on the clipboard.");
                return "";
            }


            Reader reader = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(xfer);
            StringBuilder sbuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int numRead = -1;
            while ((numRead = reader.read(buffer)) != -1)
                sbuilder.append(buffer, 0, numRead);

            return sbuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    private static void writeToClipboard(final String text) {
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

        DataFlavor.getTextPlainUnicodeFlavor();

        Transferable contents = new Transferable() {
            // Returns the same string whatever flavor is asked for; stringFlavor is the only
            // flavor advertised below.
            @Override
            public Object getTransferData(DataFlavor flavor) {
                return text;
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(DataFlavor.stringFlavor);
            }            
        };
        cb.setContents(contents, null);
    }

    
    
    private static String process(String str) {
        str = str.replaceAll("\\:mml", "");
        str = str.replaceAll("mml\\:", "");
        // This is a regex replacement string, so the four backslashes become one literal backslash
        // and each " turns into \".
        str = str.replaceAll("\"", "\\\\\"");
        
        StringBuilder builder = new StringBuilder(str.length());        
        for (int m = 0; m < str.length(); m++) {
            char c = str.charAt(m);
            if (c > 0xFF) {
                String newStr = String.format("\\u%04X", (int)c);
                builder.append(newStr);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
    
}

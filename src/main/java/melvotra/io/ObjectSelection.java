package melvotra.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/*
 * Transferable object that can be used for cut and paste or drag and
 * drop of an arbitrary, serializable object and/or a string.
 *
 * Your custom DataFlavor must be sent in. getTransferData returns the
 * string for the string flavor and the object itself for the custom flavor.
*/
public class ObjectSelection
        implements Transferable, ClipboardOwner {

    /*
     * The DataFlavor for a serialized object.
     */
    private final DataFlavor d_serializedFlavor;

    /*
     * The actual object to be transferred.
     */
    private final Serializable d_object;

    /*
     * The string to transfer. If set to null then no
     * string flavor will be available.
     */
    private final String d_string;

    /**
     * Either object or string may be null; the matching flavor is then not offered.
     */
    public ObjectSelection(Serializable object, String string, DataFlavor serializedFlavor) {
        d_object = object;
        d_string = string;
        d_serializedFlavor = serializedFlavor;
    }

    // Transferable interface
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The string flavor is listed first; both null gives an empty array.
        List<DataFlavor> flavors = new LinkedList<>();
        if (d_string != null)
            flavors.add(DataFlavor.stringFlavor);
        if (d_object != null)
            flavors.add(d_serializedFlavor);

        return flavors.toArray(new DataFlavor[flavors.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Must agree with getTransferDataFlavors and getTransferData on which flavors are
        // available.
        return (d_object != null && flavor.match(d_serializedFlavor)) ||
                (d_string != null && flavor.match(DataFlavor.stringFlavor));
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // The string is checked first, so if serializedFlavor also matches stringFlavor the string
        // is returned.
        if (flavor.match(DataFlavor.stringFlavor) && d_string != null)
            return d_string;
        if (flavor.match(d_serializedFlavor) && d_object != null)
            return d_object;
        throw new UnsupportedFlavorException(flavor);
    }

    // ClipboardOwner interface
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // We don't have to do anything if some other Transferable
        // is now stored in the clipboard.
    }
}

package melvotra.legacy.v9.image;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.io.streamsrc.ByteArrayStreamSrc;

/** The Image of files before version 10: the file name and the image file's bytes. */
public class Image implements Serializable {

    private static final long serialVersionUID = 1L; // Keep this version for serialization backward compatibilty

    private String d_filename;
    private byte[] d_data;

    // Read the old version class and just convert it to the current version
    private Object readResolve() throws ObjectStreamException {
        return melvotra.image.Image.loadUnchecked(d_filename, new ByteArrayStreamSrc(d_data));
    }
}

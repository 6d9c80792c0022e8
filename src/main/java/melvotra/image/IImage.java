/*
 * Defines an image by its size and pixel details plus a stream source, and builds shared behaviour
 * on that source: validity checks, in-memory caching, decoding through ImageIO, saving, and
 * wrapping for hashing. isValid, toBufferedImage and the stream save each open the source anew and
 * close the stream they opened. cacheImage reads the whole source into a buffer and reloads it as
 * an Image through Image.loadUnchecked.
 */
package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.Intl;
import melvotra.io.IOUtil;
import melvotra.io.TeciLogging;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;

/**
 * Provides a stream opener for an image.
 */
public interface IImage {

    String getFilename();

    int getHeight();
    int getWidth();
    boolean hasTransparency();
    int getBitsPerPixel();

    IStreamSrc getSource();

    /**
     * A local source counts as cached, and both isValid and cacheImage return early on it.
     */
    default boolean isCached() {
        return getSource().isLocal();
    }

    /** Whether the image is cached or its source can be opened. */
    default boolean isValid() {
        if (isCached()) {
            return true;
        }

        InputStream is = null;
        // The check only opens the stream and closes it again; no bytes are read.
        try {
            is = getSource().open(0);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    TeciLogging.logUnhandledException(e);
                }
            }
        }
    }

    default IImage cacheImage() {
        if (isCached()) {
            return this;
        }

        try {
            // The full source is loaded into a native-order buffer, and .v1 takes that buffer from
            // the returned pair. The new source comes from refilter applied over the buffer and is
            // then reloaded, so the size info is read again. Any IOException leaves this image
            // returned unchanged.
            ByteBuffer data = IOUtil.loadData(getSource(), 1,
                true, ByteOrder.nativeOrder()).v1;
            IStreamSrc newSrc = getSource().refilter(new ByteBufferStreamSrc(data));
            return Image.loadUnchecked(getFilename(), newSrc);
        } catch (IOException e) {
            return this;
        }
    }

    default BufferedImage toBufferedImage() throws Exception {
        try (InputStream is = getSource().open(0)) {
            BufferedImage result = ImageIO.read(is);
            // ImageIO.read returns null when no installed reader recognises the data. That case
            // becomes an IOException that names the file when a filename is known.
            if (result == null) {
                String fn = getFilename();
                String msg = (fn==null || fn.isEmpty())
                        ? Intl.intl("Image cannot be read.")
                        : String.format(Intl.intl("Image cannot be read: %s"), fn);
                throw new IOException(msg);
            }
            return result;
        }
    }

    /**
     * Creates or overwrites the named file and writes through the stream overload, reporting the
     * outcome as a boolean. IO errors are printed rather than thrown, and the file is closed
     * whenever it was opened.
     */
    default boolean save(String name, int streamOptions) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(name);
            save(os, streamOptions);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    TeciLogging.logUnhandledException(e);
                }
            }
        }
    }

    default void save(OutputStream os, int streamOptions) throws IOException {
        IStreamSrc source = getSource();
        byte[] tbuf = new byte[8192];
        int count;
        InputStream is = source.open(streamOptions);
        try {
            // Copying stops at the first read that returns 0 or -1.
            while ((count = is.read(tbuf)) > 0) {
                os.write(tbuf, 0, count);
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    default HashableImage makeHashable() {
        return new HashableImage(this);
    }
}

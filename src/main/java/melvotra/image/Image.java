/*
 * Holds an image as a key name, a stream source, and the width, height, bits per pixel and
 * transparency that ImageInfo reads once at load time. load propagates read failures, while
 * loadUnchecked falls back to zeroed info. Serialization writes a version int after the default
 * fields. Deserialization reloads the named file and registers this instance with ImageManager
 * when the reload matches it. Also provides helpers to PNG-encode a BufferedImage and to allocate
 * native-order direct buffers.
 */
package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.io.FileSystem;
import melvotra.io.TeciLogging;
import melvotra.io.streamsrc.IStreamSrc;

public class Image implements Serializable, IImage {

	static final long serialVersionUID = 1L;

	private final String d_filename;
	private final IInfo d_iinfo;
	private final IStreamSrc d_source;

	private static enum Version {
		VERSION_0000;

		/**
		 * Returns the last constant, so appending a constant raises the version that writeObject
		 * records.
		 */
		public static Version curr() {
			return values()[values().length - 1];
		}
	}

	protected Image(String filename, IStreamSrc source, IInfo info) {
		d_filename = filename;
		d_iinfo = info;
		d_source = source;
	}

	@Override
    public String getFilename() {
		return d_filename;
	}

	@Override
    public int getHeight() {
		return d_iinfo.height;
	}

	@Override
    public int getWidth() {
		return d_iinfo.width;
	}

	@Override
    public boolean hasTransparency() {
		return d_iinfo.hasTransparency;
	}

	@Override
    public int getBitsPerPixel() {
		return d_iinfo.bpp;
	}

	@Override
    public IStreamSrc getSource() {
        return d_source;
    }

	public static Image loadUnchecked(String key, IStreamSrc source) {
		IInfo info = null;
		try {
			info = retrieveImageInfo(source);
		} catch (IOException e) {
			// On an IOException the image still loads, with width, height and bpp of 0 and no
			// transparency.
			info = new IInfo();
		}
		return new Image(key, source, info);
	}

	public static Image load(String key, IStreamSrc source) throws IOException {
		IInfo info = retrieveImageInfo(source);
		return new Image(key, source, info);
	}

	private static IInfo retrieveImageInfo(IStreamSrc src) throws IOException {
	    InputStream is = null;
	    try {
	        is = src.open(0);
    		ImageInfo imageInfo = new ImageInfo();
    		imageInfo.setInput(is);
    		// Data that ImageInfo does not recognise yields zeroed info rather than an exception.
    		if (!imageInfo.check()) {
    		    return new IInfo();
    		} else {
    			return new IInfo(imageInfo.getWidth(), imageInfo.getHeight(),
    						imageInfo.getBitsPerPixel(), imageInfo.hasTransparency());
    		}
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

    public static byte[] compress(BufferedImage img) throws IOException {
        // Encodes as PNG in memory. toByteArray returns a copy trimmed to the written length, not
        // the internal buffer.
        CustomByteArrayOutputStream baos = new CustomByteArrayOutputStream();
        ImageIO.write(img, "PNG", baos);
        return baos.toByteArray();
    }

	/**
	 * Exposes the backing array and its fill count. Only the first getSize bytes of getBuffer hold
	 * written data.
	 */
	private static class CustomByteArrayOutputStream extends ByteArrayOutputStream {

		// Return the internal buffer directly.
		public byte[] getBuffer() {
			return super.buf;
		}

		public int getSize() {
			return super.count;
		}
	}

    /**
     * Holds things like image size.
     */
    protected static class IInfo implements Serializable {

        static final long serialVersionUID = 1L;

		public final int width;
		public final int height;
		public final int bpp;
		public final boolean hasTransparency;

		/**
		 * Zeroed info, used when the source cannot be read or recognised.
		 */
		public IInfo() {
            this(0, 0, 0, false);
        }

		public IInfo(int width, int height, int bitsPerPixel, boolean hasTransparency) {
			this.width = width;
			this.height = height;
			this.bpp = bitsPerPixel;
			this.hasTransparency = hasTransparency;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The version int follows the default fields, so readObject must read it at the same
		// point.
		out.writeInt(Version.curr().ordinal());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The version is read and discarded; it must still be consumed so the stream stays aligned
		// with writeObject.
		in.readInt();

		// If the filename is valid, go make sure it loads too
		if (d_filename != null) {
			File existing = new File(d_filename);
			if (existing.exists()) {
				IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(d_filename, 3);
				Image img = Image.loadUnchecked(d_filename, src);
				HashableImage himg = new HashableImage(this);
				// This instance is registered only when its width, height and source size match
				// the freshly loaded file. registerImage keeps any entry already stored under the
				// name.
				if (himg.equals(img)) {
					ImageManager.registerImage(d_filename, this);
				}
			}
		}
	}

    public static ByteBuffer allocate(long numBytes) {
        // Returns null for 0 or for counts beyond int range, because a ByteBuffer capacity is an
        // int; for example, 3000000000 gives null. A negative count reaches allocateDirect, which
        // throws IllegalArgumentException.
        if (numBytes == 0 || numBytes > Integer.MAX_VALUE) {
            return null;
        } else {
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) numBytes);
            buffer.order(ByteOrder.nativeOrder());
            return buffer;
        }
    }
}

/*
 * Wraps an IImage so it can act as a hash key, with equality and hash code built from width,
 * height and the byte size its source reports. The accessors forward to the wrapped image.
 */
package melvotra.image;

import java.io.IOException;

import melvotra.io.streamsrc.IStreamSrc;

public class HashableImage implements IImage {

	public final IImage image;

	public HashableImage(IImage image) {
		this.image = image;
	}

	@Override
	public boolean equals(Object obj) {
        return equalsImpl(this, obj);
    }

    /**
     * Accepts any IImage as the other side, not only a HashableImage, so a wrapper can equal a
     * plain image with the same width, height and source size. Two images whose sizes cannot be
     * read both count as size 0.
     */
    public static boolean equalsImpl(HashableImage img, Object obj) {
        if (img == obj) {
            return true;
        }

        if (!(obj instanceof IImage)) {
            return false;
        }

        IImage other = (IImage) obj;

        return img.getWidth() == other.getWidth() &&
               img.getHeight() == other.getHeight() &&
               getFileSize(img, 0) == getFileSize(other, 0);
    }

	@Override
	public int hashCode() {
		// The long size is truncated to int before the sum. Images that are equal under equalsImpl
		// share width, height and size, so they produce the same hash.
		return (int) getFileSize(this, 0) + getWidth() + getHeight();
	}

    /**
     * An IOException from the size lookup becomes 0, so equals and hashCode do not throw on it.
     */
    private static long getFileSize(IImage image, int streamOptions) {
    	try {
    		return image.getSource().getSize(streamOptions);
    	} catch (IOException e) {
    		return 0;
    	}
    }

	@Override
	public String getFilename() {
		return image.getFilename();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public boolean hasTransparency() {
		return image.hasTransparency();
	}

	@Override
	public int getBitsPerPixel() {
		return image.getBitsPerPixel();
	}

	@Override
	public IStreamSrc getSource() {
		return image.getSource();
	}

	@Override
    public HashableImage makeHashable() {
        return this;
    }
}

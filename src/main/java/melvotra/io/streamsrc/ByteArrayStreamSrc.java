/*
 * Exposes a slice of a byte array as a local stream source. Reads, buffer views and transfers all
 * cover data[offset, offset+length) and share the array instead of copying it. The size is the
 * slice length and the modification time is fixed at zero.
 */
package melvotra.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/** A byte[] */
public class ByteArrayStreamSrc implements ILocalStreamSrc, Serializable {

    private static final long serialVersionUID = 0L;

    public final byte[] data;
    public final int offset, length;

    /**
     * Covers the whole array with offset 0 and length data.length, so a null array throws
     * NullPointerException here.
     */
    public ByteArrayStreamSrc(byte[] data) { this(data, 0, data.length); }

    public ByteArrayStreamSrc(byte[] data, int offset, int length) {
        this.data = data; this.offset = offset; this.length = length;
    }

    @Override
    public ByteBuffer getLocalData() { return ByteBuffer.wrap(data, offset, length); }

    @Override
    public InputStream open(int options) {
        return new ByteArrayInputStream(data, offset, length);
    }

    @Override
    public long getSize(int options) { return length; }
    @Override
    public long getModTime() { return 0; }
    @Override
    public boolean isLocal() { return true; }

    public void transferData(OutputStream output) throws IOException { output.write(data, offset, length); }

    @Override
    public IStreamSrc refilter(IStreamSrc src) { return src; }

} // class ByteArrayStreamSrc

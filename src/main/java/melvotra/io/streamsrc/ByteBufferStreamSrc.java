/*
 * Wraps a ByteBuffer as a local stream source and gives it its own Java serialization. writeObject
 * writes a version ordinal, the direct flag, the byte order and the limit, and then the bytes
 * through IOUtil. readObject reads the same fields back in the same order and rebuilds a buffer
 * with those properties. Because the field is both transient and final, readObject stores the
 * rebuilt buffer reflectively.
 */
package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.io.ByteBufferInputStream;
import melvotra.io.IOUtil;
import melvotra.util.theUtil;

/** A ByteBuffer */
public class ByteBufferStreamSrc implements ILocalStreamSrc, Serializable {

    private static final long serialVersionUID = 0L;

    public final transient ByteBuffer buffer;

    /** Changes of Serialization Format.  These must remain in ordinal order so that we can correctly
     * detect an old version. */
    private enum Version {
        VERSION_0000;

        /**
         * Returns the last constant, so adding a version means appending it at the end; with only
         * VERSION_0000 present, ordinal 0 is written.
         */
        public static Version curr() { return values()[values().length-1]; }
    };

    public ByteBufferStreamSrc(ByteBuffer src) { buffer = src; }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(Version.curr().ordinal());
        out.writeBoolean(buffer.isDirect());
        out.writeBoolean(buffer.order() == ByteOrder.LITTLE_ENDIAN);
        // The limit is written ahead of the bytes so that readObject knows how many bytes to read
        // back.
        out.writeInt(buffer.limit());
        IOUtil.write(out, buffer);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt();  // version ordinal; don't care until we add more versions..

        boolean direct = in.readBoolean();
        boolean littleEndian = in.readBoolean();
        ByteOrder bo = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        int bufSize = in.readInt();
        ByteBuffer bbuf = IOUtil.readByteBuffer(in, bufSize, direct, bo);

        try {
            // A final field can't be set by ordinary assignment after construction, so reflection
            // is used here; any failure is rethrown as an IOException so that deserialization
            // fails.
            theUtil.assignFinalField(this, ByteBufferStreamSrc.class, "buffer", bbuf);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public ByteBuffer getLocalData() { return buffer.duplicate(); }

    @Override
    public InputStream open(int options) {
        return new ByteBufferInputStream(buffer);
    }

    @Override
    public long getSize(int options) { return buffer.limit(); }

    @Override
    public long getModTime() { return 0; }

    @Override
    public boolean isLocal() { return true; }

    public void transferData(OutputStream output) throws IOException { IOUtil.write(output, buffer); }

    @Override
    public IStreamSrc refilter(IStreamSrc src) { return src; }

} // class ByteBufferStreamSrc

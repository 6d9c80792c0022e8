package melvotra.legacy.v8.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.io.IFileSystem;
import melvotra.io.IOUtil;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.theUtil;

/** Legacy stream source classes, converted to the current ones when deserialized. */
public class StreamSources {

    public static class FileSrc implements Serializable {

        private static final long serialVersionUID = 0L; // Keep this version for serialization backward compatibilty

        private String filename;
        private IFileSystem fileSystem;

        /**
         * Resolves to whatever stream source the saved file system returns for the name, with the
         * options value passed as given.
         */
        public Object readResolve() {
            int fsOptions = 3;
            return fileSystem.getStreamSrc(filename, fsOptions);
        }
    } // FileSrc

    /** A byte[] */
    public static class ByteArraySrc implements Serializable {

        private static final long serialVersionUID = 0L; // Keep this version for serialization backward compatibilty

        private byte[] data;
        private int offset, length;

        public Object readResolve() throws ObjectStreamException {
            // Keeps the same array and range; the bytes are not copied.
            return new ByteArrayStreamSrc(data, offset, length);
        }
    } // class ByteArraySrc

    /** A ByteBuffer */
    public static class ByteBufferSrc implements Serializable {

        private static final long serialVersionUID = 0L; // Keep this version for serialization backward compatibilty

        private transient ByteBuffer buffer;

        /**
         * Reads the same layout ByteBufferStreamSrc writes: version, direct flag, little-endian
         * flag, size, then the bytes.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // The version int is read and dropped only to keep the stream aligned for the fields
            // that follow.
            in.readInt();
            // Version ordinal; don't care right now.

            boolean direct = in.readBoolean();
            boolean littleEndian = in.readBoolean();
            ByteOrder bo = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            int bufSize = in.readInt();
            ByteBuffer bbuf = IOUtil.readByteBuffer(in, bufSize, direct, bo);

            try {
                // A reflection failure is rethrown as IOException, so the whole read fails.
                theUtil.assignFinalField(this, ByteBufferSrc.class, "buffer", bbuf);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        public Object readResolve() throws ObjectStreamException {
            return new ByteBufferStreamSrc(buffer);
        }
    } // class ByteBufferSrc

    /** Handle encryption header so the reader doesn't have to. */
    public static class DecryptSrc implements Serializable {

        private static final long serialVersionUID = 0L; // Keep this version for serialization backward compatibilty

        private IStreamSrc baseSrc;

        public Object readResolve() throws ObjectStreamException {
            // A base that is already a DecryptSrc is returned as is, giving one decrypt layer
            // rather than two nested ones.
            if (baseSrc instanceof DecryptSrc)
                return baseSrc;
            return new DecryptStreamSrc(baseSrc);
        }

    } // class DecryptSrc

} // class StreamSources

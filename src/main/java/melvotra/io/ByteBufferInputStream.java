/*
 * Presents a ByteBuffer as an InputStream. It works on a duplicate, so its position, limit and
 * mark are separate from the caller's buffer while the content is shared. mark and reset map onto
 * the buffer's own mark, and the read limit is ignored.
 */
package melvotra.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer, allowing it to act more or less like an InputStream.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer d_buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        d_buffer = buffer.duplicate();
    }

    @Override
    public synchronized void mark(int readlimit) {
        d_buffer.mark();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void reset() {
        // Calling reset without a prior mark throws InvalidMarkException from the buffer.
        d_buffer.reset();
    }

    @Override
    public int available() {
        return d_buffer.remaining();
    }

    @Override
    public int read() {
        if (d_buffer.remaining() == 0) {
            return -1;
        }
        // Masking keeps the result in 0..255, so the byte 0xFF returns 255 rather than -1, which
        // signals end of stream.
        return d_buffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] b) {
        int remaining = d_buffer.remaining();
        if (remaining == 0) {
            return -1;
        }
        int toRead = Math.min(remaining, b.length);
        d_buffer.get(b, 0, toRead);
        return toRead;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int remaining = d_buffer.remaining();
        if (remaining == 0) {
            return -1;
        }
        // Reads at most len bytes. With len 0 and data left it returns 0; -1 comes only when the
        // buffer is exhausted.
        int toRead = Math.min(remaining, len);
        d_buffer.get(b, off, toRead);
        return toRead;
    }

    @Override
    public long skip(long n) {
        if (n < 0) {
            return 0;
        }
        int remaining = d_buffer.remaining();
        // n is clamped to int range and then to what remains. For example, skip(10) with 4 bytes
        // left moves 4 and returns 4.
        int toSkip = Math.min(remaining, (int) Math.min(Integer.MAX_VALUE, n));
        d_buffer.position(d_buffer.position() + toSkip);
        return toSkip;
    }
}

package melvotra.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A RandomAccessFile that reads through a buffer; a write or a seek outside the buffer drops it. */
public class BufferedRandomAccessFile extends RandomAccessFile {
   private static final int DEFAULT_BUFFER_SIZE = 8192;

   private final byte[] d_buf;
   private long d_bufStart = 0;
   private int d_bufLen = 0;
   private long d_pos = 0;

   public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
      this(file, mode, DEFAULT_BUFFER_SIZE);
   }

   public BufferedRandomAccessFile(String name, String mode) throws FileNotFoundException {
      this(new File(name), mode, DEFAULT_BUFFER_SIZE);
   }

   public BufferedRandomAccessFile(String name, String mode, int bufferSize) throws FileNotFoundException {
      this(new File(name), mode, bufferSize);
   }

   public BufferedRandomAccessFile(File file, String mode, int bufferSize) throws FileNotFoundException {
      super(file, mode);
      d_buf = new byte[bufferSize];
   }

   private boolean fill() throws IOException {
      if (d_pos >= d_bufStart && d_pos < d_bufStart + d_bufLen)
         return true;
      super.seek(d_pos);
      d_bufStart = d_pos;
      d_bufLen = Math.max(0, super.read(d_buf, 0, d_buf.length));
      return d_bufLen > 0;
   }

   @Override
   public int read() throws IOException {
      if (!fill())
         return -1;
      return d_buf[(int)(d_pos++ - d_bufStart)] & 0xff;
   }

   @Override
   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      if (!fill())
         return -1;
      int n = Math.min(len, (int)(d_bufStart + d_bufLen - d_pos));
      System.arraycopy(d_buf, (int)(d_pos - d_bufStart), b, off, n);
      d_pos += n;
      return n;
   }

   @Override
   public void write(int b) throws IOException {
      super.seek(d_pos);
      super.write(b);
      d_pos++;
      d_bufLen = 0;
   }

   @Override
   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      super.seek(d_pos);
      super.write(b, off, len);
      d_pos += len;
      d_bufLen = 0;
   }

   @Override
   public void seek(long pos) throws IOException {
      d_pos = pos;
   }

   @Override
   public long getFilePointer() {
      return d_pos;
   }
}

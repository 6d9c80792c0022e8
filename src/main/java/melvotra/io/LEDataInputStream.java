package melvotra.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A DataInput that reads numbers little-endian. */
public class LEDataInputStream extends FilterInputStream implements DataInput {
   private final DataInputStream d_be;

   public LEDataInputStream(InputStream in) {
      super(in);
      d_be = new DataInputStream(in);
   }

   @Override public void readFully(byte[] b) throws IOException { d_be.readFully(b); }
   @Override public void readFully(byte[] b, int off, int len) throws IOException { d_be.readFully(b, off, len); }
   @Override public int skipBytes(int n) throws IOException { return d_be.skipBytes(n); }
   @Override public boolean readBoolean() throws IOException { return d_be.readBoolean(); }
   @Override public byte readByte() throws IOException { return d_be.readByte(); }
   @Override public int readUnsignedByte() throws IOException { return d_be.readUnsignedByte(); }
   @Override public short readShort() throws IOException { return Short.reverseBytes(d_be.readShort()); }
   @Override public int readUnsignedShort() throws IOException { return readShort() & 0xffff; }
   @Override public char readChar() throws IOException { return (char)readShort(); }
   @Override public int readInt() throws IOException { return Integer.reverseBytes(d_be.readInt()); }
   @Override public long readLong() throws IOException { return Long.reverseBytes(d_be.readLong()); }
   @Override public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
   @Override public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }

   @SuppressWarnings("deprecation")
   @Override public String readLine() throws IOException { return d_be.readLine(); }

   @Override public String readUTF() throws IOException { return d_be.readUTF(); }
}

package melvotra.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A DataOutput that writes numbers little-endian. */
public class LEDataOutputStream extends FilterOutputStream implements DataOutput {
   private final DataOutputStream d_be;

   public LEDataOutputStream(OutputStream out) {
      super(out);
      d_be = new DataOutputStream(out);
   }

   @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
   @Override public void writeBoolean(boolean v) throws IOException { out.write(v ? 1 : 0); }
   @Override public void writeByte(int v) throws IOException { out.write(v); }
   @Override public void writeShort(int v) throws IOException { out.write(v); out.write(v >>> 8); }
   @Override public void writeChar(int v) throws IOException { writeShort(v); }
   @Override public void writeInt(int v) throws IOException { writeShort(v); writeShort(v >>> 16); }
   @Override public void writeLong(long v) throws IOException { writeInt((int)v); writeInt((int)(v >>> 32)); }
   @Override public void writeFloat(float v) throws IOException { writeInt(Float.floatToIntBits(v)); }
   @Override public void writeDouble(double v) throws IOException { writeLong(Double.doubleToLongBits(v)); }
   @Override public void writeBytes(String s) throws IOException { d_be.writeBytes(s); }

   @Override
   public void writeChars(String s) throws IOException {
      for (int i = 0; i < s.length(); i++)
         writeChar(s.charAt(i));
   }

   @Override public void writeUTF(String s) throws IOException { d_be.writeUTF(s); }
}

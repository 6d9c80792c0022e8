package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.io.ObjectOutput;

import melvotra.io.nativexfer.INativeStream;

/** Lets a geometry writer write straight into a native stream. */
public class NativeGeomWriterOutput implements ObjectOutput
{
   private final INativeStream d_out;

   public NativeGeomWriterOutput(INativeStream out)
   {
      d_out = out;
   }

   @Override public void writeObject(Object obj) throws IOException { d_out.writeObject(obj); }
   @Override public void write(int b) { d_out.writeByte((byte)b); }
   @Override public void write(byte[] b) { write(b, 0, b.length); }

   @Override
   public void write(byte[] b, int off, int len)
   {
      for (int i = off; i < off + len; i++)
         d_out.writeByte(b[i]);
   }

   @Override public void writeBoolean(boolean v) { d_out.writeBoolean(v); }
   @Override public void writeByte(int v) { d_out.writeByte((byte)v); }
   @Override public void writeShort(int v) { d_out.writeShort((short)v); }
   @Override public void writeChar(int v) { d_out.writeShort((short)v); }
   @Override public void writeInt(int v) { d_out.writeInt(v); }
   @Override public void writeLong(long v) { d_out.writeLong(v); }
   @Override public void writeFloat(float v) { d_out.writeFloat(v); }
   @Override public void writeDouble(double v) { d_out.writeDouble(v); }
   @Override public void writeBytes(String s) { write(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); }
   @Override public void writeChars(String s) { d_out.writeString(s); }
   @Override public void writeUTF(String s) { d_out.writeString(s); }
   @Override public void flush() {}
   @Override public void close() {}
}

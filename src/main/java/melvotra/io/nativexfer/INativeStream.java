package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/** Typed values written to and read back from the native side. */
public interface INativeStream
{
   public void writeByte(byte v);
   public void writeBoolean(boolean v);
   public void writeShort(short v);
   public void writeInt(int v);
   public void writeLong(long v);
   public void writeFloat(float v);
   public void writeDouble(double v);
   public void writeString(String v);
   public void writeObject(Object v);
   public void writeObjects(Object... v);

   public byte readByte();
   public boolean readBoolean();
   public short readShort();
   public int readInt();
   public long readLong();
   public float readFloat();
   public double readDouble();
   public String readString();
   public double[] readDoubles(int n);
   public <A> A readArray(Class<?> arrayType, int n);
   public <T> T read(Class<T> type);
   public Keyable read();
}

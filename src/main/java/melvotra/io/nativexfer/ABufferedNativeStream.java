package melvotra.io.nativexfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

import melvotra.io.TeciLogging;
import melvotra.util.Keyable;

/**
 * Batches values for the native side in a write buffer and reads its replies
 * from a read buffer. Every value is preceded by a one-byte tag; a command
 * record ends with {@link #TAG_END}.
 */
public abstract class ABufferedNativeStream implements INativeStream
{
   public static final byte TAG_END = 0, TAG_NULL = 1, TAG_BYTE = 2, TAG_BOOLEAN = 3,
      TAG_SHORT = 4, TAG_INT = 5, TAG_LONG = 6, TAG_FLOAT = 7, TAG_DOUBLE = 8,
      TAG_STRING = 9, TAG_OBJECT = 10, TAG_BLOB = 11;

   private static final Map<Class<?>,BiConsumer<INativeStream,Object>> s_writers = new ConcurrentHashMap<>();
   private static final Map<Class<?>,Function<INativeStream,?>> s_readers = new ConcurrentHashMap<>();
   private static final ScheduledExecutorService s_flusher = Executors.newSingleThreadScheduledExecutor(r -> {
      final Thread t = new Thread(r, "native-flush");
      t.setDaemon(true);
      return t;
   });

   private final ReentrantLock d_lock = new ReentrantLock();
   private ByteBuffer d_write;
   private final ByteBuffer d_read;
   private List<Object> d_cmdRefs = new ArrayList<>();
   private final List<Object> d_pendingRefs = new ArrayList<>();
   private ScheduledFuture<?> d_scheduled;

   protected ABufferedNativeStream(int writeBufferCapacity, int readBufferCapacity)
   {
      d_write = ByteBuffer.allocateDirect(writeBufferCapacity).order(ByteOrder.nativeOrder());
      d_read = ByteBuffer.allocateDirect(readBufferCapacity).order(ByteOrder.nativeOrder());
      d_read.flip();
   }

   @SuppressWarnings("unchecked")
   public static <T> void registerWriter(Class<T> type, BiConsumer<INativeStream,T> writer)
   {
      s_writers.put(type, (BiConsumer<INativeStream,Object>)writer);
   }

   public static <T> void registerReader(Class<T> type, Function<INativeStream,T> reader)
   {
      s_readers.put(type, reader);
   }

   private static <V> V lookup(Map<Class<?>,V> map, Class<?> type)
   {
      for (Class<?> c = type; c != null; c = c.getSuperclass())
      {
         V v = map.get(c);
         if (v != null)
            return v;
         for (Class<?> i : c.getInterfaces())
            if ((v = map.get(i)) != null)
               return v;
      }
      return null;
   }

   protected abstract void dispatch(ByteBuffer write, ByteBuffer read) throws Throwable;

   public void lockWriteBuffer()
   {
      d_lock.lock();
   }

   public void unlockWriteBuffer()
   {
      d_lock.unlock();
   }

   public int getWritePosition()
   {
      return d_write.position();
   }

   /** Ends the current command record; objects it names stay reachable until it is dispatched. */
   public void markStrongRefsFinished()
   {
      put(TAG_END, 0);
      d_pendingRefs.addAll(d_cmdRefs);
      d_cmdRefs = new ArrayList<>();
   }

   /** Sends all complete and pending commands to the native side and makes its reply readable. */
   public void flush() throws IOException
   {
      lockWriteBuffer();
      try
      {
         d_read.clear();
         if (d_write.position() > 0)
            dispatch(d_write, d_read);
      }
      catch (IOException | RuntimeException | Error e)
      {
         throw e;
      }
      catch (Throwable t)
      {
         throw new IOException(t);
      }
      finally
      {
         d_read.flip();
         d_write.clear();
         d_pendingRefs.clear();
         unlockWriteBuffer();
      }
   }

   /** Makes sure a flush happens within the given time even if nobody asks for one. */
   public synchronized void scheduleFlush(long ms)
   {
      if (d_scheduled != null && !d_scheduled.isDone())
         return;
      d_scheduled = s_flusher.schedule(() -> {
         try
         {
            flush();
         }
         catch (Throwable t)
         {
            TeciLogging.logUnhandledException(t);
         }
      }, ms, TimeUnit.MILLISECONDS);
   }

   private ByteBuffer put(byte tag, int size)
   {
      if (d_write.remaining() < size + 1)
      {
         final ByteBuffer grown = ByteBuffer.allocateDirect(
            Math.max(2*d_write.capacity(), d_write.position() + size + 1)).order(ByteOrder.nativeOrder());
         d_write.flip();
         grown.put(d_write);
         d_write = grown;
      }
      return d_write.put(tag);
   }

   @Override public void writeByte(byte v) { put(TAG_BYTE, 1).put(v); }
   @Override public void writeBoolean(boolean v) { put(TAG_BOOLEAN, 1).put((byte)(v ? 1 : 0)); }
   @Override public void writeShort(short v) { put(TAG_SHORT, 2).putShort(v); }
   @Override public void writeInt(int v) { put(TAG_INT, 4).putInt(v); }
   @Override public void writeLong(long v) { put(TAG_LONG, 8).putLong(v); }
   @Override public void writeFloat(float v) { put(TAG_FLOAT, 4).putFloat(v); }
   @Override public void writeDouble(double v) { put(TAG_DOUBLE, 8).putDouble(v); }

   @Override
   public void writeString(String v)
   {
      if (v == null)
      {
         put(TAG_NULL, 0);
         return;
      }
      final byte[] b = v.getBytes(StandardCharsets.UTF_8);
      put(TAG_STRING, 4 + b.length).putInt(b.length).put(b);
   }

   @Override
   public void writeObjects(Object... objs)
   {
      for (Object obj : objs)
         writeObject(obj);
   }

   /**
    * Writes a value through its registered writer; arrays are written element
    * by element, keyed objects as their key, enums as their ordinal.
    */
   @Override
   public void writeObject(Object v)
   {
      final BiConsumer<INativeStream,Object> writer = v == null ? null : lookup(s_writers, v.getClass());
      if (v == null)
         put(TAG_NULL, 0);
      else if (writer != null)
         writer.accept(this, v);
      else if (v instanceof Boolean)
         writeBoolean((Boolean)v);
      else if (v instanceof Byte)
         writeByte((Byte)v);
      else if (v instanceof Short)
         writeShort((Short)v);
      else if (v instanceof Integer)
         writeInt((Integer)v);
      else if (v instanceof Long)
         writeLong((Long)v);
      else if (v instanceof Float)
         writeFloat((Float)v);
      else if (v instanceof Number)
         writeDouble(((Number)v).doubleValue());
      else if (v instanceof String || v instanceof Character)
         writeString(v.toString());
      else if (v.getClass().isArray())
      {
         for (int i = 0, n = Array.getLength(v); i < n; i++)
            writeObject(Array.get(v, i));
      }
      else if (v instanceof Keyable)
      {
         final Integer key = ((Keyable)v).getKey();
         put(TAG_OBJECT, 4).putInt(key == null ? 0 : key);
         d_cmdRefs.add(v);
      }
      else if (v instanceof Enum)
         writeInt(((Enum<?>)v).ordinal());
      else if (v instanceof Serializable)
      {
         final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(bytes))
         {
            out.writeObject(v);
         }
         catch (IOException e)
         {
            throw new JNIException("cannot write " + v.getClass().getName(), e);
         }
         put(TAG_BLOB, 4 + bytes.size()).putInt(bytes.size()).put(bytes.toByteArray());
      }
      else
         throw new IllegalArgumentException("no native writer for " + v.getClass().getName());
   }

   private ByteBuffer expect(byte tag)
   {
      final byte got = d_read.hasRemaining() ? d_read.get() : TAG_END;
      if (got != tag)
         throw new JNIException("native reply holds tag " + got + " where " + tag + " was expected");
      return d_read;
   }

   @Override public byte readByte() { return expect(TAG_BYTE).get(); }
   @Override public boolean readBoolean() { return expect(TAG_BOOLEAN).get() != 0; }
   @Override public short readShort() { return expect(TAG_SHORT).getShort(); }
   @Override public int readInt() { return expect(TAG_INT).getInt(); }
   @Override public long readLong() { return expect(TAG_LONG).getLong(); }
   @Override public float readFloat() { return expect(TAG_FLOAT).getFloat(); }
   @Override public double readDouble() { return expect(TAG_DOUBLE).getDouble(); }

   @Override
   public String readString()
   {
      if (d_read.hasRemaining() && d_read.get(d_read.position()) == TAG_NULL)
      {
         d_read.get();
         return null;
      }
      final byte[] b = new byte[expect(TAG_STRING).getInt()];
      d_read.get(b);
      return new String(b, StandardCharsets.UTF_8);
   }

   @Override
   public double[] readDoubles(int n)
   {
      final double[] v = new double[n];
      for (int i = 0; i < n; i++)
         v[i] = readDouble();
      return v;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <A> A readArray(Class<?> arrayType, int n)
   {
      final Class<?> comp = arrayType.getComponentType();
      final Object arr = Array.newInstance(comp, n);
      for (int i = 0; i < n; i++)
         Array.set(arr, i, read(comp));
      return (A)arr;
   }

   /** Reads a value of the given type, through its registered reader if there is one. */
   @Override
   @SuppressWarnings({"unchecked", "rawtypes"})
   public <T> T read(Class<T> type)
   {
      final Function<INativeStream,?> reader = lookup(s_readers, type);
      final Object v;
      if (reader != null)
         v = reader.apply(this);
      else if (type == Boolean.class || type == boolean.class)
         v = readBoolean();
      else if (type == Byte.class || type == byte.class)
         v = readByte();
      else if (type == Short.class || type == short.class)
         v = readShort();
      else if (type == Integer.class || type == int.class)
         v = readInt();
      else if (type == Long.class || type == long.class)
         v = readLong();
      else if (type == Float.class || type == float.class)
         v = readFloat();
      else if (type == Double.class || type == double.class)
         v = readDouble();
      else if (type == String.class)
         v = readString();
      else if (Keyable.class.isAssignableFrom(type))
         v = read();
      else if (type.isEnum())
         v = type.getEnumConstants()[readInt()];
      else
         throw new IllegalArgumentException("no native reader for " + type.getName());
      return (T)v;
   }
}

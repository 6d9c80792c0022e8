// Stands in for the native renderer library (not available on this host). The JNI
// functions in stubs/native forward every native method of melvotra.io.nativexfer and
// melvotra.scene3d.nativebuffered to the static methods here. Commands are decoded from
// the tagged format of ABufferedNativeStream; peers keep their state; nothing is drawn.
package nb3d;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple4d;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.JNIException;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.util.IPropertySet;

public final class NativeRenderer
{
   /** A key naming a peer in a command. */
   public record Ref(int key) {}

   /** A native object: its class, and the values last given to each of its setters. */
   static class Peer
   {
      final int classKey;
      int key;
      final long cptr = ++s_lastPtr;
      final Map<String,List<Object>> props = new HashMap<>();

      Peer(int classKey, int key)
      {
         this.classKey = classKey;
         this.key = key;
      }

      /** Runs a method the peer type knows; @return false if it does not know it. */
      boolean exec(String method, List<Object> args, Out out)
      {
         return false;
      }
   }

   /** Writes the reply into the read buffer. */
   static final class Out
   {
      private final ByteBuffer d_buf;

      Out(ByteBuffer buf)
      {
         d_buf = buf;
      }

      void value(Object v)
      {
         if (v == null)
            d_buf.put(ABufferedNativeStream.TAG_NULL);
         else if (v instanceof Boolean b)
            bool(b);
         else if (v instanceof Byte b)
            d_buf.put(ABufferedNativeStream.TAG_BYTE).put(b);
         else if (v instanceof Short s)
            d_buf.put(ABufferedNativeStream.TAG_SHORT).putShort(s);
         else if (v instanceof Integer i)
            d_buf.put(ABufferedNativeStream.TAG_INT).putInt(i);
         else if (v instanceof Long l)
            d_buf.put(ABufferedNativeStream.TAG_LONG).putLong(l);
         else if (v instanceof Float f)
            d_buf.put(ABufferedNativeStream.TAG_FLOAT).putFloat(f);
         else if (v instanceof Double d)
            d_buf.put(ABufferedNativeStream.TAG_DOUBLE).putDouble(d);
         else if (v instanceof Ref || v instanceof Peer)
            ref(resolve(v));
         else if (v instanceof Enum<?> e)
            value(e.ordinal());
         else if (v.getClass().isArray())
            for (int i = 0, n = java.lang.reflect.Array.getLength(v); i < n; i++)
               value(java.lang.reflect.Array.get(v, i));
         else
         {
            final byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
            d_buf.put(ABufferedNativeStream.TAG_STRING).putInt(b.length).put(b);
         }
      }

      void bool(boolean b)
      {
         d_buf.put(ABufferedNativeStream.TAG_BOOLEAN).put((byte)(b ? 1 : 0));
      }

      void ref(Peer p)
      {
         if (p == null)
            value(-1);
         else
            values(p.classKey, p.key, p.cptr);
      }

      void values(Object... v)
      {
         for (Object o : v)
            value(o);
      }

      void doubles(double... v)
      {
         for (double d : v)
            value(d);
      }

      void vec4(Tuple4d v)
      {
         doubles(v.x, v.y, v.z, v.w);
      }

      void point(Tuple4d v)
      {
         doubles(v.x/v.w, v.y/v.w, v.z/v.w);
      }

      void matrix(Matrix4d m)
      {
         for (int r = 0; r < 4; r++)
            doubles(m.getElement(r, 0), m.getElement(r, 1), m.getElement(r, 2), m.getElement(r, 3));
      }
   }

   private static final byte CREATE = 0, DELETE = 1, UPDATE = 2, EXEC = 3, EXEC_STATIC = 4, CONNECT = 5;

   private static long s_lastPtr = 0;
   private static final Map<Integer,Class<?>> s_classes = new HashMap<>();
   private static final Map<Integer,Peer> s_peers = new HashMap<>();
   private static final Map<String,Object> s_images = new HashMap<>();
   private static final Set<Peer> s_dropped = Collections.newSetFromMap(new WeakHashMap<>());
   private static final Map<Integer,Map<String,List<Object>>> s_windows = new HashMap<>();
   private static final Map<String,String> s_methodNames = new HashMap<>();

   private NativeRenderer() {}

   /** @return the peer of the given key, or null; for tests and the peers themselves */
   public static synchronized Peer peer(Object keyOrRef)
   {
      return s_peers.get(keyOrRef instanceof Ref r ? r.key() : keyOrRef);
   }

   /** @return the peer a command value names: a Ref by its key, or a peer kept after its key was dropped */
   private static Peer resolve(Object v)
   {
      return v instanceof Ref r ? s_peers.get(r.key()) : (Peer)v;
   }

   /** @return the values last passed to the setter of the given property of a peer */
   public static synchronized List<Object> prop(int key, String name)
   {
      final Peer p = s_peers.get(key);
      return p == null ? null : p.props.get(name);
   }

   static synchronized void registerClassKey(String className, int classKey)
   {
      for (String name = className; name.lastIndexOf('.') > 0; name = name.replaceFirst("\\.([\\w$]+)$", "\\$$1"))
      {
         try
         {
            s_classes.put(classKey, Class.forName(name));
            return;
         }
         catch (ClassNotFoundException e)
         {
            continue;
         }
      }
      throw new JNIException("unknown native class " + className);
   }

   static synchronized void dispatch(ByteBuffer write, ByteBuffer read, int numCommands,
                                     byte commandStatus, int firstCommandLengthB, int lastCommandLengthB)
   {
      final ByteBuffer in = write.duplicate().order(write.order()).flip();
      final Out out = new Out(read.order(ByteOrder.nativeOrder()));
      while (in.hasRemaining())
      {
         final List<Object> rec = new ArrayList<>();
         for (Object v = value(in); v != END; v = value(in))
            rec.add(v);
         command(rec, out);
      }
   }

   private static final Object END = new Object();

   private static Object value(ByteBuffer in)
   {
      if (!in.hasRemaining())
         return END;
      switch (in.get())
      {
         case ABufferedNativeStream.TAG_END: return END;
         case ABufferedNativeStream.TAG_NULL: return null;
         case ABufferedNativeStream.TAG_BYTE: return in.get();
         case ABufferedNativeStream.TAG_BOOLEAN: return in.get() != 0;
         case ABufferedNativeStream.TAG_SHORT: return in.getShort();
         case ABufferedNativeStream.TAG_INT: return in.getInt();
         case ABufferedNativeStream.TAG_LONG: return in.getLong();
         case ABufferedNativeStream.TAG_FLOAT: return in.getFloat();
         case ABufferedNativeStream.TAG_DOUBLE: return in.getDouble();
         case ABufferedNativeStream.TAG_OBJECT: return new Ref(in.getInt());
         case ABufferedNativeStream.TAG_STRING:
         case ABufferedNativeStream.TAG_BLOB:
            final byte[] b = new byte[in.getInt()];
            in.get(b);
            return new String(b, StandardCharsets.UTF_8);
         default:
            throw new JNIException("corrupt command buffer at " + (in.position() - 1));
      }
   }

   private static void command(List<Object> rec, Out out)
   {
      final byte cmd = (Byte)rec.get(0);
      final int classKey = cmd == DELETE || cmd == UPDATE ? -1 : (Integer)rec.get(1);
      switch (cmd)
      {
         case CREATE, CONNECT -> {
            final int key = (Integer)rec.get(2);
            final Class<?> type = s_classes.get(classKey);
            Peer p = cmd == CONNECT ? s_dropped.stream().filter(d -> d.cptr == (Long)rec.get(3)).findAny().orElse(null) : null;
            if (p == null)
               p = Camera.class.isAssignableFrom(type)
                  ? new CameraPeer(classKey, key, PerspectiveCamera.class.isAssignableFrom(type))
                  : new Peer(classKey, key);
            s_dropped.remove(p);
            p.key = key;
            s_peers.put(key, p);
         }
         case DELETE -> {
            final Peer p = s_peers.remove((Integer)rec.get(1));
            if (p == null)
               return;
            final Ref r = new Ref(p.key);
            p.key = 0;
            s_dropped.add(p);
            Stream.concat(s_peers.values().stream(), s_dropped.stream())
               .forEach(q -> q.props.values().forEach(v -> Collections.replaceAll(v, r, p)));
            s_images.replaceAll((name, v) -> r.equals(v) ? p : v);
         }
         case UPDATE -> s_peers.get((Integer)rec.get(1)).props.put("Data", rec.subList(2, rec.size()));
         case EXEC -> {
            final Peer p = s_peers.get((Integer)rec.get(2));
            if (p == null)
               throw new JNIException("no native peer for key " + rec.get(2));
            final String m = methodName(s_classes.get(classKey), (Integer)rec.get(3), false);
            final List<Object> args = rec.subList(4, rec.size());
            if (!p.exec(m, args, out))
               exec(s_classes.get(classKey).getSimpleName(), p, m, args, out);
         }
         case EXEC_STATIC -> execStatic(methodName(s_classes.get(classKey), (Integer)rec.get(2), true),
                                        rec.subList(3, rec.size()), out);
         default -> throw new JNIException("unknown native command " + cmd);
      }
   }

   /**
    * Names a method id: the constant of the class's private Methods (SMethods
    * for static methods) enum with that ordinal, else its int constant with that value.
    */
   private static String methodName(Class<?> type, int id, boolean isStatic)
   {
      return s_methodNames.computeIfAbsent(type.getName() + (isStatic ? "::" : ":") + id, k -> {
         for (Class<?> c : type.getDeclaredClasses())
            if (c.isEnum() && c.getSimpleName().equals(isStatic ? "SMethods" : "Methods"))
               return ((Enum<?>)c.getEnumConstants()[id]).name();
         for (Field f : type.getDeclaredFields())
         {
            try
            {
               f.setAccessible(true);
               if (f.getType() == int.class && Modifier.isStatic(f.getModifiers()) && f.getInt(null) == id)
                  return f.getName().replace("method_", "");
            }
            catch (IllegalAccessException e)
            {
               throw new JNIException(e.getMessage(), e);
            }
         }
         throw new JNIException("no method " + id + " in " + type.getName());
      });
   }

   private static void exec(String type, Peer p, String m, List<Object> a, Out out)
   {
      final Map<String,List<Object>> props = p.props;
      switch (m)
      {
         case "setProp" -> props.put("Prop" + a.get(0), new ArrayList<>(a.subList(1, a.size())));
         case "getProp" -> {
            final List<Object> v = props.get("Prop" + a.get(0));
            if (v != null)
               out.values(v.toArray());
            else
               for (IPropertySet.Prop<?> prop : ISceneRenderOptions.ALL_PROPS)
                  if (prop.key.equals(a.get(0)))
                     out.value(prop.defVal);
         }
         case "removeProp" -> props.remove("Prop" + a.get(0));
         case "isDefined" -> out.bool(props.containsKey("Prop" + a.get(0)));
         case "addRenderableObjects", "addSceneObjects", "removeRenderableObjects", "removeSceneObjects" -> {
            final String set = m.replaceFirst("^(add|remove)", "");
            final Set<Object> objs = new LinkedHashSet<>(props.getOrDefault(set, List.of()));
            final List<Object> given = a.subList(1, 1 + (Integer)a.get(0));
            if (m.startsWith("add"))
               objs.addAll(given);
            else
               given.forEach(objs::remove);
            props.put(set, new ArrayList<>(objs));
         }
         case "removeAllObjects" -> {
            props.remove("RenderableObjects");
            props.remove("SceneObjects");
         }
         case "addCullBox", "removeCullBox" -> {
            final List<Object> boxes = new ArrayList<>(props.getOrDefault("CullBoxes", List.of()));
            if (m.startsWith("add"))
               boxes.add(new ArrayList<>(a));
            else
               boxes.remove(a);
            props.put("CullBoxes", boxes);
         }
         case "removeAllCullBoxes" -> props.remove("CullBoxes");
         case "getOpenGLInfo" -> out.values("melvotra stand-in", "no drawing",
                                            "1.1.0 stand-in", 1, 1, 0, "stand-in",
                                            "1.10 stand-in", 1, 10, 0, "stand-in", 0);
         case "getAdapter" -> out.value(0);
         case "testRenderPrefs" -> out.values(false, false, 1f, 0);
         case "getZValue" -> out.value(1f);
         case "render" -> {
            props.put("Viewport", new ArrayList<>(a));
            props.merge("Renders", List.of(1), (o, n) -> List.of((Integer)o.get(0) + 1));
         }
         default -> {
            if (m.startsWith("get") || m.startsWith("is"))
            {
               final List<Object> v = props.get(m.substring(m.startsWith("is") ? 2 : 3));
               if (v != null)
                  out.values(v.toArray());
               else if (m.equals("getSize"))
                  out.values(0, 0);
               else if (m.equals("getMaterialShadersEnabled") || m.equals("getTransform"))
                  out.bool(false);
               else
                  throw new JNIException(type + "." + m + " asked before it was set");
            }
            else
               props.put(m.startsWith("set") ? m.substring(3) : m, new ArrayList<>(a));
         }
      }
   }

   private static void execStatic(String m, List<Object> a, Out out)
   {
      switch (m)
      {
         case "registerResource" -> s_images.put((String)a.get(0), a.get(1));
         case "unregisterResource1", "unregisterResource2" -> s_images.remove(a.get(0));
         case "getImage" -> out.ref(resolve(s_images.get(a.get(0))));
         case "getImageTypes" -> {
            final Set<String> suffixes = new TreeSet<>(List.of(ImageIO.getReaderFileSuffixes()));
            suffixes.addAll(List.of(ImageIO.getWriterFileSuffixes()));
            suffixes.remove("");
            out.value(suffixes.size());
            for (String s : suffixes)
               out.values(s.toUpperCase() + " image",
                          (ImageIO.getImageReadersBySuffix(s).hasNext() ? 1 : 0)
                             | (ImageIO.getImageWritersBySuffix(s).hasNext() ? 2 : 0),
                          1, s);
         }
         default -> throw new JNIException("unknown static native method " + m);
      }
   }

   //-------------------------------------------------------------------------
   // render surfaces and images

   private static Peer surface(int key)
   {
      final Peer p = s_peers.get(key);
      if (p == null)
         throw new JNIException("no native surface for key " + key);
      return p;
   }

   /** @return the state of the window of a render component, made when first asked for */
   private static Map<String,List<Object>> window(int rs)
   {
      return s_windows.computeIfAbsent(rs, k -> new HashMap<>());
   }

   static synchronized boolean initResources(int rs, int sharingRs, int compType, int multisamples, int nSurfs,
                                             int[] nColorBits, int nAccumBitPlanes, int[] nAccumColorBits,
                                             int nDepthBits, int nStencilBits, boolean enableDebugging)
   {
      window(rs).put("Resources", List.of(sharingRs, compType, multisamples, nSurfs, nDepthBits, nStencilBits));
      return true;
   }

   static synchronized void freeResources(int rs)
   {
      s_windows.remove(rs);
   }

   static synchronized void lock(int rs)
   {
      window(rs).merge("Locks", List.of(1), (o, n) -> List.of((Integer)o.get(0) + 1));
   }

   static synchronized void unlock(int rs)
   {
      final int locks = (Integer)window(rs).getOrDefault("Locks", List.of(0)).get(0);
      if (locks <= 0)
         throw new JNIException("surface " + rs + " is not locked");
      window(rs).put("Locks", List.of(locks - 1));
   }

   /** @return the surface's pixels, 4 bytes each, row after row, sized to the surface */
   static synchronized ByteBuffer getBuffer(int key)
   {
      final Peer p = surface(key);
      final List<Object> size = p.props.getOrDefault("Size", List.of(0, 0));
      final int bytes = 4*(Integer)size.get(0)*(Integer)size.get(1);
      List<Object> buf = p.props.get("Pixels");
      if (buf == null || ((ByteBuffer)buf.get(0)).capacity() != bytes)
         p.props.put("Pixels", buf = List.of(ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())));
      return ((ByteBuffer)buf.get(0)).duplicate().clear();
   }

   static synchronized void setBuffer(int key, ByteBuffer src, int pitch)
   {
      final ByteBuffer dst = getBuffer(key);
      final int rowBytes = 4*(Integer)surface(key).props.get("Size").get(0);
      for (int row = 0; rowBytes > 0 && row < dst.capacity()/rowBytes; row++)
      {
         final int len = Math.min(rowBytes, Math.min(pitch, src.capacity() - row*pitch));
         if (len <= 0)
            break;
         dst.put(row*rowBytes, src, row*pitch, len);
      }
   }

   static synchronized void associateBuffer(int key, ByteBuffer buf, boolean supportEncrypted, boolean rgb565)
   {
      surface(key).props.put("Buffer", List.of(buf, supportEncrypted, rgb565));
   }

   static synchronized void associateFilename(int key, String filename, boolean supportEncrypted)
   {
      surface(key).props.put("File", List.of(filename, supportEncrypted));
   }
}

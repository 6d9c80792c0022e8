package melvotra.io.nativexfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nb3d.NativeRenderer;

class NativeManagerTest
{
   static class Probe extends ANativeObject implements INativelyMirrored
   {
      private static final long serialVersionUID = 1L;

      enum Methods { setValue, getValue, setOther }

      final NativeMirroredHelper d_mirror = new NativeMirroredHelper(this);
      int d_data = 0;

      Probe() {}
      Probe(Integer key, long cptr) { super(key, cptr); }

      @Override public Class<?> resolveNativeClass() { return Probe.class; }
      @Override public void writeNativeData(INativeStream out) { out.writeInt(d_data); }
      @Override public void markNativeClean() { d_mirror.markNativeClean(); }
      @Override public void markNativeDirty() { d_mirror.markNativeDirty(); }
   }

   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   @Test
   void callsReachPeerAndRepliesReadBackTyped()
   {
      final Probe p = new Probe(), q = new Probe();
      Native.manager.execMethod(Probe.class, p, Probe.Methods.setValue,
                                7, 2.5, "é", true, new float[] {1f, 2f}, null, (short)3, 9L, q);
      final Object[] got = Native.manager.exec(Probe.class, p, Probe.Methods.getValue, m -> new Object[] {
         m.readInt(), m.readDouble(), m.readString(), m.readBoolean(), m.readArray(float[].class, 2),
         m.readString(), m.readShort(), m.readLong(), m.read(Probe.class)});
      assertEquals(List.of(7, 2.5, "é", true), Arrays.asList(got).subList(0, 4));
      assertArrayEquals(new float[] {1f, 2f}, (float[])got[4]);
      assertNull(got[5]);
      assertEquals(List.of((short)3, 9L), Arrays.asList(got).subList(6, 8));
      assertSame(q, got[8]);

      assertThrows(JNIException.class, () -> Native.manager.exec(Probe.class, p, Probe.Methods.getValue,
                                                                   NativeManager::readDouble));
   }

   @Test
   void nativeFailuresComeBackAsExceptions()
   {
      final Probe p = new Probe();
      assertThrows(JNIException.class, () -> Native.manager.execThrowable(Probe.class, p, Probe.Methods.getValue,
                                                                            NativeManager::readInt));
      Native.manager.execMethod(Probe.class, p, Probe.Methods.setValue, 1);
      assertEquals(1, (int)Native.manager.execGet(Probe.class, p, Probe.Methods.getValue, Integer.class));
   }

   @Test
   void mirroredDataIsPushedWhenUpdatesResume()
   {
      final Probe p = new Probe();
      p.d_mirror.pauseUpdates();
      p.d_data = 5;
      p.markNativeDirty();
      Native.manager.flush();
      assertNull(NativeRenderer.prop(p.getKey(), "Data"));
      p.d_mirror.resumeUpdates();
      Native.manager.flush();
      assertEquals(List.of(5), NativeRenderer.prop(p.getKey(), "Data"));
      assertTrue(!p.d_mirror.isNativeDirty());
   }

   @Test
   void unreachableObjectsLoseTheirPeer() throws InterruptedException
   {
      int key = new Probe().getKey();
      Native.manager.flush();
      assertTrue(NativeRenderer.peer(key) != null);
      for (int i = 0; i < 100 && NativeRenderer.peer(key) != null; i++)
      {
         System.gc();
         Thread.sleep(50);
         Native.manager.flush();
      }
      assertNull(NativeRenderer.peer(key));
      assertNull(Native.keygen.get(key));

      final Probe p = new Probe();
      Native.manager.deletePeer(p.getKey());
      assertThrows(JNIException.class, () -> Native.manager.execThrowable(Probe.class, p, Probe.Methods.getValue,
                                                                            NativeManager::readInt));
   }
}

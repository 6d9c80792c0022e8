package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SurfaceTest
{
   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   private static JFrame showInFrame(RenderComponent comp) throws Exception
   {
      final JFrame frame = new JFrame();
      EventQueue.invokeAndWait(() -> {
         frame.add(comp);
         frame.setSize(320, 240);
         frame.setVisible(true);
      });
      return frame;
   }

   @Test
   void renderComponentRendersWhenShownInFrame() throws Exception
   {
      Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
      final RenderComponent comp = new RenderComponent();
      final CountDownLatch rendered = new CountDownLatch(1);
      comp.setRenderer((rw, vp) -> {
         rw.render(vp);
         rendered.countDown();
      });
      final JFrame frame = showInFrame(comp);
      try
      {
         assertTrue(rendered.await(10, TimeUnit.SECONDS));
         assertTrue(comp.isInitialized());
         final double scale = comp.getUiScaleTransform().getScaleX();
         assertEquals((int)(scale*comp.getWidth()), comp.getRenderSurface().getWidth());
         assertEquals(1f, comp.getZValue(5, 5));
         assertFalse(comp.getMaterialShadersEnabled());
      }
      finally
      {
         EventQueue.invokeAndWait(frame::dispose);
      }
      assertFalse(comp.isInitialized());
   }

   @Test
   void renderComponentRendersAgainAfterTheRendererFailed() throws Exception
   {
      Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
      final RenderComponent comp = new RenderComponent();
      final int[] renders = {0};
      final JFrame frame = showInFrame(comp);
      try
      {
         EventQueue.invokeAndWait(() -> {
            comp.setRenderer((rw, vp) -> { throw new IllegalStateException("renderer failed"); });
            assertThrows(IllegalStateException.class, () -> comp.paint(null));
            comp.setRenderer((rw, vp) -> renders[0]++);
            comp.paint(null);
            assertEquals(1, renders[0]);
         });
      }
      finally
      {
         EventQueue.invokeAndWait(frame::dispose);
      }
   }

   @Test
   void renderBufferHoldsPixels()
   {
      final RenderBuffer buf = new RenderBuffer(new RenderWindow(null));
      buf.setSize(2, 3);
      final ByteBuffer src = ByteBuffer.allocateDirect(3*12);
      for (int i = 0; i < src.capacity(); i++)
         src.put(i, (byte)i);
      buf.setBuffer(src, 12);
      buf.render(new Viewport(0, 0, 2, 3));

      final ByteBuffer got = buf.getBuffer();
      assertEquals(2*3*4, got.capacity());
      for (int row = 0; row < 3; row++)
         for (int b = 0; b < 8; b++)
            assertEquals(src.get(row*12 + b), got.get(row*8 + b));
   }

   @Test
   void pausedRendersMergeIntoOneDirtyRegion()
   {
      final Viewport[] last = {null};
      final int[] count = {0};
      final ARenderCounter counter = new ARenderCounter() {
         @Override protected void forceRender(Viewport vp) { last[0] = vp; count[0]++; }
         @Override protected Viewport getFullVP() { return new Viewport(0, 0, 100, 50); }
      };
      counter.pauseRender();
      counter.pauseRender();
      counter.render(new Viewport(10, 10, 5, 5));
      counter.render(new Viewport(30, 0, 10, 5));
      counter.resumeRender();
      assertEquals(0, count[0]);
      counter.resumeRender();
      assertEquals(new Viewport(10, 0, 30, 15), last[0]);
      counter.pauseRender();
      counter.render();
      counter.resumeRender(false);
      counter.render(new Viewport(1, 2, 3, 4));
      assertEquals(2, count[0]);
      assertEquals(new Viewport(1, 2, 3, 4), last[0]);
   }
}

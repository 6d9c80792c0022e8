package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.image.Image;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import nb3d.NativeRenderer;

class ImageTest
{
   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   @Test
   void imageManagerCachesImageOnce() throws IOException
   {
      final ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
      final Image img = Image.load("cached.png", new ByteArrayStreamSrc(png.toByteArray()));

      assertFalse(NativeImageMgr.isRegistered("cached.png"));
      assertTrue(NativeImageMgr.cacheImage(img));
      assertTrue(NativeImageMgr.isRegistered("cached.png"));
      final NativeImage nimg = NativeImageMgr.getImage(img);
      assertSame(nimg, NativeImageMgr.getImage(img));
      assertSame(img, nimg.getBaseImage());
      assertEquals(List.of("cached.png"), NativeRenderer.prop(nimg.getKey(), "Filename"));
      assertTrue(NativeImage.getImageTypes(NativeImage.IIO_READ | NativeImage.IIO_WRITE).stream()
                    .anyMatch(t -> List.of(t.extensions).contains("png")));
   }
}

package melvotra.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageManagerTest
{
   @TempDir
   Path dir;

   @Test
   void getImageReadsSizeAndAlphaOfPngAndCachesIt() throws IOException
   {
      File png = dir.resolve("leaf.png").toFile();
      ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_ARGB), "PNG", png);
      File rgb = dir.resolve("wall.png").toFile();
      ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_3BYTE_BGR), "PNG", rgb);

      IImage img = ImageManager.getImage(png.getPath());
      assertEquals(7, img.getWidth());
      assertEquals(3, img.getHeight());
      assertTrue(img.hasTransparency());
      assertEquals(32, img.getBitsPerPixel());
      assertEquals(png.getPath(), img.getFilename());
      assertSame(img, ImageManager.getImage(png.getPath()));

      IImage opaque = ImageManager.getImage(rgb.getPath());
      assertFalse(opaque.hasTransparency());
      assertEquals(24, opaque.getBitsPerPixel());
      assertNull(ImageManager.getImage(dir.resolve("missing.png").toString()));
   }
}

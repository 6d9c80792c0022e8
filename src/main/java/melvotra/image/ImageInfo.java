package melvotra.image;

import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/** Reads the size, bits per pixel and transparency of an image from the head of its stream. */
public class ImageInfo {
   private InputStream d_in;
   private int d_width;
   private int d_height;
   private int d_bpp;
   private boolean d_transparent;

   public void setInput(InputStream in) {
      d_in = in;
   }

   /** Reads the image header; returns false if the stream holds no image format javax.imageio knows. */
   public boolean check() throws IOException {
      if (d_in == null) return false;
      try (ImageInputStream iis = ImageIO.createImageInputStream(d_in)) {
         if (iis == null) return false;
         Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
         if (!readers.hasNext()) return false;
         ImageReader reader = readers.next();
         try {
            reader.setInput(iis, true, true);
            d_width = reader.getWidth(0);
            d_height = reader.getHeight(0);
            ImageTypeSpecifier type = reader.getRawImageType(0);
            if (type == null) {
               Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
               type = types.hasNext() ? types.next() : null;
            }
            ColorModel cm = type != null ? type.getColorModel() : null;
            d_bpp = cm != null ? cm.getPixelSize() : 0;
            d_transparent = cm != null && cm.getTransparency() != Transparency.OPAQUE;
            return true;
         } finally {
            reader.dispose();
         }
      }
   }

   public int getWidth() { return d_width; }
   public int getHeight() { return d_height; }
   public int getBitsPerPixel() { return d_bpp; }
   public boolean hasTransparency() { return d_transparent; }
}

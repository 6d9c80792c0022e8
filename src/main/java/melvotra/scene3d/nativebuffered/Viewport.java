package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

/** A rectangle of a render surface, in pixels. */
public final class Viewport implements Serializable
{
   private static final long serialVersionUID = 1L;

   public final int x, y, width, height;

   public Viewport(int x, int y, int width, int height)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public boolean isEmpty()
   {
      return width <= 0 || height <= 0;
   }

   /** @return the smallest viewport holding both */
   public Viewport union(Viewport vp)
   {
      if (vp == null || vp.isEmpty())
         return this;
      if (isEmpty())
         return vp;
      final int x0 = Math.min(x, vp.x), y0 = Math.min(y, vp.y);
      return new Viewport(x0, y0, Math.max(x + width, vp.x + vp.width) - x0,
                          Math.max(y + height, vp.y + vp.height) - y0);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof Viewport v && v.x == x && v.y == y && v.width == width && v.height == height;
   }

   @Override
   public int hashCode()
   {
      return ((x*31 + y)*31 + width)*31 + height;
   }

   @Override
   public String toString()
   {
      return "Viewport[" + x + "," + y + " " + width + "x" + height + "]";
   }
}

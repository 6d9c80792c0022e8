package melvotra.scene3d.nativebuffered;

/**
 * Counts render pauses: renders asked for while paused are merged into one
 * dirty region, rendered when the last pause is resumed.
 */
public abstract class ARenderCounter
{
   private int d_pauseCount = 0;
   private Viewport d_dirty = null;

   protected abstract void forceRender(Viewport vp);

   protected abstract Viewport getFullVP();

   public synchronized void pauseRender()
   {
      d_pauseCount++;
   }

   public void resumeRender()
   {
      resumeRender(true);
   }

   public void resumeRender(boolean render)
   {
      final Viewport dirty;
      synchronized (this)
      {
         assert d_pauseCount > 0;
         if (--d_pauseCount > 0 || d_dirty == null)
            return;
         dirty = d_dirty;
         d_dirty = null;
      }
      if (render)
         forceRender(dirty);
   }

   public void render()
   {
      render(getFullVP());
   }

   public void render(Viewport vp)
   {
      synchronized (this)
      {
         if (d_pauseCount > 0)
         {
            d_dirty = d_dirty == null ? vp : d_dirty.union(vp);
            return;
         }
      }
      forceRender(vp);
   }
}

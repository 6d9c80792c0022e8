package melvotra.scene3d;

import melvotra.util.theTimer;

/** Measures frames per second from start()/stop() pairs, averaged over the last second or so. */
public class FPSTimer {
   private static final double WINDOW = 1.0;

   private final theTimer d_clock = new theTimer();
   private double d_frameStart = -1;
   private double d_windowStart = 0;
   private int d_frames = 0;
   private double d_fps = 0;

   public synchronized void start() {
      d_frameStart = d_clock.curr();
   }

   public synchronized void stop() {
      if (d_frameStart < 0) return;
      double now = d_clock.curr();
      d_frameStart = -1;
      d_frames++;
      double span = now - d_windowStart;
      if (span >= WINDOW) {
         d_fps = d_frames / span;
         d_frames = 0;
         d_windowStart = now;
      }
   }

   /** Frames finished per second of wall time, or 0 before the first second has passed. */
   public synchronized double getFPS() {
      return d_fps;
   }
}

package melvotra.animate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

class AnimSessionTest
{
   /** Advances the session's time by dt per tick (scaled), wrapping at the range end when looping. */
   static class Clock implements IAnimator
   {
      final double dt;
      Clock(double dt) { this.dt = dt; }

      @Override public boolean update(IAnimSession s)
      {
         if (s.get(IAnimSession.STATE) != IAnimSession.State.PLAYING) return true;
         double[] range = s.get(IAnimSession.TIME_RANGE);
         double t = s.get(IAnimSession.TIME) + dt * s.get(IAnimSession.TIME_SCALE);
         if (t > range[1])
         {
            if (!s.get(IAnimSession.TIME_LOOP))
            {
               s.set(IAnimSession.TIME, range[1]);
               s.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
               return true;
            }
            t = range[0] + (t - range[1]);
         }
         s.set(IAnimSession.TIME, t);
         return false;
      }
   }

   @Test
   void animateAdvancesTimeThroughAnimatorsAndLoops()
   {
      AnimSession session = new AnimSession();
      List<Object> fired = new ArrayList<>();
      session.getEvents().addObserver((IEventObserver)(Events evts) ->
         fired.addAll(evts.getEvents(IAnimSession.class).getChangedObjs()));
      List<IAnimSession> woken = new ArrayList<>();
      session.addListener(woken::add);

      session.setTimeRange(0, 1);
      assertEquals(1, woken.size());
      Clock clock = new Clock(0.4);
      session.addAnimator(clock);
      session.addAnimator(clock);
      assertEquals(1, session.getAnimators().size());

      assertTrue(session.animate());
      assertEquals(0.0, session.get(IAnimSession.TIME));

      session.set(IAnimSession.STATE, IAnimSession.State.PLAYING);
      fired.clear();
      assertFalse(session.animate());
      assertFalse(session.animate());
      assertEquals(0.8, session.get(IAnimSession.TIME), 1e-12);
      assertTrue(fired.contains(session));
      assertFalse(session.isAnimating());

      session.set(IAnimSession.TIME_LOOP, true);
      session.animate();
      assertEquals(0.2, session.get(IAnimSession.TIME), 1e-12);

      session.set(IAnimSession.TIME_LOOP, false);
      session.animate();
      session.animate();
      assertTrue(session.animate());
      assertEquals(1.0, session.get(IAnimSession.TIME), 1e-12);
      assertEquals(IAnimSession.State.PAUSED, session.get(IAnimSession.STATE));
      assertArrayEquals(new double[] {0, 1}, session.get(IAnimSession.TIME_RANGE));
   }

   @Test
   void frameSrcInterpolatesBetweenKeyframes()
   {
      DefaultFrameSrc<String> src = new DefaultFrameSrc<>();
      assertNull(src.getFrames(1));
      src.addFrame(2, "b");
      src.addFrame(0, "a");
      src.computeFrame(4, (t, old) -> old == null ? "c" : old + "!");
      assertEquals(0.0, src.getTimeRange().v1);
      assertEquals(4.0, src.getTimeRange().v2);

      InterpInfo<String> mid = src.getFrames(3);
      assertEquals("b", mid.frame1());
      assertEquals("c", mid.frame2());
      assertEquals(0.5, mid.interpT(), 1e-12);
      InterpInfo<String> exact = src.getFrames(2);
      assertEquals("b", exact.frame1());
      assertEquals(0, exact.interpT());
      InterpInfo<String> after = src.getFrames(9);
      assertEquals("c", after.frame1());
      assertEquals("c", after.frame2());
      assertEquals("a", src.getFrames(-1).frame1());
   }
}

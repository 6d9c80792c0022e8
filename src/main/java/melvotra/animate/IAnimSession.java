package melvotra.animate;

import java.util.List;

import melvotra.util.RProp;
import melvotra.util.RWProp;

/** A clock shared by animators: its time, range, speed, loop and play state are observable properties. */
public interface IAnimSession {
   enum State { PAUSED, PLAYING }

   RWProp<State> STATE = new RWProp<>("anim.state", State.PAUSED);
   RWProp<Double> TIME = new RWProp<>("anim.time", 0.0);
   RWProp<double[]> TIME_RANGE = new RWProp<>("anim.timeRange", new double[] {0, 1});
   RWProp<Double> TIME_SCALE = new RWProp<>("anim.timeScale", 1.0);
   RWProp<Boolean> TIME_LOOP = new RWProp<>("anim.timeLoop", false);

   <T> T get(RProp<T> prop);
   <T> void set(RWProp<T> prop, T val);

   void addAnimator(IAnimator animator);
   void removeAnimator(IAnimator animator);
   List<IAnimator> getAnimators();

   void wakeUp();
   double getFPS();
}

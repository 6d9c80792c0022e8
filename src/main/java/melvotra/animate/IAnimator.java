package melvotra.animate;

public interface IAnimator {
   /** Advances this animator by one tick of the session; returns true when it has nothing more to animate. */
   boolean update(IAnimSession session);
}

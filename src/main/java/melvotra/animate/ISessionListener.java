package melvotra.animate;

public interface ISessionListener {
   /** Called once when a change is posted to a sleeping session, so that it can be woken up to animate. */
   void eventPosted(IAnimSession session);
}

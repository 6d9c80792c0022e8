package melvotra.util;

/** Is told of the changes of the {@link IObservable}s it observes. */
public interface IObserver {
   void update(IObservable source, Object event);
}

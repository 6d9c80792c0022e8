package melvotra.util;

/** An object whose changes can be observed. */
public interface IObservable {
   /** @param weakRef whether the observer is held by a weak reference only */
   void addObserver(IObserver observer, boolean weakRef);

   void deleteObserver(IObserver observer);
}

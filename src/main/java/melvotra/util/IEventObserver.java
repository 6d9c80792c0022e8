package melvotra.util;

/** Is told of the events recorded in an {@link Events} collection when they are fired. */
public interface IEventObserver {
   void update(Events events);
}

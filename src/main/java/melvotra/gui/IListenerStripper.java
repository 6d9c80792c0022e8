package melvotra.gui;

/**
 * Holds listeners removed from a component, to put them back.
 */
public interface IListenerStripper {
   void restore();
}

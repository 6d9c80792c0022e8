package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;

import melvotra.util.IObservable;
import melvotra.util.IObserver;

/**
 * Relays changes of several components to the observers of a panel.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements ActionListener, PropertyChangeListener, IObserver {

   /** Tells the observers that something changed, with the event. */
   public void touch(Object event) {
      setChanged();
      notifyObservers(event);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      touch(e);
   }

   @Override
   public void update(IObservable source, Object event) {
      touch(event);
   }

   @Override
   public void propertyChange(PropertyChangeEvent e) {
      touch(e);
   }
}

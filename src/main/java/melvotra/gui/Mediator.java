package melvotra.gui;

import melvotra.util.Events;

/** Coordinates the objects of a domain through a shared {@link Events} collection. */
public abstract class Mediator {
   private Events d_events;

   public Events getEvents() {
      return d_events;
   }

   public void setEvents(Events events) {
      d_events = events;
   }

   public void pauseUpdates() {
      d_events.pause();
   }

   public void pauseUpdates(boolean listenToEvents) {
      d_events.pause(listenToEvents);
   }

   public boolean resumeUpdates() {
      return d_events.resume();
   }
}

package melvotra.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A status message that notifies its listeners when it changes.
 */
public class guiStatusMessage {
   private final List<guiStatusMessageListener> d_listeners = new CopyOnWriteArrayList<>();
   private String d_message = "";

   public void addStatusListener(guiStatusMessageListener l) {
      d_listeners.add(l);
   }

   public void removeStatusListener(guiStatusMessageListener l) {
      d_listeners.remove(l);
   }

   public void setMessage(String message) {
      String old = d_message;
      d_message = message;
      for (guiStatusMessageListener l : d_listeners) {
         l.statusMessageChanged(old, message);
      }
   }
}

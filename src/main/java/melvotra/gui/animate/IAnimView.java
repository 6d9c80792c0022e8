package melvotra.gui.animate;

import javax.swing.JComponent;

import melvotra.util.IEventObserver;

/** A view of an animation session: a panel that follows the session's state. */
public interface IAnimView extends IEventObserver {
   JComponent getViewUI();
   void sync();
   void connect();
   void disconnect();
}

package melvotra.util;

import java.util.Observable;

/** An {@link Observable} to hold as a member, whose owner may mark it changed. */
@SuppressWarnings("deprecation")
public class ObservableMediator extends Observable {
   @Override
   public synchronized void setChanged() {
      super.setChanged();
   }
}

package melvotra.util;

/** Base of the event records. */
public abstract class AEventRec<T> implements IEventRecord<T> {
   /** @return whether any object was added, removed or changed */
   public boolean isModified() {
      return hasAddedObjs() || hasRemovedObjs() || !getChangedObjs().isEmpty();
   }
}

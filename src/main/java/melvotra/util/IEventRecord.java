package melvotra.util;

import java.util.Set;

/** The objects added, removed and changed (with what changed) since the last notification. */
public interface IEventRecord<T> {
   Set<T> getAddedObjs();

   Set<T> getRemovedObjs();

   Set<T> getChangedObjs();

   default boolean hasAddedObjs() {
      return !getAddedObjs().isEmpty();
   }

   default boolean hasRemovedObjs() {
      return !getRemovedObjs().isEmpty();
   }

   /** @return whether the object was changed */
   boolean isChanged(Object obj);

   /** @return whether the object was changed with the given change */
   boolean isChanged(Object obj, Object change);

   /** @return whether any object was changed with the given change */
   boolean containsChange(Object change);
}

package melvotra.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records the events of the objects of one type. An object added and then removed before the
 * notification leaves no trace; changes of added or removed objects are not recorded.
 */
public class EventChannel<T> extends AEventRec<T> {
   private final Class<T> d_type;
   private final Set<T> d_added;
   private final Set<T> d_removed;
   private final Map<T, Set<Object>> d_changes;

   public EventChannel(Class<T> type, boolean identityHashes) {
      d_type = type;
      d_added = identityHashes ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
      d_removed = identityHashes ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
      d_changes = identityHashes ? new LinkedIdentityHashMap<>() : new LinkedHashMap<>();
   }

   public Class<T> getObjectType() {
      return d_type;
   }

   /** @return whether the record was modified */
   @SuppressWarnings("unchecked")
   public boolean added(Object obj) {
      T o = (T)obj;
      if (d_removed.remove(o)) {
         d_changes.computeIfAbsent(o, k -> new LinkedHashSet<>()).add(Events.EVT_GENERAL);
         return true;
      }
      return d_added.add(o);
   }

   /** @return whether the record was modified */
   @SuppressWarnings("unchecked")
   public boolean removed(Object obj) {
      T o = (T)obj;
      d_changes.remove(o);
      if (d_added.remove(o))
         return true;
      return d_removed.add(o);
   }

   /**
    * @param changes what changed; none means a general change ({@link Events#EVT_GENERAL})
    * @return whether the record was modified
    */
   @SuppressWarnings("unchecked")
   public boolean changed(Object obj, Object... changes) {
      T o = (T)obj;
      if (d_added.contains(o) || d_removed.contains(o))
         return false;
      Set<Object> objChanges = d_changes.get(o);
      boolean modified = objChanges == null;
      if (modified)
         d_changes.put(o, objChanges = new LinkedHashSet<>());
      if (changes.length == 0)
         return objChanges.add(Events.EVT_GENERAL) || modified;
      for (Object change : changes)
         modified |= objChanges.add(change);
      return modified;
   }

   /** Clears the record once its events were sent. */
   public void eventDispatched() {
      d_added.clear();
      d_removed.clear();
      d_changes.clear();
   }

   /** @return the changes of each changed object */
   public Map<T, Set<Object>> getChanges() {
      return Collections.unmodifiableMap(d_changes);
   }

   @Override
   public Set<T> getAddedObjs() {
      return Collections.unmodifiableSet(d_added);
   }

   @Override
   public Set<T> getRemovedObjs() {
      return Collections.unmodifiableSet(d_removed);
   }

   @Override
   public Set<T> getChangedObjs() {
      return Collections.unmodifiableSet(d_changes.keySet());
   }

   @Override
   public boolean isChanged(Object obj) {
      return d_changes.containsKey(obj);
   }

   @Override
   public boolean isChanged(Object obj, Object change) {
      Set<Object> changes = d_changes.get(obj);
      return changes != null && changes.contains(change);
   }

   @Override
   public boolean containsChange(Object change) {
      for (Set<Object> changes : d_changes.values())
         if (changes.contains(change)) return true;
      return false;
   }

   @Override
   public String toString() {
      return "[added=" + d_added + ", removed=" + d_removed + ", changed=" + d_changes + "]";
   }
}

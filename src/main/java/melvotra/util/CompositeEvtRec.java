package melvotra.util;

import java.util.Collections;
import java.util.Set;

/** The events of several channels seen as one record. */
public class CompositeEvtRec<T> extends AEventRec<T> {
   private final Set<EventChannel<? extends T>> d_channels;

   public CompositeEvtRec(Set<EventChannel<? extends T>> channels) {
      d_channels = channels;
   }

   private interface SetGetter {
      Set<?> get(EventChannel<?> channel);
   }

   @SuppressWarnings("unchecked")
   private Set<T> union(SetGetter getter) {
      Set<T> result = new LinkedIdentityHashSet<>();
      for (EventChannel<? extends T> channel : d_channels)
         result.addAll((Set<T>)getter.get(channel));
      return Collections.unmodifiableSet(result);
   }

   @Override
   public Set<T> getAddedObjs() {
      return union(EventChannel::getAddedObjs);
   }

   @Override
   public Set<T> getRemovedObjs() {
      return union(EventChannel::getRemovedObjs);
   }

   @Override
   public Set<T> getChangedObjs() {
      return union(EventChannel::getChangedObjs);
   }

   @Override
   public boolean hasAddedObjs() {
      return d_channels.stream().anyMatch(EventChannel::hasAddedObjs);
   }

   @Override
   public boolean hasRemovedObjs() {
      return d_channels.stream().anyMatch(EventChannel::hasRemovedObjs);
   }

   @Override
   public boolean isChanged(Object obj) {
      return d_channels.stream().anyMatch(c -> c.isChanged(obj));
   }

   @Override
   public boolean isChanged(Object obj, Object change) {
      return d_channels.stream().anyMatch(c -> c.isChanged(obj, change));
   }

   @Override
   public boolean containsChange(Object change) {
      return d_channels.stream().anyMatch(c -> c.containsChange(change));
   }
}

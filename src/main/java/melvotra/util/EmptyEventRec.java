package melvotra.util;

import java.util.Collections;
import java.util.Set;

/** The record of no events. */
public final class EmptyEventRec<T> extends AEventRec<T> {
   @SuppressWarnings("rawtypes")
   public static final EmptyEventRec INSTANCE = new EmptyEventRec();

   private EmptyEventRec() {}

   @Override
   public Set<T> getAddedObjs() {
      return Collections.emptySet();
   }

   @Override
   public Set<T> getRemovedObjs() {
      return Collections.emptySet();
   }

   @Override
   public Set<T> getChangedObjs() {
      return Collections.emptySet();
   }

   @Override
   public boolean isChanged(Object obj) {
      return false;
   }

   @Override
   public boolean isChanged(Object obj, Object change) {
      return false;
   }

   @Override
   public boolean containsChange(Object change) {
      return false;
   }
}

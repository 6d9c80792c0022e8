package melvotra.gui;

import java.util.function.Predicate;

/**
 * Holds the enabled and modified state of an ITeciComponent.
 */
public class TeciComponentProxy {
   private final ITeciComponent d_comp;
   private boolean d_enabled = true;
   private boolean d_modified = false;
   private Predicate<ITeciComponent> d_filter;

   public TeciComponentProxy(ITeciComponent comp) {
      d_comp = comp;
   }

   public boolean isEnabled() {
      return d_enabled && (d_filter == null || d_filter.test(d_comp));
   }

   public void setEnabled(boolean enabled) {
      d_enabled = enabled;
      d_comp.updateEnabled();
   }

   public boolean isEnabledSet() {
      return d_enabled;
   }

   public void setEnabledFilter(Predicate<ITeciComponent> filter) {
      d_filter = filter;
      d_comp.updateEnabled();
   }

   public Predicate<ITeciComponent> getEnabledFilter() {
      return d_filter;
   }

   public boolean isModified() {
      return d_modified;
   }

   public void setModified(boolean modified) {
      d_modified = modified;
   }
}

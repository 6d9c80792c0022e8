package melvotra.gui;

import java.util.function.Predicate;

/**
 * A component whose enabled state is the state set on it, further restricted
 * by an optional filter.
 */
public interface ITeciComponent extends Modifiable {
   boolean isEnabled();

   void setEnabled(boolean enabled);

   /** The enabled state last set, before the filter. */
   boolean isEnabledSet();

   void setEnabledFilter(Predicate<ITeciComponent> filter);

   Predicate<ITeciComponent> getEnabledFilter();

   /** Applies the current enabled state to the component. */
   void updateEnabled();
}

package melvotra.geometry.manip;

import java.util.function.Consumer;

/**
 * A geometry that offers handles for manipulation.
 */
public interface IManipulatable {
   public void generateManipHandles(Consumer<? super IHandle> handles);
}

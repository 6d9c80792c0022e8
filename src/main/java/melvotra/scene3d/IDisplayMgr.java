package melvotra.scene3d;

import java.util.Collection;

/**
 * Keeps the displays of objects in a scene: adding creates an object's display, updating rebuilds it,
 * and addToScene/removeFromScene show or hide an existing display without dropping it.
 */
public interface IDisplayMgr<T>
{
   void addDisplays(Collection<? extends T> objs);

   void removeDisplays(Collection<? extends T> objs);

   void updateDisplays(Collection<? extends T> objs);

   void addToScene(Collection<? extends T> objs);

   void removeFromScene(Collection<? extends T> objs);
}

package melvotra.geometry.objs.elem;

import javax.vecmath.Vector3d;

/** Builders of the standard elements. */
public class ElementBuilders
{
   public static ElementBuilder<Vector3d> normal()
   {
      return new ElementBuilder<>(Elements.NO_NORMAL);
   }

   public static ElementBuilder<Boolean> crease()
   {
      return new ElementBuilder<>(Elements.ALL_CREASE);
   }
}

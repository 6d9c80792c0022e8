package melvotra.scene3d.geom;

import melvotra.units.UnitDouble;

/** A named, editable material whose textures span a given size in the model. */
public interface IAdvancedMaterial extends IMaterial, Cloneable
{
   String getName();

   void setAttributes(IMatAttrs attrs);

   /** Model width one repeat of the material's textures covers. */
   UnitDouble getWidth();

   /** Model height one repeat of the material's textures covers. */
   UnitDouble getHeight();

   void setSize(UnitDouble width, UnitDouble height);

   IAdvancedMaterial clone();
}

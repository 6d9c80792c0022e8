package melvotra.scene3d.geom;

/** A material: the attributes primitives are drawn with. */
public interface IMaterial
{
   IMatAttrs getAttributes();
}

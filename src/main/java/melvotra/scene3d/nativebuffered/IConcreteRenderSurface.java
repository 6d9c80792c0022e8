package melvotra.scene3d.nativebuffered;

/** A render surface with its own pixels and depth buffer. */
public interface IConcreteRenderSurface extends IRenderSurface
{
   /** @return the depth buffer value at the given surface pixel, 1 where nothing was drawn */
   public float getZValue(int sx, int sy);
}

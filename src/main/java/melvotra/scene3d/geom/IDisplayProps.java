package melvotra.scene3d.geom;

/** Display settings (of a view or renderer) that displayable sources may adapt their geometry to. */
public interface IDisplayProps
{
}

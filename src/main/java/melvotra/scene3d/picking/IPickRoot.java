package melvotra.scene3d.picking;

/** The source of pickable objects of a view. */
public interface IPickRoot
{
   /** Returns the session to pick with; the caller begins and ends it. */
   IPickSession beginPicking();
}

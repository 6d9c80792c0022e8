package melvotra.scene3d.picking;

/** Thrown by a pick collector to stop picking the current object. */
public class CancelObjectPicking extends RuntimeException
{
   private static final long serialVersionUID = 1L;
}

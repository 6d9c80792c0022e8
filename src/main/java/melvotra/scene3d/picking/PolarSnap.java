package melvotra.scene3d.picking;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Infers points on the lines through a basis point at every multiple of an angle about an axis. */
public class PolarSnap extends OrthoSnap
{
   private final Vector3d[] d_dirs;

   /** @param ref direction at angle 0, perpendicular to axis */
   public PolarSnap(Point3d basis, Vector3d axis, Vector3d ref, double angleRad)
   {
      super(basis);
      int n = Math.max(1, (int)Math.round(Math.PI / angleRad));
      d_dirs = new Vector3d[n];
      Matrix3d rot = new Matrix3d();
      for (int i = 0; i < n; i++)
      {
         rot.set(new AxisAngle4d(axis, i * angleRad));
         d_dirs[i] = new Vector3d(ref);
         rot.transform(d_dirs[i]);
      }
   }

   @Override
   protected Vector3d[] getDirections()
   {
      return d_dirs;
   }
}

package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A 3-D curve parameterised by t in 0..1.
 */
public interface IParametric3D {
   public boolean isLinear();

   public boolean isFinite();

   public Point3d get(double t);

   public Vector3d getTangent(double t);

   public double length();

   public IParametric3D transform(Matrix4d xform);

   public double getClosestT(Point3d point);

   /** The t of each intersection with the plane. */
   public double[] getIsects(Plane3d plane, double tol);

   /** The curve projected onto the plane, in the plane's local coordinates given by wlXform. */
   public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform);

   /** The curve transformed by xform, dropping z. */
   public IParametric2D transform2D(Matrix4d xform);

   public IParametric3D reverse();

   /** The part from t1 to t2 (reversed if t2 &lt; t1). */
   public IParametric3D trim(double t1, double t2);
}

package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A ray of finite length: origin + t * dir for t in 0..length, dir being a unit vector (t is a distance).
 */
public class Ray3d {
   public final Point3d origin;
   public final Vector3d dir;
   public final double length;

   public Ray3d(Point3d origin, Vector3d dir, double length) {
      this.origin = origin;
      this.dir = dir;
      this.length = length;
   }

   /** The ray from p1 to p2. */
   public Ray3d(Point3d p1, Point3d p2) {
      this(p1, Util3D.vector(p1, p2), p1.distance(p2));
      if (length > 0) {
         dir.scale(1 / length);
      }
   }

   public Point3d p1() {
      return new Point3d(origin);
   }

   public Point3d p2() {
      return get(length);
   }

   /** The point at distance t along the ray. */
   public Point3d get(double t) {
      return Util3D.linePoint(origin, dir, t);
   }

   public Point3d evaluate(double t) {
      return get(t);
   }

   /** The distance along the ray of the point on its line nearest p. */
   public double distance(Point3d p) {
      return Util3D.dot(dir, Util3D.vector(origin, p));
   }

   @Override
   public String toString() {
      return "Ray3d[" + origin + " + t * " + dir + ", t <= " + length + "]";
   }
}

package melvotra.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Parameter clamping and matrix helpers.
 */
public class Util {

   public static double clampT(double t, double min, double max) {
      return t < min ? min : (t > max ? max : t);
   }

   public static float clampT(float t, float min, float max) {
      return t < min ? min : (t > max ? max : t);
   }

   /** Clamps each of ts to min..max, in place. */
   public static void clampTs(double[] ts, double min, double max) {
      for (int m = 0; m < ts.length; ++m) {
         ts[m] = clampT(ts[m], min, max);
      }
   }

   /** Returns t clamped to min..max if it lies within tol of that range, and NaN otherwise. */
   public static double clampTIfValid(double t, double min, double max, double tol) {
      return checkRange(min, max, t, tol) ? clampT(t, min, max) : Double.NaN;
   }

   /** Clamps each of ts to min..max, in place; false if any lies further than tol outside that range. */
   public static boolean clampTIfValid(double[] ts, double min, double max, double tol) {
      for (int m = 0; m < ts.length; ++m) {
         ts[m] = clampTIfValid(ts[m], min, max, tol);
         if (Double.isNaN(ts[m])) {
            return false;
         }
      }
      return true;
   }

   /** The range t1..t2 in increasing order, clamped to 0..1. */
   public static double[] clampTRange(double t1, double t2) {
      return new double[] { clampT(Math.min(t1, t2), 0, 1), clampT(Math.max(t1, t2), 0, 1) };
   }

   /** True if t lies within min - tol .. max + tol. */
   public static boolean checkRange(double min, double max, double t, double tol) {
      return t >= min - tol && t <= max + tol;
   }

   /**
    * Sets lx and ly to unit axes with lx, ly, normal right handed: ly is the projection of the world z axis
    * (of the y axis for planes facing up or down), so horizontal planes keep the world x and y.
    */
   public static void constructOrthogonalAxes(Vector3d normal, Vector3d lx, Vector3d ly) {
      Vector3d n = new Vector3d(normal);
      n.normalize();
      Vector3d ref = Math.abs(n.z) < 0.9 ? Util3D.VEC3D_ZPOS : Util3D.VEC3D_YPOS;
      ly.scaleAdd(-n.dot(ref), n, ref);
      ly.normalize();
      lx.cross(ly, n);
   }

   /** The transform from the plane's local frame (the plane is z = 0, see constructOrthogonalAxes) to the world. */
   public static Matrix4d getLocalToWorldXform(Plane3d plane) {
      Vector3d lx = new Vector3d(), ly = new Vector3d();
      Vector3d n = plane.getNormal();
      n.normalize();
      constructOrthogonalAxes(n, lx, ly);
      Point3d o = plane.normalize().projectOntoPlane(new Point3d());
      return new Matrix4d(lx.x, ly.x, n.x, o.x, lx.y, ly.y, n.y, o.y, lx.z, ly.z, n.z, o.z, 0, 0, 0, 1);
   }

   public static Matrix4d getWorldToLocalXform(Plane3d plane) {
      Matrix4d xform = getLocalToWorldXform(plane);
      xform.invert();
      return xform;
   }

   /** The local z = 0 plane of a local to world transform, in world coordinates. */
   public static Plane3d getPlane(Matrix4d lwXform) {
      Vector3d n = new Vector3d(0, 0, 1);
      lwXform.transform(n);
      n.normalize();
      Point3d o = new Point3d();
      lwXform.transform(o);
      return new Plane3d(n, o);
   }

   public static Matrix4d translateMat(double x, double y, double z) {
      Matrix4d m = new Matrix4d();
      m.setIdentity();
      m.setTranslation(new Vector3d(x, y, z));
      return m;
   }

   /** Rotation by angle (radians) about the axis (x, y, z) through the origin. */
   public static Matrix4d rotMat(double x, double y, double z, double angle) {
      Matrix4d m = new Matrix4d();
      m.set(new AxisAngle4d(x, y, z, angle));
      return m;
   }

   public static Matrix4d scaleMat(double x, double y, double z) {
      return new Matrix4d(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
   }
}

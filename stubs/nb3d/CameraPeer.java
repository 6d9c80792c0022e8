// Stands in for the camera of the native renderer (not available on this host):
// keeps the camera state and computes its matrices and conversions with javax.vecmath.
package nb3d;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Coordinate systems, from CS_SCREEN (0) to CS_MODEL (4): screen (projection
 * divided by w, depth mapped to 0..1, then the 2D zoom applied), projection
 * (clip coordinates), eye (camera at the origin looking down -z), world (the
 * custom transform, if any, maps it into the camera's frame), model (= world).
 * Projections are scaled by height only: the field of view or the world height
 * spans y from -1 to 1 and the viewport decides the x extent.
 */
final class CameraPeer extends NativeRenderer.Peer
{
   private final boolean d_perspective;
   private Point3d d_pos = new Point3d(0, 0, 1), d_ref = new Point3d();
   private Vector3d d_up = new Vector3d(0, 1, 0);
   private double d_near = 0.1, d_far = 1000, d_fov = Math.toRadians(45), d_height = 1;
   private double d_zoom = 1;
   private Vector2d d_zoomOffset = new Vector2d();
   private Matrix4d d_custom;
   private CameraPeer d_copyOf;

   CameraPeer(int classKey, int key, boolean perspective)
   {
      super(classKey, key);
      d_perspective = perspective;
   }

   private CameraPeer src()
   {
      return d_copyOf == null ? this : d_copyOf.src();
   }

   /** Takes over the state of the camera copied, ending the copy. */
   private void detach()
   {
      final CameraPeer s = src();
      if (s == this)
         return;
      d_pos = new Point3d(s.d_pos);
      d_ref = new Point3d(s.d_ref);
      d_up = new Vector3d(s.d_up);
      d_near = s.d_near;
      d_far = s.d_far;
      d_fov = s.d_fov;
      d_height = s.d_height;
      d_zoom = s.d_zoom;
      d_zoomOffset = new Vector2d(s.d_zoomOffset);
      d_custom = s.d_custom == null ? null : new Matrix4d(s.d_custom);
      d_copyOf = null;
   }

   @Override
   boolean exec(String method, List<Object> a, NativeRenderer.Out out)
   {
      final CameraPeer s = src();
      if (method.startsWith("set") || method.startsWith("zoom") || method.equals("fitClipping"))
         detach();
      switch (method)
      {
         case "setPositionInfo" -> { d_pos = p3(a, 0); d_ref = p3(a, 3); d_up = new Vector3d(p3(a, 6)); }
         case "getPositionInfo" -> out.doubles(s.d_pos.x, s.d_pos.y, s.d_pos.z, s.d_ref.x, s.d_ref.y, s.d_ref.z, s.d_up.x, s.d_up.y, s.d_up.z);
         case "setPosition" -> d_pos = p3(a, 0);
         case "setReference" -> d_ref = p3(a, 0);
         case "setUp" -> d_up = new Vector3d(p3(a, 0));
         case "setCustomTransform" -> d_custom = (Boolean)a.get(0) ? matrix(a, 1) : null;
         case "getCustomTransform" -> {
            out.bool(s.d_custom != null);
            if (s.d_custom != null)
               out.matrix(s.d_custom);
         }
         case "worldToView" -> out.vec4(s.xform(3, 2, v4(a)));
         case "viewToWorld" -> out.vec4(s.xform(2, 3, v4(a)));
         case "worldToScreen" -> out.point(s.xform(3, 0, v4(a)));
         case "screenToWorld" -> out.point(s.xform(0, 3, v3(a)));
         case "viewToScreen" -> out.point(s.xform(2, 0, v4(a)));
         case "screenToView" -> out.point(s.xform(0, 2, v3(a)));
         case "worldToCamera" -> out.vec4(s.unzoomed(3, v4(a)));
         case "screenToCamera" -> out.point(s.unzoomed(0, v3(a)));
         case "getMatrix" -> out.matrix(s.matrix((Integer)a.get(0), (Integer)a.get(1)));
         case "setCopyCam" -> d_copyOf = (CameraPeer)NativeRenderer.peer(a.get(0));
         case "setClip" -> { d_near = d(a, 0); d_far = d(a, 1); }
         case "getClip" -> out.doubles(s.d_near, s.d_far);
         case "zoomAboutPoint" -> zoom(d(a, 0), zoomed(d(a, 1), d(a, 2)));
         case "zoom" -> {
            d_zoom *= d(a, 0);
            d_zoomOffset.set(-d_zoom*d(a, 1), -d_zoom*d(a, 2));
         }
         case "setZoom" -> {
            d_zoom = d(a, 0);
            d_zoomOffset.set(d(a, 1)*(1 - d_zoom), d(a, 2)*(1 - d_zoom));
         }
         case "getZoom" -> {
            final double f = Math.abs(1 - s.d_zoom) < 1e-12 ? 0 : 1/(1 - s.d_zoom);
            out.doubles(s.d_zoom, s.d_zoomOffset.x*f, s.d_zoomOffset.y*f);
         }
         case "fitClipping" -> fitClipping(p3(a, 0), p3(a, 3), d(a, 6));
         case "setHeight" -> d_height = d(a, 0);
         case "getHeight" -> out.doubles(s.d_height);
         case "setFOV" -> d_fov = d(a, 0);
         case "getFOV" -> out.doubles(s.d_fov);
         default -> { return false; }
      }
      return true;
   }

   /** Scales the screen by f about the screen point sc. */
   private void zoom(double f, Vector2d sc)
   {
      d_zoom *= f;
      d_zoomOffset.scale(f);
      sc.scale(1 - f);
      d_zoomOffset.add(sc);
   }

   private Vector2d zoomed(double x, double y)
   {
      return new Vector2d(d_zoom*x + d_zoomOffset.x, d_zoom*y + d_zoomOffset.y);
   }

   private void fitClipping(Point3d min, Point3d max, double tol)
   {
      final Matrix4d we = matrix(3, 2);
      double dmin = Double.POSITIVE_INFINITY, dmax = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < 8; i++)
      {
         final Point3d c = new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
         we.transform(c);
         dmin = Math.min(dmin, -c.z);
         dmax = Math.max(dmax, -c.z);
      }
      final double margin = (dmax - dmin)*tol + 1e-6*Math.max(1, Math.abs(dmax));
      d_near = dmin - margin;
      d_far = dmax + margin;
      if (d_perspective)
      {
         if (d_far <= 0)
            d_far = 1;
         d_near = Math.max(d_near, d_far*1e-4);
      }
   }

   private Matrix4d lookAt()
   {
      final Vector3d f = new Vector3d(), s = new Vector3d(), u = new Vector3d();
      f.sub(d_ref, d_pos);
      f.normalize();
      s.cross(f, d_up);
      s.normalize();
      u.cross(s, f);
      final Vector3d p = new Vector3d(d_pos);
      return new Matrix4d(s.x, s.y, s.z, -s.dot(p),
                          u.x, u.y, u.z, -u.dot(p),
                          -f.x, -f.y, -f.z, f.dot(p),
                          0, 0, 0, 1);
   }

   private Matrix4d projection()
   {
      final double n = d_near, f = d_far;
      if (d_perspective)
      {
         final double c = 1/Math.tan(0.5*d_fov);
         return new Matrix4d(c, 0, 0, 0, 0, c, 0, 0, 0, 0, (f + n)/(n - f), 2*f*n/(n - f), 0, 0, -1, 0);
      }
      final double h = 2/d_height;
      return new Matrix4d(h, 0, 0, 0, 0, h, 0, 0, 0, 0, -2/(f - n), -(f + n)/(f - n), 0, 0, 0, 1);
   }

   private static final Matrix4d DEPTH = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0.5, 0.5, 0, 0, 0, 1);

   /** @return the matrix from coordinate system cs to the next one towards the screen */
   private Matrix4d step(int cs, boolean zoom)
   {
      final Matrix4d m = new Matrix4d();
      switch (cs)
      {
         case 1 -> {
            m.set(DEPTH);
            if (zoom)
               m.mul(new Matrix4d(d_zoom, 0, 0, d_zoomOffset.x, 0, d_zoom, 0, d_zoomOffset.y, 0, 0, 1, 0, 0, 0, 0, 1), m);
         }
         case 2 -> m.set(projection());
         case 3 -> {
            m.set(lookAt());
            if (d_custom != null)
               m.mul(d_custom);
         }
         default -> m.setIdentity();
      }
      return m;
   }

   private Matrix4d matrix(int from, int to, boolean zoom)
   {
      final Matrix4d m = new Matrix4d();
      m.setIdentity();
      for (int cs = Math.min(from, to) + 1; cs <= Math.max(from, to); cs++)
         m.mul(step(cs, zoom));
      if (from < to)
         m.invert();
      return m;
   }

   Matrix4d matrix(int from, int to)
   {
      return matrix(from, to, true);
   }

   private Vector4d xform(int from, int to, Vector4d v)
   {
      matrix(from, to).transform(v);
      return v;
   }

   /** @return v in screen coordinates without the zoom */
   private Vector4d unzoomed(int from, Vector4d v)
   {
      final Matrix4d m = matrix(3, 0, false);
      if (from == 0)
         m.mul(matrix(0, 3));
      m.transform(v);
      return v;
   }

   private static double d(List<Object> a, int i)
   {
      return ((Number)a.get(i)).doubleValue();
   }

   private static Point3d p3(List<Object> a, int i)
   {
      return new Point3d(d(a, i), d(a, i + 1), d(a, i + 2));
   }

   private static Vector4d v4(List<Object> a)
   {
      return new Vector4d(d(a, 0), d(a, 1), d(a, 2), d(a, 3));
   }

   private static Vector4d v3(List<Object> a)
   {
      return new Vector4d(d(a, 0), d(a, 1), d(a, 2), 1);
   }

   private static Matrix4d matrix(List<Object> a, int i)
   {
      final double[] v = new double[16];
      for (int k = 0; k < 16; k++)
         v[k] = d(a, i + k);
      return new Matrix4d(v);
   }
}

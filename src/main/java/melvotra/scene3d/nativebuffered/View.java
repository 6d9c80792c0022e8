package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;

/**
 * A camera seen through a viewport. View screen coordinates are pixels of the
 * viewport, x to the right and y down from its top left corner, with z the
 * depth from 0 at the near to 1 at the far clipping plane. The camera's own
 * screen space has y up and is scaled by the viewport height (so the world
 * height or field of view of the camera spans the viewport height).
 */
public class View
{
   private final Camera d_camera;
   private final Viewport d_viewport;

   public View(Camera camera, Viewport viewport)
   {
      d_camera = camera;
      d_viewport = viewport;
   }

   public Camera getCamera()
   {
      return d_camera;
   }

   public Viewport getViewport()
   {
      return d_viewport;
   }

   /** @return the matrix from camera screen space to view screen pixels */
   private Matrix4d getViewportMatrix()
   {
      final double hh = 0.5*d_viewport.height;
      return new Matrix4d(hh, 0, 0, 0.5*d_viewport.width,
                          0, -hh, 0, hh,
                          0, 0, 1, 0,
                          0, 0, 0, 1);
   }

   /**
    * @param from one of the Camera.CS_* coordinate systems
    * @param to   one of the Camera.CS_* coordinate systems
    * @return the transform between them, CS_SCREEN being this view's pixels
    */
   public Matrix4d getTransform(int from, int to)
   {
      final Matrix4d m = d_camera.getTransform(from, to);
      if (from == to)
         return m;
      final Matrix4d vp = getViewportMatrix();
      if (to == Camera.CS_SCREEN)
         m.mul(vp, m);
      else if (from == Camera.CS_SCREEN)
      {
         vp.invert();
         m.mul(vp);
      }
      return m;
   }

   public Point3d worldToScreen(Point3d world)
   {
      return Util3D.xform(getTransform(Camera.CS_WORLD, Camera.CS_SCREEN), world, true);
   }

   public Point3d screenToWorld(Point3d screen)
   {
      return Util3D.xform(getTransform(Camera.CS_SCREEN, Camera.CS_WORLD), screen, true);
   }

   /** @return the world length of a screen length at the depth of refWorld */
   public double screenToWorld(double lengthScreen, Point3d refWorld)
   {
      final Matrix4d sw = getTransform(Camera.CS_SCREEN, Camera.CS_WORLD);
      final Point3d sc = worldToScreen(refWorld);
      final Point3d p1 = Util3D.xform(sw, sc, true);
      sc.x += lengthScreen;
      return Util3D.xform(sw, sc, true).distance(p1);
   }

   /** @return the frustum of the screen square of half size tol around scr, from near to far plane */
   public Box3d toFrustum(Point2d scr, double tol)
   {
      return new Box3d(corners(scr.x - tol, scr.y - tol, scr.x + tol, scr.y + tol));
   }

   /** @return the frustum of the screen rectangle with the given corners, from near to far plane */
   public Box3d toFrustum(Point2d scr1, Point2d scr2)
   {
      return new Box3d(corners(Math.min(scr1.x, scr2.x), Math.min(scr1.y, scr2.y),
                               Math.max(scr1.x, scr2.x), Math.max(scr1.y, scr2.y)));
   }

   /** @return the four side planes of {@link #toFrustum(Point2d, double)}, unbounded in depth */
   public ConvexHull toInfiniteFrustum(Point2d scr, double tol)
   {
      final Point3d[] c = corners(scr.x - tol, scr.y - tol, scr.x + tol, scr.y + tol);
      final Point3d center = new Point3d();
      for (Point3d p : c)
         center.add(p);
      center.scale(1.0/8);
      final int[][] sides = {{0, 2, 4}, {1, 3, 5}, {0, 1, 4}, {2, 3, 6}};
      final Plane3d[] planes = new Plane3d[4];
      for (int i = 0; i < 4; i++)
      {
         final Point3d a = c[sides[i][0]];
         final Vector3d n = Util3D.cross(Util3D.vector(a, c[sides[i][1]]), Util3D.vector(a, c[sides[i][2]]));
         n.normalize();
         planes[i] = new Plane3d(n, a);
         if (planes[i].dot(center) > 0)
            planes[i].negateEq();
      }
      return new ConvexHull(planes);
   }

   /** @return the point of this view's screen in the coordinates of the whole surface */
   public Point2d viewScreenToWindowScreen(Point2d viewScr)
   {
      return new Point2d(viewScr.x + d_viewport.x, viewScr.y + d_viewport.y);
   }

   private Point3d[] corners(double x0, double y0, double x1, double y1)
   {
      final Matrix4d sw = getTransform(Camera.CS_SCREEN, Camera.CS_WORLD);
      final Point3d[] c = new Point3d[8];
      for (int i = 0; i < 8; i++)
         c[i] = Util3D.xform(sw, new Point3d((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? 0 : 1), true);
      return c;
   }
}

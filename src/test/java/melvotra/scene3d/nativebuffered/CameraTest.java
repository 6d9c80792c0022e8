package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;

class CameraTest
{
   private static final AABox BOX = new AABox(0, 0, 0, 2, 4, 1);
   private static final Point3d CENTER = new Point3d(1, 2, 0.5);
   private static final Viewport VP = new Viewport(0, 0, 400, 300);

   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   private static Camera[] cameras()
   {
      return new Camera[] {
         new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 100, 5),
         new PerspectiveCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 100, 45)};
   }

   @Test
   void camerasFillViewWithBoxAndRoundTripPoints()
   {
      for (Camera cam : cameras())
      {
         cam.fillView(BOX, VP.width, VP.height);
         final View view = new View(cam, VP);
         final Point3d c = view.worldToScreen(CENTER);
         assertEquals(200, c.x, 1e-6);
         assertEquals(150, c.y, 1e-6);
         assertTrue(view.worldToScreen(new Point3d(2, 2, 0.5)).x > 200);
         assertTrue(view.worldToScreen(new Point3d(1, 4, 0.5)).y < 150);
         for (Point3d v : BOX.getVerts(false))
         {
            final Point3d s = view.worldToScreen(v);
            assertTrue(s.x > 0 && s.x < 400 && s.y > 0 && s.y < 300 && s.z > 0 && s.z < 1, cam + " " + s);
         }
         final Point3d p = new Point3d(0.3, 3.1, 0.7);
         assertTrue(p.epsilonEquals(view.screenToWorld(view.worldToScreen(p)), 1e-9));
      }
   }

   @Test
   void frustumsHoldWhatProjectsIntoTheirScreenRect()
   {
      for (Camera cam : cameras())
      {
         cam.fillView(BOX, VP.width, VP.height);
         final View view = new View(cam, VP);
         final Box3d box = view.toFrustum(new Point2d(190, 140), new Point2d(210, 160));
         final ConvexHull tol = view.toInfiniteFrustum(new Point2d(200, 150), 3);
         assertTrue(box.toConvexHull().contains(CENTER));
         assertTrue(tol.contains(CENTER));
         final Point3d off = view.screenToWorld(new Point3d(205, 150, 0.5));
         assertFalse(tol.contains(off));
         assertTrue(view.toFrustum(new Point2d(205, 150), 1).toConvexHull().contains(off));
         assertFalse(box.toConvexHull().contains(view.screenToWorld(new Point3d(200, 150, 1.5))));
      }
   }

   @Test
   void orbitTurnsAboutReferenceAndZoomScalesAboutPoint()
   {
      for (Camera cam : cameras())
      {
         cam.fillView(BOX, VP.width, VP.height);
         final double dist = cam.getDistance();
         final Camera copy = cam.createCopyCam();
         cam.orbit(90, 0, 1, 0);
         assertTrue(copy.capture().tolEquals(cam.capture(), 1e-12));
         assertTrue(new Vector3d(-1, 0, 0).epsilonEquals(normalized(cam.getViewVector()), 1e-9));
         assertEquals(dist, cam.getDistance(), 1e-9);
         assertTrue(CENTER.epsilonEquals(cam.getReference(), 1e-9));

         final View view = new View(cam, VP);
         final Point3d p = new Point3d(1, 3, 0.5);
         final double before = view.worldToScreen(p).y - 150;
         final double len = view.screenToWorld(25, CENTER);
         cam.zoomAboutPoint(2, new Point2d(0, 0));
         assertEquals(2, cam.getZoom(), 1e-12);
         assertEquals(150, view.worldToScreen(CENTER).y, 1e-6);
         assertEquals(2*before, view.worldToScreen(p).y - 150, 1e-6);
         assertEquals(len/2, view.screenToWorld(25, CENTER), 1e-9);
      }
   }

   @Test
   void recordsCaptureApplyAndSlerp()
   {
      for (Camera cam : cameras())
      {
         cam.fillView(BOX, VP.width, VP.height);
         final CameraRecord r1 = cam.capture();
         cam.orbit(60, 0, 1, 0);
         cam.zoomAboutPoint(1.5, new Point2d(0.1, 0.2));
         final CameraRecord r2 = cam.capture();
         assertFalse(r1.tolEquals(r2, 1e-9));
         assertTrue(new Point2d(0.1, 0.2).epsilonEquals(r2.zoomLoc, 1e-12));

         cam.apply(r1);
         assertTrue(cam.capture().tolEquals(r1, 1e-9));
         cam.apply(r2);
         assertTrue(cam.capture().tolEquals(r2, 1e-9));

         final CameraRecord half = r1.slerp(r2, 0.5);
         assertTrue(r1.slerp(r2, 0).tolEquals(r1, 1e-9));
         assertEquals(r1.loc.distance(r1.ref), half.loc.distance(half.ref), 1e-9);
         final Vector3d v1 = new Vector3d(), vh = new Vector3d();
         v1.sub(r1.ref, r1.loc);
         vh.sub(half.ref, half.loc);
         assertEquals(Math.toRadians(30), v1.angle(vh), 1e-9);
         assertEquals(1.25, half.zoom, 1e-12);
      }
   }

   private static Vector3d normalized(Vector3d v)
   {
      v.normalize();
      return v;
   }
}

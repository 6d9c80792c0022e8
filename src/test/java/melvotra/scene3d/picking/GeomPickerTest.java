package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;

public class GeomPickerTest
{
   /** A 2x2x1 box seen from above, 100 pixels per unit, its center at screen (200,150). */
   public static View topView()
   {
      OrthoCamera cam = new OrthoCamera(new Point3d(1, 1, 10), new Point3d(1, 1, 0), new Vector3d(0, 1, 0), 1, 100, 3);
      return new View(cam, new Viewport(0, 0, 400, 300));
   }

   /** A pick root holding pickable boxes, all in one unclipped config. */
   public static class Scene implements IPickRoot, IPickSession, IPickConfig
   {
      public final List<IPickable> objs = new ArrayList<>();
      boolean active;

      public IPickable addBox(AABox box)
      {
         DisplayGeom dg = new DisplayGeom(GeomNodeUtil.newNode(new AABoxGeom(box)), IPickable.DEF_PROPS);
         IPickable obj = new IPickable()
         {
            @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
               Vector3d rayDir, double maxDist, ITest<AABox> rayTest)
            { IPickable.pickPoints(this, () -> dg, isects, filter, rayBegin, rayDir, maxDist, rayTest); }
            @Override public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
            { IPickable.pickBox(this, () -> dg, result, filter, region); }
            @Override public void getAll(Consumer<Object> result, IIsectFilter filter)
            { IPickable.getAll(this, result, filter); }
         };
         objs.add(obj);
         return obj;
      }

      @Override public IPickSession beginPicking() { return this; }
      @Override public boolean isActive() { return active; }
      @Override public void begin() { active = true; }
      @Override public void end() { active = false; }
      @Override public IPickConfig[] getPickConfigs() { return new IPickConfig[] {this}; }
      @Override public void pickPoints(IPickable geom, IIsectCollector result, IIsectFilter filter, Point3d rayBegin,
         Vector3d rayDir, double maxDist, ITest<AABox> rayTest)
      { geom.pickPoints(result, filter, rayBegin, rayDir, maxDist, rayTest); }
      @Override public void pickBox(IPickable geom, IBoxCollector result, IIsectFilter filter, ConvexHull region)
      { geom.pickBox(result, filter, region); }
      @Override public boolean isVisible(IPickConfig cfg, Object obj) { return true; }
      @Override public boolean isWireframe(IPickConfig cfg, Object obj) { return false; }
      @Override public boolean isOcclusionTarget(Object object, boolean isManipulating) { return true; }
      @Override public boolean isOcclusionSource(Object object) { return true; }
      @Override public int compare(Object a, Object b) { return Integer.compare(objs.indexOf(a), objs.indexOf(b)); }
      @Override public ConvexHull getClippingRegion() { return new ConvexHull(); }
      @Override public void find(ITest<AABox> test, IResult<IPickable> result, boolean quick)
      { objs.forEach(o -> result.mark(o, Containment.INTERSECTS)); }
   }

   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   @Test
   void picksVertexThenEdgeThenFaceAndOnlyTheVisibleFace()
   {
      Scene scene = new Scene();
      IPickable box = scene.addBox(new AABox(0, 0, 0, 2, 2, 1));
      GeomPicker picker = new GeomPicker(scene, topView());

      // near the top corner (2,2,1): vertex snaps come first
      List<IsectInfo> snaps = new ArrayList<>(picker.pick(() -> { }, GeomPicker.Mode.SNAP, new Point2d(298, 52), 5));
      assertFalse(snaps.isEmpty());
      IsectInfo first = snaps.get(0);
      assertSame(box, first.obj);
      assertTrue(first.searchType.name().endsWith("VERTEX"), first.toString());
      assertTrue(new Point3d(2, 2, 1).epsilonEquals(first.isectPoint, 1e-9), first.toString());
      int last = -1;
      for (IsectInfo si : snaps)
      {
         int prio = si.searchType.name().endsWith("VERTEX") ? 0 : si.searchType.name().endsWith("EDGE") ? 1 : 2;
         assertTrue(prio >= last, snaps.toString());
         last = prio;
      }

      // the middle of the top face, no tolerance: the top face hides the bottom one
      Collection<IsectInfo> faces = picker.pick(() -> { }, GeomPicker.Mode.PICK, new Point2d(200, 150), 0);
      assertTrue(faces.stream().anyMatch(si -> si.searchType == GeomType.FACE), faces.toString());
      faces.forEach(si -> assertEquals(1, si.isectPoint.z, 1e-9, faces.toString()));
   }

   @Test
   void pickBoxSelectsObjectsInScreenRectangle()
   {
      Scene scene = new Scene();
      IPickable box = scene.addBox(new AABox(0, 0, 0, 2, 2, 1));
      GeomPicker picker = new GeomPicker(scene, topView());
      assertTrue(picker.pickBox(new Point2d(150, 100), new Point2d(250, 200)).contains(box));
      assertTrue(picker.pickBox(new Point2d(330, 10), new Point2d(390, 60)).isEmpty());
   }

   @Test
   void constraintUtilIntersectsLineWithPlaneAndRejectsParallels() throws Exception
   {
      LineConstraint line = new LineConstraint(new Point3d(1, 2, 5), new Vector3d(0, 0, -1));
      PlanarConstraint plane = new PlanarConstraint(new Plane3d(0, 0, 1, -3));
      ISnapConstraint isect = ConstraintUtil.intersect(plane, line);
      assertTrue(isect instanceof PointConstraint);
      assertTrue(new Point3d(1, 2, 3).epsilonEquals(((PointConstraint)isect).p, 1e-9));
      Point3d snapped = isect.snapPoint(() -> { }, new Point3d(7, 7, 7)).iterator().next().isectPoint;
      assertTrue(new Point3d(1, 2, 3).epsilonEquals(snapped, 1e-9));

      assertNull(ConstraintUtil.intersect((ISnapConstraint)null, null));
      assertSame(plane, ConstraintUtil.intersect(plane, (ISnapConstraint)null));
      LineConstraint flat = new LineConstraint(new Point3d(0, 0, 0), new Vector3d(1, 0, 0));
      assertTrue(ConstraintUtil.conflict(flat, new PlanarConstraint(new Plane3d(1, 0, 0, 0))));
      assertThrows(ConstraintUtil.NoIntersectionException.class, () -> ConstraintUtil.intersect(flat, plane));
      assertSame(flat, ConstraintUtil.intersect(flat, new PlanarConstraint(new Plane3d(0, 0, 1, 0))));
   }

   @Test
   void lineAndPlaneConstraintsSnapRaysAndProjectSnaps()
   {
      PlanarConstraint ground = new PlanarConstraint(new Plane3d(0, 0, 1, 0));
      var onGround = ground.snapRay(() -> { }, new Point3d(3, 4, 10), new Vector3d(0, 0, -1));
      assertTrue(new Point3d(3, 4, 0).epsilonEquals(onGround.v1, 1e-9));
      LineConstraint xAxis = new LineConstraint(new Point3d(0, 0, 0), new Vector3d(2, 0, 0));
      var onAxis = xAxis.snapRay(() -> { }, new Point3d(5, 3, 10), new Vector3d(0, 0, -1));
      assertTrue(new Point3d(5, 0, 0).epsilonEquals(onAxis.v1, 1e-9));
      IsectInfo snap = onGround.v2.iterator().next();
      Collection<IsectInfo> moved = xAxis.snapPoint(() -> { }, List.of(snap), null);
      assertTrue(new Point3d(3, 0, 0).epsilonEquals(moved.iterator().next().isectPoint, 1e-9));
   }
}

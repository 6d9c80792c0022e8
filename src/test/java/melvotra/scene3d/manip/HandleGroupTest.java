package melvotra.scene3d.manip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomPickerTest;
import melvotra.scene3d.picking.IsectInfo;

class HandleGroupTest
{
   @BeforeAll
   static void loadRenderer()
   {
      System.loadLibrary("melvotrastub");
   }

   private static Point3d loc(Object handle)
   {
      AABox b = ((IHandle)handle).getGeom().getBoundingBox(new AABox());
      return b.getMin().equals(b.getMax()) ? b.getMin() : null;
   }

   @Test
   void displaysSelectionAndIsPickedThroughItsHandles()
   {
      List<IHandle> handles = new ArrayList<>();
      GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 2, 2, 1))).generateManipHandles(handles::add);
      HandleGroup group = new HandleGroup(handles);
      assertTrue(group.getBounds().getMax().epsilonEquals(new Point3d(2, 2, 1), 1e-9));
      IPrimProps first = group.getDisplayGeom(null).props.get(0);
      group.setSelected(0, true);
      assertNotEquals(first, group.getDisplayGeom(null).props.get(0));
      group.setSelected(0, false);
      assertEquals(first, group.getDisplayGeom(null).props.get(0));

      GeomPickerTest.Scene scene = new GeomPickerTest.Scene();
      scene.objs.add(group);
      GeomPicker picker = new GeomPicker(scene, GeomPickerTest.topView());
      Collection<Object> boxed = picker.pickBox(new Point2d(290, 40), new Point2d(310, 60));
      assertTrue(boxed.stream().anyMatch(h -> new Point3d(2, 2, 1).equals(loc(h))), boxed.toString());
      assertFalse(boxed.stream().anyMatch(h -> new Point3d(0, 0, 1).equals(loc(h))));

      IsectInfo hit = picker.pick(() -> { }, GeomPicker.Mode.SNAP, new Point2d(299, 51), 5).iterator().next();
      assertTrue(handles.contains(hit.obj));
      assertEquals(new Point3d(2, 2, 1), loc(hit.obj));
      group.setVisible(false);
      assertFalse(group.isVisible());
   }
}

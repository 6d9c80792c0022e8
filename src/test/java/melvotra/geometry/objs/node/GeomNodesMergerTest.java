package melvotra.geometry.objs.node;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;

class GeomNodesMergerTest
{
   @Test
   void mergesNeighboursWithOneTransform()
   {
      final ITransform up = TransformUtil.translate(0, 0, 5);
      final IGeomNode a = GeomNodeUtil.newNode(up, new Point(new Point3d(1, 0, 0)), Elements.NONE);
      final IGeomNode b = GeomNodeUtil.newNode(TransformUtil.translate(0, 0, 5),
         new LineSeg(new Point3d(0, 0, 0), new Point3d(0, 2, 0)), Elements.newElements(Elements.CREASE, Elements.NO_CREASE));
      final IGeomNode c = GeomNodeUtil.newNode(new Point(new Point3d(9, 9, 9)));

      final GeomNodesMerger merger = new GeomNodesMerger();
      merger.add(a, 1);
      merger.add(b, 1);
      merger.add(c, 1);
      final IGeomNode root = merger.finish();

      assertEquals(2, root.getChildren().size());
      final IGeomNode merged = root.getChildren().get(0);
      assertEquals(up, merged.getLocalTransform());
      assertTrue(merged.getLocalGeom() instanceof GeomGroup);
      assertEquals(2, merged.getNumPrims(7));
      assertEquals(Boolean.FALSE, merged.getLocalElements().get(Elements.CREASE).getPrimElement(1));
      assertEquals(Boolean.TRUE, merged.getLocalElements().get(Elements.CREASE).getPrimElement(0));

      final AABox bounds = root.getBoundingBox(new AABox());
      assertEquals(5, bounds.getMinZ(), 1e-12);
      assertEquals(9, bounds.getMaxZ(), 1e-12);
      assertEquals(3, root.getNumPrims(7));
      assertEquals(2, root.getNumPrims(4));

      final IGeomNode flat = root.flatten();
      assertTrue(flat.getChildren().isEmpty());
      assertEquals(3, flat.getNumPrims(7));
      assertEquals(new Point3d(1, 0, 5), ((Point)melvotra.geometry.objs.GeomUtil.flatten(flat.getLocalGeom()).get(0)).loc);
   }
}

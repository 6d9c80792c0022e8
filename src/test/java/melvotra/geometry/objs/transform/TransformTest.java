package melvotra.geometry.objs.transform;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.ShapeGeom;

class TransformTest
{
   private static Point3d p(double x, double y, double z)
   {
      return new Point3d(x, y, z);
   }

   @Test
   void transformsMoveGeometry() throws Exception
   {
      final AABoxGeom box = new AABoxGeom(p(0, 0, 0), p(1, 2, 3));
      final AABoxGeom moved = (AABoxGeom)box.transform(TransformUtil.translate(1, 1, 1).getInfo(), 1);
      assertEquals(p(1, 1, 1), moved.min);

      final AABoxGeom scaled = (AABoxGeom)box.transform(TransformUtil.scale(2, 2, 2).getInfo(), 1);
      assertEquals(p(2, 4, 6), scaled.max);

      final AABoxGeom mirrored = (AABoxGeom)box.transform(TransformUtil.mirror(new Plane3d(1, 0, 0, 0)).getInfo(), 1);
      assertEquals(p(-1, 0, 0), mirrored.min);
      assertTrue(mirrored.cw);

      // right-to-left: move the base to the origin, rotate a quarter turn about z, move back
      final Point3d base = p(1, 0, 0);
      final ITransform about = TransformUtil.translate(base).concatenate(TransformUtil.rotate(0, 0, 1, Math.PI/2))
         .concatenate(TransformUtil.translate(-1, 0, 0));
      assertTrue(about instanceof ConcatTransform);
      final List<ITransform> order = new ArrayList<>();
      TransformUtil.iterateFirstToLast(about, order::add);
      assertEquals(new TranslateXform(-1, 0, 0), order.get(0));
      final Point3d q = about.getTransformer().transformNew(p(2, 0, 0));
      assertTrue(q.epsilonEquals(p(1, 1, 0), 1e-12), q.toString());
      final LineSeg seg = new LineSeg(p(2, 0, 0), p(3, 0, 0)).transform(about.getInfo(), 1);
      assertTrue(seg.p2.epsilonEquals(p(1, 2, 0), 1e-12));

      final Point3d back = about.invert().getTransformer().transformNew(q);
      assertTrue(back.epsilonEquals(p(2, 0, 0), 1e-12));
      assertSame(TransformUtil.IDENTITY, TransformUtil.translate(0, 0, 0));
      assertEquals(new TranslateXform(3, 0, 0), TransformUtil.translate(1, 0, 0).concatenate(TransformUtil.translate(2, 0, 0)));

      final Matrix4d flat = new Matrix4d(GeomConstants.IDENTITY4d);
      flat.m22 = 0;
      assertThrows(NoninvertibleTransformException.class, () -> new MatrixXform(flat).invert());
      assertFalse(new MatrixXform(flat).getInfo().isAccepted(IDOF.INVERTIBLE));
   }

   @Test
   void dofRefusesTransformsItDoesNotAllow()
   {
      final TransformInfo quarter = TransformUtil.rotate(0, 0, 1, Math.PI/2).getInfo();
      final TransformInfo skew = TransformUtil.rotate(0, 0, 1, Math.PI/4).getInfo();
      assertTrue(quarter.isAccepted(IDOF.ALIGNED));
      assertFalse(skew.isAccepted(IDOF.ALIGNED));
      assertFalse(skew.isAccepted(IDOF.NONE));
      assertTrue(TransformUtil.scale(2, 3, 4).getInfo().isAccepted(IDOF.NONE));

      final AABoxGeom box = new AABoxGeom(p(0, 0, 0), p(1, 1, 1));
      assertTrue(box.transform(quarter, 1) instanceof AABoxGeom);
      final IGeom turned = box.transform(skew, 1);
      assertTrue(turned instanceof Mesh, "an aligned box turned off the axes becomes a mesh");
      assertEquals(Math.sqrt(2), turned.getBoundingBox(new AABox()).getMaxY(), 1e-9);

      final ShapeGeom shape = new ShapeGeom(new Rectangle2D.Double(0, 0, 1, 1), new Matrix4d(GeomConstants.IDENTITY4d));
      assertFalse(TransformUtil.scale(1, 0, 1).getInfo().isAccepted(shape.getDOF()));
      assertEquals(new Vector3d(0, 0, 1), TransformUtil.scale(2, 1, 1).getInfo().getTransformer().transformNew(new Vector3d(0, 0, 1)));
   }
}

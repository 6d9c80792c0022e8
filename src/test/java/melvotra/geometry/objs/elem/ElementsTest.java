package melvotra.geometry.objs.elem;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.IPropertySet;

class ElementsTest
{
   /** Two triangles folded 90 degrees along the x axis. */
   private static final Mesh FOLD = new Mesh(
      new Point3d[] {new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0), new Point3d(0, 0, 1)},
      new int[] {0, 1, 2, 1, 0, 3}, Mesh.PT_TRIANGLES);

   @Test
   void meshNormalsAndSubset()
   {
      final IElemSource<Vector3d> faceted = Elements.generateNormals(FOLD, Elements.CCW, 0);
      assertEquals(new Vector3d(0, 0, 1), faceted.getPrimVertElement(0, 2));
      assertEquals(new Vector3d(0, 1, 0), faceted.getPrimVertElement(1, 0));

      final IElemSource<Vector3d> smooth = Elements.generateNormals(FOLD, Elements.CCW, Math.PI);
      final Vector3d shared = smooth.getPrimVertElement(0, 0);
      assertEquals(shared, smooth.getPrimVertElement(1, 1));
      assertTrue(shared.epsilonEquals(new Vector3d(0, Math.sqrt(0.5), Math.sqrt(0.5)), 1e-12));

      final IPropertySet elems = Elements.newElements(Elements.NORMAL, faceted);
      final IPropertySet second = Elements.subset(elems, 1, 1);
      assertEquals(new Vector3d(0, 1, 0), second.get(Elements.NORMAL).getPrimElement(0));
      assertSame(Elements.NONE, Elements.subset(elems, 0, 0));

      final IPropertySet flipped = Elements.transform(elems, TransformUtil.scale(1, 1, -1).getInfo());
      assertEquals(new Vector3d(0, 0, -1), flipped.get(Elements.NORMAL).getPrimVertElement(0, 0));
      assertEquals(Elements.Orient.CW, flipped.get(Elements.ORIENT).getPrimElement(1));
   }

   @Test
   void builderJoinsRunsOfPrimitives()
   {
      final ElementBuilder<Vector3d> builder = ElementBuilders.normal();
      builder.add(new ElementUniform<>(new Vector3d(1, 0, 0)), 2);
      builder.add(Elements.generateNormals(FOLD, Elements.CCW, 0), 2);
      final IElemSource<Vector3d> joined = builder.finish();
      assertEquals(4, joined.getNumPrims());
      assertEquals(new Vector3d(1, 0, 0), joined.getPrimElement(1));
      assertEquals(new Vector3d(0, 1, 0), joined.getPrimElement(3));
      assertEquals(new Vector3d(0, 0, 1), joined.subset(2, 2).getPrimElement(0));

      final ElementBuilder<Boolean> same = ElementBuilders.crease();
      same.add(Elements.NO_CREASE, 3);
      same.add(Elements.NO_CREASE, 1);
      assertSame(Elements.NO_CREASE, same.finish());
      assertSame(Elements.ALL_CREASE, ElementBuilders.crease().finish());

      final ElementsBuilder sets = new ElementsBuilder();
      sets.add(Elements.NONE, 1);
      sets.add(Elements.newElements(Elements.CREASE, Elements.NO_CREASE), 1);
      final IElemSource<Boolean> creases = sets.finish().get(Elements.CREASE);
      assertEquals(Boolean.TRUE, creases.getPrimElement(0));
      assertEquals(Boolean.FALSE, creases.getPrimElement(1));

      final IElemSource<Vector3d> poly = new ElementPoly<>(new Vector3d[] {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)});
      assertEquals(3, poly.generate(Vector3d.class, java.util.List.of(PolyUtil.newPoly(FOLD.vertices[0], FOLD.vertices[1], FOLD.vertices[2])),
         Elements.CCW, null).size());
   }

   @Test
   void optimizeKeepsPerVertexElementsWhenOnlyTheFirstPrimitiveIsUniform()
   {
      final Vector3d a = new Vector3d(1, 0, 0), b = new Vector3d(0, 1, 0), c = new Vector3d(0, 0, 1);
      final ElementMesh<Vector3d> mesh = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX,
         new Vector3d[] {a, a, a, b, c, b, c, a, b}, 3);
      final IElemSource<Vector3d> optimized = mesh.optimize(Vector3d.class);
      assertEquals(c, optimized.getPrimVertElement(1, 1));
      assertEquals(a, optimized.getPrimVertElement(2, 1));
   }
}

package melvotra.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import java.util.function.Supplier;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.Pair;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.transform.TransformUtil;

class GeomObjsTest
{
   private static Point3d p(double x, double y, double z)
   {
      return new Point3d(x, y, z);
   }

   private static void assertBox(IGeom geom, double... minMax)
   {
      final AABox box = geom.getBoundingBox(new AABox());
      assertArrayEquals(minMax, new double[] {box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(),
         box.getMaxY(), box.getMaxZ()}, 1e-9, geom.getClass().getSimpleName());
   }

   @Test
   void eachGeometryTypeGivesBoundsAndPrimitives()
   {
      final AABoxGeom box = new AABoxGeom(p(0, 0, 0), p(1, 2, 3));
      assertBox(box, 0, 0, 0, 1, 2, 3);
      assertEquals(6, GeomUtil.explode(box, IPolygon.class).size());

      final AARectangle rect = new AARectangle(AARectangle.Z, 5, 0, 0, 2, 1, false);
      assertBox(rect, 0, 0, 5, 2, 1, 5);
      assertEquals(new Vector3d(0, 0, 1), rect.getNormal(true));

      final ClosedLinearCurve loop = new ClosedLinearCurve(new PolyLine(new Point3d[] {p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 0, 0)}));
      assertBox(loop, 0, 0, 0, 1, 1, 0);
      assertEquals(1, loop.getNumPrims(2));
      assertEquals(0, loop.getNumPrims(1));

      final CatmullRomSpline spline = new CatmullRomSpline(CatmullRomSpline.Type.CENTRIPETAL, p(-1, 0, 0), p(0, 0, 0), p(1, 1, 0), p(2, 1, 0));
      final Mesh segs = spline.getSegments(1e-3);
      assertEquals(p(0, 0, 0), segs.vertices[segs.indices[0]]);
      assertEquals(p(1, 1, 0), segs.vertices[segs.indices[segs.indices.length - 1]]);
      assertTrue(segs.indices.length > 4);

      final ExtrudedPoly prism = new ExtrudedPoly(PolyUtil.newPoly(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0)), new Vector3d(0, 0, 2));
      assertBox(prism, 0, 0, 0, 1, 1, 2);
      assertEquals(5, prism.getNumPrims(1));

      final Point point = new Point(p(3, 4, 5));
      assertBox(point, 3, 4, 5, 3, 4, 5);
      assertEquals(1, point.getNumPrims(4));

      final ShapeGeom shape = new ShapeGeom(new java.awt.geom.Area(new Rectangle2D.Double(0, 0, 2, 3)), new Matrix4d(GeomConstants.IDENTITY4d));
      assertBox(shape, 0, 0, 0, 2, 3, 0);
      assertEquals(1, GeomUtil.explode(shape, IFace.class).size());

      final WallGeom wall = new WallGeom(new LineSeg(p(0, 0, 0), p(4, 0, 0)), WallGeom.Alignment.CENTER, 0.2, 3, 0);
      assertBox(wall, 0, -0.1, 0, 4, 0.1, 3);
      assertEquals(6, wall.getNumPrims(1));
   }

   @Test
   void meshMergeClosedTestAndOutlines()
   {
      final Mesh box = (Mesh)new AABoxGeom(p(0, 0, 0), p(1, 1, 1)).explode(new ArrayList<>()).iterator().next();
      assertEquals(Mesh.ClosedTest.CLOSED, box.testClosed().v1);
      assertTrue(box.isClosed());

      final Mesh tri1 = new Mesh(new Point3d[] {p(0, 0, 0), p(1, 0, 0), p(0, 1, 0)}, new int[] {0, 1, 2}, Mesh.PT_TRIANGLES);
      final Mesh tri2 = new Mesh(new Point3d[] {p(1, 0, 0), p(1, 1, 0), p(0, 1, 0)}, new int[] {0, 1, 2}, Mesh.PT_TRIANGLES);
      final Mesh merged = Mesh.merge(tri1, tri2);
      assertEquals(4, merged.vertices.length);
      assertEquals(2, merged.getNumPrims(1));
      assertEquals(Mesh.ClosedTest.EDGE_OPEN, merged.testClosed().v1);
      assertEquals(Mesh.ClosedTest.ONE_FACE, tri1.testClosed().v1);

      final Mesh outlines = merged.generateOutlines();
      assertEquals(Mesh.PT_LINESEGS, outlines.primtype);
      assertEquals(5, outlines.getNumPrims(2)); // shared diagonal only once
   }

   @Test
   void fixingQuadsWithTwoDegenerateEdges()
   {
      final Mesh quads = new Mesh(new Point3d[] {p(0, 0, 0), p(0, 0, 0), p(1, 1, 0), p(1, 1, 0), p(0, 0, 0), p(1, 0, 0),
         p(1, 1, 0), p(0, 1, 0)}, new int[] {0, 1, 2, 3, 4, 5, 6, 7}, Mesh.PT_QUADS);
      final Mesh tris = quads.getFixes().fix(quads);
      assertEquals(Mesh.PT_TRIANGLES, tris.primtype);
      assertEquals(3, tris.getNumPrims(1), "one triangle for the merged quad, two for the split one");
   }

   @Test
   void wallToMeshIsAClosedBlock()
   {
      final WallGeom wall = new WallGeom(new PolyLine(new Point3d[] {p(0, 0, 0), p(4, 0, 0), p(4, 3, 0)}),
         WallGeom.Alignment.LEFT, 0.5, 2.5, 0);
      final Mesh mesh = wall.toMesh(null);
      assertEquals(Mesh.PT_QUADS, mesh.primtype);
      assertEquals(wall.getNumPrims(1), mesh.getNumPrims(1));
      assertTrue(mesh.isClosed());
      final AABox bounds = mesh.getBoundingBox(new AABox());
      assertEquals(2.5, bounds.getMaxZ(), 1e-9);
   }

   @Test
   void explodeFlattenGroupAndTriangles()
   {
      final IGeom a = new AABoxGeom(p(0, 0, 0), p(1, 1, 1));
      final IGeom b = new Point(p(5, 5, 5));
      final IGeom group = GeomUtil.group(a, GeomUtil.group(b, new LineSeg(p(0, 0, 0), p(1, 0, 0))));
      assertEquals(Arrays.asList(a, b, new LineSeg(p(0, 0, 0), p(1, 0, 0))), GeomUtil.flatten(group));
      assertEquals(8, group.getNumPrims(7));
      assertEquals(6, GeomUtil.explodeToTypes(group, 1).size());
      assertEquals(List.of(b), GeomUtil.explodeToTypes(group, 4));
      assertSame(EmptyGeom.INSTANCE, GeomUtil.group());
      assertTrue(GeomUtil.isEmpty(GeomUtil.group(new ArrayList<IGeom>())));
      assertFalse(GeomUtil.solidify(group).isShell());

      final List<Triangle> tris = GeomUtil.convertToTriangles(1e-6, group);
      assertEquals(12, tris.size());
      double area = 0;
      for (Triangle t : tris) {
         final Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
         e1.sub(t.p2, t.p1);
         e2.sub(t.p3, t.p1);
         n.cross(e1, e2);
         area += 0.5*n.length();
      }
      assertEquals(6, area, 1e-9);

      final List<LineSeg> lines = GeomUtil.getLineSegs(1e-3, new LineSeg(p(0, 0, 0), p(2, 0, 0)),
         new PolyLine(new Point3d[] {p(0, 0, 0), p(0, 1, 0), p(0, 2, 0)}));
      assertEquals(List.of(new LineSeg(p(0, 0, 0), p(2, 0, 0)), new LineSeg(p(0, 0, 0), p(0, 1, 0)),
         new LineSeg(p(0, 1, 0), p(0, 2, 0))), lines);
   }

   @Test
   void newPolyWithHoleTriangulatesAroundIt()
   {
      final IPolygon poly = PolyUtil.newPoly(new Point3d[][] {
         {p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0)},
         {p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0)}});
      assertTrue(poly instanceof GeneralPoly);
      assertEquals(2, poly.getNumLoops());
      assertArrayEquals(new int[] {0, 4}, ((GeneralPoly)poly).loopOffsets);
      assertEquals(IFace.PointClassify.OUTSIDE, poly.classify(p(2, 2, 0), 1e-9));
      assertEquals(IFace.PointClassify.INSIDE, poly.classify(p(0.5, 2, 0), 1e-9));
      assertEquals(IFace.PointClassify.ON_BOUNDARY, poly.classify(p(1, 2, 0), 1e-9));

      final Mesh tris = poly.triangulate(1e-9);
      double area = 0;
      for (int i = 0; i < tris.indices.length; i += 3) {
         final Point3d a = tris.vertices[tris.indices[i]], b = tris.vertices[tris.indices[i+1]], c = tris.vertices[tris.indices[i+2]];
         final double z = (b.x - a.x)*(c.y - a.y) - (b.y - a.y)*(c.x - a.x);
         assertTrue(z > 0, "triangles keep the outer loop's counter-clockwise winding");
         area += 0.5*z;
      }
      assertEquals(12, area, 1e-9);
      assertEquals(new Vector3d(0, 0, -1), poly.flipOrient().getNormal(true));
      assertTrue(PolyUtil.newPoly(p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 0)) instanceof Quad);
      assertTrue(PolyUtil.newPoly(p(0, 0, 0), p(2, 0, 0), p(1, 0.2, 0), p(1, 2, 0)) instanceof NGon);
   }

   /** Records face hits as primIx:point. */
   private static class Hits implements IIsectCollector
   {
      final List<String> faces = new ArrayList<>();

      @Override public void validate() { }

      @Override public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) { }

      @Override public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) { }

      @Override public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
         IPrimElements faceElements)
      {
         faces.add(primIx + ":" + p + getNormal.get());
      }
   }

   @Test
   void pickingNumbersPrimitivesAcrossGroupsAndNodes() throws Exception
   {
      final IGeom group = GeomUtil.group(new Point(p(9, 9, 9)), new AABoxGeom(p(0, 0, 0), p(1, 1, 1)));
      final Hits hits = new Hits();
      group.pickPoints(hits, new DefaultFilter(GeomType.FACE), null, Elements.ALL_CREASE, p(0.5, 0.5, 5),
         new Vector3d(0, 0, -1), 100, box -> Containment.INTERSECTS);
      assertEquals(List.of("5:(0.5, 0.5, 0.0)(0.0, 0.0, -1.0)", "6:(0.5, 0.5, 1.0)(0.0, 0.0, 1.0)"), hits.faces);

      final Hits moved = new Hits();
      GeomNodeUtil.newNode(TransformUtil.translate(0, 0, 10), group, Elements.NONE).pickPoints(moved,
         new DefaultFilter(GeomType.FACE), null, p(0.5, 0.5, 20), new Vector3d(0, 0, -1), 100, box -> Containment.INTERSECTS);
      assertEquals("6:(0.5, 0.5, 11.0)(0.0, 0.0, 1.0)", moved.faces.get(1));

      final List<Integer> picked = new ArrayList<>();
      final IBoxCollector first = new IBoxCollector()
      {
         @Override public void addNonFace(Object obj, int primIx, IPrimElements primElements) { picked.add(primIx); }

         @Override public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> pn, IPrimElements fe)
         {
            picked.add(primIx);
            throw new CancelObjectPicking();
         }
      };
      final ConvexHull everything = new ConvexHull(new Plane3d(0, 0, 1, -100));
      assertThrows(CancelObjectPicking.class, () -> group.pickBox(null, Elements.ALL_CREASE, new DefaultFilter(GeomType.FACE), everything, first));
      assertEquals(List.of(1), picked);
   }

   @Test
   void boxFaceHandleMovesTheFace() throws Exception
   {
      final AABoxGeom box = new AABoxGeom(p(0, 0, 0), p(1, 1, 1));
      final List<IHandle> handles = new ArrayList<>();
      box.generateManipHandles(handles::add);
      assertEquals(14, handles.size()); // 8 corners and 6 faces
      final IHandle top = handles.get(handles.size() - 1);
      final IPolygon face = (IPolygon)top.getGeom().getLocalGeom();
      assertEquals(1, face.getPoint(0, 0).z, 1e-9);

      top.begin(p(0.5, 0.5, 1), top.getConstraint(p(0.5, 0.5, 1)));
      top.modify(p(0.5, 0.5, 1.5));
      final AABoxGeom moved = (AABoxGeom)top.end();
      assertEquals(p(0, 0, 0), moved.min);
      assertEquals(p(1, 1, 1.5), moved.max);

      final var nodeHandles = new ArrayList<IHandle>();
      melvotra.geometry.objs.node.GeomNodeUtil.newNode(TransformUtil.translate(10, 0, 0), box,
         melvotra.geometry.objs.elem.Elements.NONE).generateManipHandles(nodeHandles::add);
      final IHandle nodeTop = nodeHandles.get(nodeHandles.size() - 1);
      nodeTop.begin(p(10.5, 0.5, 1), null);
      nodeTop.modify(p(10.5, 0.5, 3));
      final var node = (melvotra.geometry.objs.node.IGeomNode)nodeTop.end();
      assertEquals(p(1, 1, 3), ((AABoxGeom)node.getLocalGeom()).max);
      assertEquals(11, node.getBoundingBox(new AABox()).getMaxX(), 1e-9);
   }
}

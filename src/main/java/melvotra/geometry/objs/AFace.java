package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;

/** Base of faces. */
public abstract class AFace extends APrimitive implements IFace
{
   private static final long serialVersionUID = 1L;

   @Override public int getPrimType()
   {
      return 1;
   }

   @Override public IDOF getDOF()
   {
      return IDOF.FREE;
   }

   @Override public IDOF getRetainingDOF()
   {
      return IDOF.FREE;
   }

   /**
    * Constrained Delaunay triangulation of planar loops (loop 0 outer, others holes).
    * @return triangles wound like the outer loop, on the loops' own points
    */
   static Mesh triangulate(Point3d[][] loops)
   {
      final Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(loops[0]), true);
      if (plane == null) {
         return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES);
      }
      final Map<Point2d, Point3d> localVerts = new HashMap<>();
      final MeshBuilder mb = new MeshBuilder(1e-6);
      final Matrix4d wlXform = Util.getWorldToLocalXform(plane);
      for (Point3d[] loop : loops) {
         for (int i = 0; loop.length >= 3 && i < loop.length; ++i) {
            final Point2d p = Util3D.xform2d(wlXform, loop[i]);
            localVerts.putIfAbsent(p, loop[i]);
            mb.addEdge(p, Util3D.xform2d(wlXform, loop[(i+1) % loop.length]));
         }
      }
      final melvotra.delaunay.Mesh mesh = mb.build();
      if (!mesh.triangulateEvenOdd(0, 0)) {
         return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES);
      }
      final Matrix4d lwXform = Util.getLocalToWorldXform(plane);
      final TriangulatorInfo result = mesh.getOutput();
      final Point3d[] points = new Point3d[result.points.length];
      for (int i = 0; i < points.length; ++i) {
         points[i] = localVerts.get(result.points[i]);
         if (points[i] == null) {
            points[i] = new Point3d(result.points[i].x, result.points[i].y, 0);
            lwXform.transform(points[i]);
         }
      }
      return new Mesh(points, result.triangles, Mesh.PT_TRIANGLES);
   }
}

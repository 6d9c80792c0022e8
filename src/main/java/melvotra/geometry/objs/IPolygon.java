package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/** A planar polygon; loop 0 is the outer boundary, further loops are holes. */
public interface IPolygon extends IPlanarFace
{
   int getNumLoops();

   int getNumPoints(int loop);

   Point3d getPoint(int loop, int ix);

   default int getNumVerts()
   {
      return PolyUtil.getNumVerts(this);
   }

   @Override default Plane3d getPlaneIfValid(boolean ccw)
   {
      return getNumLoops() == 0? null : Util3D.simplePolygonPlane(Arrays.asList(PolyUtil.getLoop(this, 0, false)), ccw);
   }

   /** @return the plane, invalid (all zero) if the polygon is degenerate */
   default Plane3d getPlane(boolean ccw)
   {
      final Plane3d plane = getPlaneIfValid(ccw);
      return plane == null? new Plane3d() : plane;
   }

   default Vector3d getNormal(boolean ccw)
   {
      final Vector3d normal = getNormalIfValid(ccw);
      return normal == null? new Vector3d(GeomConstants.VEC3D_ZPOS) : normal;
   }

   @Override default AABox getBoundingBox(AABox aabb)
   {
      for (int i = 0; i < getNumLoops(); ++i) {
         for (int j = 0; j < getNumPoints(i); ++j) {
            final Point3d p = getPoint(i, j);
            aabb.addPoint(p.x, p.y, p.z);
         }
      }
      return aabb;
   }

   @Override default PointClassify classify(Point3d p, double tol)
   {
      return PolyUtil.classify(this, p, tol);
   }

   @Override default void getBoundary(List<ICurve> boundary)
   {
      PolyUtil.getBoundary(boundary, this);
   }

   @Override default Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
   {
      return new Pair<>(AFace.triangulate(PolyUtil.getLoops(this, false)), ccw);
   }

   @Override default IPolygon flipOrient()
   {
      return PolyUtil.reverse(this);
   }

   @Override default IPolygon toPoly(double edgeTol)
   {
      return this;
   }

   @Override default IPolygon optimize(IPointOptimizer pool)
   {
      final Point3d[][] loops = PolyUtil.getLoops(this, true);
      boolean changed = false;
      for (Point3d[] loop : loops) {
         for (int i = 0; i < loop.length; ++i) {
            final Point3d p = pool.getExisting(loop[i]);
            changed |= p != loop[i];
            loop[i] = p;
         }
      }
      return changed? PolyUtil.newPoly(loops) : this;
   }

   @Override default IPolygon transform(TransformInfo ti, int options)
   {
      if (ti.isIdentity()) {
         return this;
      }
      final Point3d[][] loops = PolyUtil.getLoops(this, true);
      for (Point3d[] loop : loops) {
         for (int i = 0; i < loop.length; ++i) {
            loop[i] = Util3D.xform(ti.getMatrix(), loop[i]);
         }
      }
      return PolyUtil.newPoly(loops);
   }

   @Override default void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
      ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
   {
      PolyUtil.pickBox(source, 0, this, filter, region, isects);
   }

   @Override default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
      IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
   {
      PolyUtil.pickPoints(source, 0, this, isects, filter, creases, rayBegin, rayDirN, maxDist, tester);
   }
}

package melvotra.geometry.objs;

import java.util.List;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

import javax.vecmath.Point3d;

public interface IFace extends IPrimitive
{
   public enum PointClassify
   {
      INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);

      public final boolean positive;

      private PointClassify(boolean positive)
      {
         this.positive = positive;
      }
   }

   PointClassify classify(Point3d p, double tol);

   void getBoundary(List<ICurve> boundary);

   /** @return triangles (Mesh.PT_TRIANGLES) in the face's own winding */
   default Mesh triangulate(double errorTol)
   {
      return triangulate(errorTol, true).v1;
   }

   /** @return triangles in the face's own winding, and whether they are to be kept (true) or reversed */
   Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw);

   IFace flipOrient();

   IPolygon toPoly(double edgeTol);

   @Override IFace optimize(IPointOptimizer pool);

   @Override IFace transform(TransformInfo ti, int options);
}

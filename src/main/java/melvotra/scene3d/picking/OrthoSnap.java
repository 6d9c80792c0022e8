package melvotra.scene3d.picking;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.search.ITest;

/** Infers points on the lines through a basis point along the X, Y and Z axes. */
public class OrthoSnap implements IPickable
{
   protected final Point3d d_basis;

   public OrthoSnap(Point3d basis)
   {
      d_basis = new Point3d(basis);
   }

   protected Vector3d[] getDirections()
   {
      return new Vector3d[] { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS };
   }

   @Override
   public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDir, double maxDist,
      ITest<AABox> rayTest)
   {
      if (!filter.acceptPickObject(this) || !filter.acceptGeomType(this, GeomType.EDGE)) return;
      for (Vector3d dir : getDirections())
      {
         Point3d onLine = nearestOnLine(dir, rayBegin, rayDir);
         if (onLine != null) isects.addInfinite(this, onLine, GeomType.EDGE, null);
      }
   }

   /** The point on the line basis+t*dir nearest the ray, or null if the line is parallel to the ray. */
   protected Point3d nearestOnLine(Vector3d dir, Point3d rayBegin, Vector3d rayDir)
   {
      Vector3d w = new Vector3d();
      w.sub(d_basis, rayBegin);
      double a = dir.dot(dir), b = dir.dot(rayDir), c = rayDir.dot(rayDir);
      double denom = a * c - b * b;
      if (Math.abs(denom) < 1e-12 * a * c) return null;
      double t = (b * rayDir.dot(w) - c * dir.dot(w)) / denom;
      Point3d p = new Point3d(dir);
      p.scaleAdd(t, d_basis);
      return p;
   }

   @Override
   public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull regionX)
   {
   }

   @Override
   public void getAll(Consumer<Object> result, IIsectFilter filter)
   {
   }
}

package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.util.Pair;

public class Triangle extends AFace implements IPolygon
{
   private static final long serialVersionUID = 1L;

   public final Point3d p1, p2, p3;

   public Triangle(Point3d p1, Point3d p2, Point3d p3)
   {
      this.p1 = p1;
      this.p2 = p2;
      this.p3 = p3;
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof Triangle && PolyUtil.polysEqual(this, (Triangle)obj);
   }

   @Override public int hashCode()
   {
      return p1.hashCode() + p2.hashCode() + p3.hashCode();
   }

   @Override public int getNumLoops()
   {
      return 1;
   }

   @Override public int getNumPoints(int loop)
   {
      return 3;
   }

   @Override public Point3d getPoint(int loop, int ix)
   {
      return ix == 0? p1 : ix == 1? p2 : p3;
   }

   @Override public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
   {
      return new Pair<>(new Mesh(new Point3d[] {p1, p2, p3}, new int[] {0, 1, 2}, Mesh.PT_TRIANGLES), ccw);
   }
}

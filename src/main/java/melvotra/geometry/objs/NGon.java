package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A polygon with one loop. */
public class NGon extends AFace implements IPolygon
{
   private static final long serialVersionUID = 1L;

   public final Point3d[] points;

   public NGon(Point3d... points)
   {
      this.points = points;
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof NGon && PolyUtil.polysEqual(this, (NGon)obj);
   }

   @Override public int hashCode()
   {
      int h = 0;
      for (Point3d p : points) {
         h += p.hashCode();
      }
      return h;
   }

   @Override public int getNumLoops()
   {
      return points.length == 0? 0 : 1;
   }

   @Override public int getNumPoints(int loop)
   {
      return points.length;
   }

   @Override public Point3d getPoint(int loop, int ix)
   {
      return points[ix];
   }
}

package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A polygon with holes: loop k is points[loopOffsets[k] .. loopOffsets[k+1]). */
public class GeneralPoly extends AFace implements IPolygon
{
   private static final long serialVersionUID = 1L;

   public final Point3d[] points;
   public final int[] loopOffsets;

   public GeneralPoly(Point3d[] points, int[] loopOffsets)
   {
      this.points = points;
      this.loopOffsets = loopOffsets;
   }

   public GeneralPoly(Point3d[][] loops)
   {
      int n = 0;
      loopOffsets = new int[loops.length];
      for (int i = 0; i < loops.length; ++i) {
         loopOffsets[i] = n;
         n += loops[i].length;
      }
      points = new Point3d[n];
      for (int i = 0; i < loops.length; ++i) {
         System.arraycopy(loops[i], 0, points, loopOffsets[i], loops[i].length);
      }
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof GeneralPoly && PolyUtil.polysEqual(this, (GeneralPoly)obj);
   }

   @Override public int hashCode()
   {
      int h = loopOffsets.length;
      for (Point3d p : points) {
         h += p.hashCode();
      }
      return h;
   }

   @Override public int getNumLoops()
   {
      return loopOffsets.length;
   }

   @Override public int getNumPoints(int loop)
   {
      final int end = loop + 1 < loopOffsets.length? loopOffsets[loop+1] : points.length;
      return end - loopOffsets[loop];
   }

   @Override public Point3d getPoint(int loop, int ix)
   {
      return points[loopOffsets[loop] + ix];
   }
}

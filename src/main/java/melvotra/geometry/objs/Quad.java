package melvotra.geometry.objs;

import javax.vecmath.Point3d;

public class Quad extends AFace implements IPolygon
{
   private static final long serialVersionUID = 1L;

   public final Point3d p1, p2, p3, p4;

   public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
   {
      this.p1 = p1;
      this.p2 = p2;
      this.p3 = p3;
      this.p4 = p4;
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof Quad && PolyUtil.polysEqual(this, (Quad)obj);
   }

   @Override public int hashCode()
   {
      return p1.hashCode() + p2.hashCode() + p3.hashCode() + p4.hashCode();
   }

   @Override public int getNumLoops()
   {
      return 1;
   }

   @Override public int getNumPoints(int loop)
   {
      return 4;
   }

   @Override public Point3d getPoint(int loop, int ix)
   {
      switch (ix) {
         case 0: return p1;
         case 1: return p2;
         case 2: return p3;
         default: return p4;
      }
   }
}

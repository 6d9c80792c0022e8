package melvotra.scene3d.gui;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/** An offset typed by the user for the next point of a tool: a distance, or a point. */
public interface IOffset
{
   /** A distance along the current direction. */
   public static class Distance implements IOffset
   {
      public final UnitDouble dist;

      public Distance(UnitDouble dist)
      {
         this.dist = dist;
      }
   }

   /** A point, relative to the last point or absolute. */
   public static class DirOffset implements IOffset
   {
      public final UnitPoint3D offset;
      public final boolean relative;

      public DirOffset(UnitPoint3D offset, boolean relative)
      {
         this.offset = offset;
         this.relative = relative;
      }
   }
}

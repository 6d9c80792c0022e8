package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/** Display properties of one primitive. */
public interface IPrimProps extends Serializable
{
   int DEF_STIPPLE = -1;

   IPrimProps DEF = new GenericProps(Color.WHITE, null, 1.0, DEF_STIPPLE, 1.0, 0);

   IMaterial getMaterial();

   /** @param options option bits (2: faces facing away from the viewer are culled) */
   boolean testOptions(int options);

   public static abstract class AProps implements IPrimProps
   {
      private static final long serialVersionUID = 1L;

      public final Color color;
      public final IMaterial material;
      public final int options;

      protected AProps(Color color, IMaterial material, int options)
      {
         this.color = color;
         this.material = material;
         this.options = options;
      }

      @Override public IMaterial getMaterial()
      {
         return material;
      }

      @Override public boolean testOptions(int opts)
      {
         return (options & opts) == opts;
      }

      @Override public boolean equals(Object obj)
      {
         return obj == this || obj != null && obj.getClass() == getClass() && Objects.equals(((AProps)obj).color, color)
            && Objects.equals(((AProps)obj).material, material) && ((AProps)obj).options == options;
      }

      @Override public int hashCode()
      {
         return Objects.hash(getClass(), color, material, options);
      }
   }

   /** Props for any primitive type. */
   public static class GenericProps extends AProps
   {
      private static final long serialVersionUID = 1L;

      public final double lineWidth;
      public final int stipple;
      public final double pointSize;

      public GenericProps(Color color, IMaterial material, double lineWidth, int stipple, double pointSize, int options)
      {
         super(color, material, options);
         this.lineWidth = lineWidth;
         this.stipple = stipple;
         this.pointSize = pointSize;
      }

      @Override public boolean equals(Object obj)
      {
         return super.equals(obj) && ((GenericProps)obj).lineWidth == lineWidth && ((GenericProps)obj).stipple == stipple
            && ((GenericProps)obj).pointSize == pointSize;
      }

      @Override public int hashCode()
      {
         return 31*super.hashCode() + Objects.hash(lineWidth, stipple, pointSize);
      }
   }

   public static class Face extends AProps
   {
      private static final long serialVersionUID = 1L;

      public Face(Color color, IMaterial material, int options)
      {
         super(color, material, options);
      }
   }

   public static class Edge extends AProps
   {
      private static final long serialVersionUID = 1L;

      public final double lineWidth;
      public final int stipple;

      public Edge(Color color, double lineWidth, int stipple, int options)
      {
         super(color, null, options);
         this.lineWidth = lineWidth;
         this.stipple = stipple;
      }

      @Override public boolean equals(Object obj)
      {
         return super.equals(obj) && ((Edge)obj).lineWidth == lineWidth && ((Edge)obj).stipple == stipple;
      }

      @Override public int hashCode()
      {
         return 31*super.hashCode() + Objects.hash(lineWidth, stipple);
      }
   }

   public static class Vertex extends AProps
   {
      private static final long serialVersionUID = 1L;

      public final double pointSize;

      public Vertex(Color color, double pointSize)
      {
         super(color, null, 0);
         this.pointSize = pointSize;
      }

      @Override public boolean equals(Object obj)
      {
         return super.equals(obj) && ((Vertex)obj).pointSize == pointSize;
      }

      @Override public int hashCode()
      {
         return 31*super.hashCode() + Double.hashCode(pointSize);
      }
   }
}

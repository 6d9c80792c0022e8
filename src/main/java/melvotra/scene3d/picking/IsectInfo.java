package melvotra.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.geom.IPrimProps;

/** One point where a pick met an object: what was hit, where, and how close to the pick ray. */
public class IsectInfo
{
   public final GeomType searchType;
   public final Object obj;
   public final Point3d isectPoint;
   public final Supplier<? extends IPrimitive> getPrim;
   public final Supplier<Vector3d> getFaceNormal;
   public final IPrimElements primElements;
   public final IPrimProps props;
   public final RayPointProx prox;

   public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, Supplier<? extends IPrimitive> getPrim,
      Supplier<Vector3d> getFaceNormal, IPrimElements primElements, IPrimProps props, RayPointProx prox)
   {
      this.searchType = searchType;
      this.obj = obj;
      this.isectPoint = isectPoint;
      this.getPrim = getPrim;
      this.getFaceNormal = getFaceNormal;
      this.primElements = primElements;
      this.props = props;
      this.prox = prox;
   }

   /** A copy of this hit moved to p. */
   public IsectInfo moveTo(Point3d p)
   {
      return new IsectInfo(searchType, obj, p, getPrim, getFaceNormal, primElements, props, prox);
   }

   @Override public String toString()
   {
      return searchType + " " + obj + " @" + isectPoint;
   }
}

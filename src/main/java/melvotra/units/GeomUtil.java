package melvotra.units;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Util3D;

/**
 * Geometry helpers for points with units.
 */
public class GeomUtil {

   /** The point transformed by xform, whose translation is taken in the point's unit. */
   public static UnitPoint3D xform(Matrix4d xform, UnitPoint3D p) {
      Unit u = p.getUnit();
      return new UnitPoint3D(Util3D.xform(xform, p.getPoint3dValue(u)), u);
   }

   /** The componentwise minimum and maximum of p1 and p2, in p1's unit. */
   public static UnitPoint3D[] rectify(UnitPoint3D p1, UnitPoint3D p2) {
      Unit u = p1.getUnit();
      Point3d min = p1.getPoint3dValue(u), max = p2.getPoint3dValue(u);
      Util3D.rectify(min, max);
      return new UnitPoint3D[] { new UnitPoint3D(min, u), new UnitPoint3D(max, u) };
   }
}

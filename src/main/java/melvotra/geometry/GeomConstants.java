package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Shared geometric constants.  Do not modify them.
 */
public final class GeomConstants {
   public static final Vector3d VEC3D_XPOS = Util3D.VEC3D_XPOS;
   public static final Vector3d VEC3D_XNEG = Util3D.VEC3D_XNEG;
   public static final Vector3d VEC3D_YPOS = Util3D.VEC3D_YPOS;
   public static final Vector3d VEC3D_YNEG = Util3D.VEC3D_YNEG;
   public static final Vector3d VEC3D_ZPOS = Util3D.VEC3D_ZPOS;
   public static final Vector3d VEC3D_ZNEG = Util3D.VEC3D_ZNEG;

   public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

   private GeomConstants() {
   }
}

package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A convex hexahedron such as a view frustum, given by its 8 corners in the order of
 * {@link AABox#getCorner(int, Point3d)}: bit 0 the x side, bit 1 the y side, bit 2 the z (near/far) side.
 */
public class Box3d {
   private static final int[][] s_faces = { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 2, 3, 1 }, { 4, 5, 7, 6 } };

   public final Point3d[] corners;

   public Box3d(Point3d... corners) {
      if (corners.length != 8) {
         throw new IllegalArgumentException("8 corners expected");
      }
      this.corners = corners;
   }

   /** The hull of the box's face planes, normals pointing out; degenerate faces are left out. */
   public ConvexHull toConvexHull() {
      Point3d center = new Point3d();
      for (Point3d p : corners) {
         center.add(p);
      }
      center.scale(1.0 / 8);
      List<Plane3d> planes = new ArrayList<>();
      for (int[] face : s_faces) {
         Vector3d normal = new Vector3d();
         for (int k = 0; k < 4; ++k) {
            Point3d a = corners[face[k]], b = corners[face[(k + 1) % 4]];
            normal.x += (a.y - b.y) * (a.z + b.z);
            normal.y += (a.z - b.z) * (a.x + b.x);
            normal.z += (a.x - b.x) * (a.y + b.y);
         }
         if (Util3D.safeNormalize(normal, 1e-12) == 0) {
            continue;
         }
         Plane3d plane = new Plane3d(normal, corners[face[0]]);
         planes.add(plane.dot(center) > 0 ? plane.negate() : plane);
      }
      return new ConvexHull(planes);
   }
}

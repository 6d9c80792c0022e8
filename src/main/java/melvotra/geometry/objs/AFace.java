package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

/** Base of faces. */
public abstract class AFace extends APrimitive implements IFace
{
   private static final long serialVersionUID = 1L;

   @Override public int getPrimType()
   {
      return 1;
   }

   @Override public IDOF getDOF()
   {
      return IDOF.FREE;
   }

   @Override public IDOF getRetainingDOF()
   {
      return IDOF.FREE;
   }

   /**
    * Ear-clipping triangulation of planar loops (loop 0 outer, others holes).
    * @return triangles wound like the outer loop
    */
   static Mesh triangulate(Point3d[][] loops)
   {
      final List<Point3d> verts = new ArrayList<>();
      final List<int[]> loopIxes = new ArrayList<>();
      for (Point3d[] loop : loops) {
         final int[] ixes = new int[loop.length];
         for (int i = 0; i < loop.length; ++i) {
            ixes[i] = verts.size();
            verts.add(loop[i]);
         }
         if (ixes.length >= 3 || loopIxes.isEmpty()) {
            loopIxes.add(ixes);
         }
      }
      final Point3d[] varr = verts.toArray(new Point3d[verts.size()]);
      if (loopIxes.isEmpty() || loopIxes.get(0).length < 3) {
         return new Mesh(varr, new int[0], Mesh.PT_TRIANGLES);
      }
      final Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(loops[0]), true);
      final double[] u = new double[varr.length], v = new double[varr.length];
      project(varr, n == null? new Vector3d(0, 0, 1) : n, u, v);
      final List<Integer> poly = new ArrayList<>();
      for (int ix : loopIxes.get(0)) {
         poly.add(ix);
      }
      if (area(poly, u, v) < 0) {
         for (int i = 0; i < u.length; ++i) {
            u[i] = -u[i];
         }
      }
      final List<int[]> holes = new ArrayList<>(loopIxes.subList(1, loopIxes.size()));
      holes.sort((a, b) -> Double.compare(maxU(b, u), maxU(a, u)));
      for (int[] hole : holes) {
         bridge(poly, hole, u, v);
      }
      return new Mesh(varr, clip(poly, u, v), Mesh.PT_TRIANGLES);
   }

   private static void project(Point3d[] pts, Vector3d n, double[] u, double[] v)
   {
      final Vector3d a = Math.abs(n.x) < 0.9? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
      final Vector3d e1 = new Vector3d(), e2 = new Vector3d();
      e1.cross(a, n);
      e1.normalize();
      e2.cross(n, e1);
      for (int i = 0; i < pts.length; ++i) {
         u[i] = pts[i].x*e1.x + pts[i].y*e1.y + pts[i].z*e1.z;
         v[i] = pts[i].x*e2.x + pts[i].y*e2.y + pts[i].z*e2.z;
      }
   }

   private static double area(List<Integer> poly, double[] u, double[] v)
   {
      double a = 0;
      for (int i = 0, n = poly.size(); i < n; ++i) {
         final int p = poly.get(i), q = poly.get((i+1) % n);
         a += u[p]*v[q] - u[q]*v[p];
      }
      return 0.5*a;
   }

   private static double maxU(int[] loop, double[] u)
   {
      double m = Double.NEGATIVE_INFINITY;
      for (int ix : loop) {
         m = Math.max(m, u[ix]);
      }
      return m;
   }

   private static double cross(int a, int b, int c, double[] u, double[] v)
   {
      return (u[b] - u[a])*(v[c] - v[a]) - (v[b] - v[a])*(u[c] - u[a]);
   }

   private static boolean segsCross(int a, int b, int c, int d, double[] u, double[] v)
   {
      if (a == c || a == d || b == c || b == d) {
         return false;
      }
      final double d1 = cross(a, b, c, u, v), d2 = cross(a, b, d, u, v);
      final double d3 = cross(c, d, a, u, v), d4 = cross(c, d, b, u, v);
      return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
   }

   /** Joins a hole (made clockwise) to the polygon by a cut to the nearest visible polygon vertex. */
   private static void bridge(List<Integer> poly, int[] hole, double[] u, double[] v)
   {
      final List<Integer> h = new ArrayList<>();
      for (int ix : hole) {
         h.add(ix);
      }
      if (area(h, u, v) > 0) {
         Collections.reverse(h);
      }
      int hi = 0;
      for (int i = 1; i < h.size(); ++i) {
         if (u[h.get(i)] > u[h.get(hi)]) {
            hi = i;
         }
      }
      final int m = h.get(hi);
      int best = -1;
      double bestDist = Double.POSITIVE_INFINITY;
      for (int i = 0; i < poly.size(); ++i) {
         final int p = poly.get(i);
         final double du = u[p] - u[m], dv = v[p] - v[m];
         final double dist = du*du + dv*dv + (du < 0? 1e-3*(du*du + dv*dv) : 0);
         if (dist >= bestDist || !visible(m, p, poly, h, u, v)) {
            continue;
         }
         best = i;
         bestDist = dist;
      }
      if (best < 0) {
         best = 0;
      }
      final List<Integer> insert = new ArrayList<>();
      for (int i = 0; i <= h.size(); ++i) {
         insert.add(h.get((hi + i) % h.size()));
      }
      insert.add(poly.get(best));
      poly.addAll(best + 1, insert);
   }

   private static boolean visible(int m, int p, List<Integer> poly, List<Integer> hole, double[] u, double[] v)
   {
      for (List<Integer> loop : List.of(poly, hole)) {
         for (int i = 0, n = loop.size(); i < n; ++i) {
            if (segsCross(m, p, loop.get(i), loop.get((i+1) % n), u, v)) {
               return false;
            }
         }
      }
      return true;
   }

   private static int[] clip(List<Integer> poly, double[] u, double[] v)
   {
      final List<Integer> p = new ArrayList<>(poly);
      final int[] tris = new int[3*Math.max(0, p.size() - 2)];
      int t = 0;
      while (p.size() > 3) {
         final int n = p.size();
         int ear = -1;
         for (int i = 0; i < n && ear < 0; ++i) {
            if (isEar(p, i, u, v)) {
               ear = i;
            }
         }
         if (ear < 0) {
            for (int i = 0; i < n && ear < 0; ++i) {
               if (cross(p.get((i+n-1) % n), p.get(i), p.get((i+1) % n), u, v) >= 0) {
                  ear = i;
               }
            }
            ear = Math.max(ear, 0);
         }
         tris[t++] = p.get((ear+n-1) % n);
         tris[t++] = p.get(ear);
         tris[t++] = p.get((ear+1) % n);
         p.remove(ear);
      }
      if (p.size() == 3) {
         tris[t++] = p.get(0);
         tris[t++] = p.get(1);
         tris[t++] = p.get(2);
      }
      return Arrays.copyOf(tris, t);
   }

   private static boolean isEar(List<Integer> p, int i, double[] u, double[] v)
   {
      final int n = p.size();
      final int a = p.get((i+n-1) % n), b = p.get(i), c = p.get((i+1) % n);
      if (cross(a, b, c, u, v) <= 0) {
         return false;
      }
      for (int j = 0; j < n; ++j) {
         final int q = p.get(j);
         if (q == a || q == b || q == c || (u[q] == u[a] && v[q] == v[a]) || (u[q] == u[b] && v[q] == v[b])
            || (u[q] == u[c] && v[q] == v[c])) {
            continue;
         }
         if (cross(a, b, q, u, v) >= 0 && cross(b, c, q, u, v) >= 0 && cross(c, a, q, u, v) >= 0) {
            return false;
         }
      }
      return true;
   }
}

package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.theUtil;

/** Curves joined end to end. */
public class PolyCurve extends ACurve
{
   private static final long serialVersionUID = 1L;

   public final ICurve[] curves;

   public PolyCurve(ICurve[] curves)
   {
      this.curves = curves;
   }

   @Override public AABox getBoundingBox(AABox aabb)
   {
      for (ICurve curve : curves) {
         curve.getBoundingBox(aabb);
      }
      return aabb;
   }

   @Override public Mesh getSegments(double errorTol)
   {
      final List<Point3d> verts = new ArrayList<>();
      final List<Integer> ixes = new ArrayList<>();
      for (ICurve curve : curves) {
         final Mesh segs = curve.getSegments(errorTol);
         final int offset = verts.size();
         for (Point3d p : segs.vertices) {
            verts.add(p);
         }
         for (int ix : segs.indices) {
            ixes.add(ix + offset);
         }
      }
      return new Mesh(theUtil.toArray(verts, Point3d.class), theUtil.toIntArray(ixes), Mesh.PT_LINESEGS);
   }

   @Override public Point3d project(Point3d p, double tol)
   {
      Point3d best = null;
      for (ICurve curve : curves) {
         final Point3d q = curve.project(p, tol);
         if (best == null || q.distanceSquared(p) < best.distanceSquared(p)) {
            best = q;
         }
      }
      return best;
   }

   @Override public PolyCurve reverse()
   {
      final ICurve[] rev = new ICurve[curves.length];
      for (int i = 0; i < rev.length; ++i) {
         rev[i] = curves[curves.length - 1 - i].reverse();
      }
      return new PolyCurve(rev);
   }

   @Override public PolyCurve optimize(IPointOptimizer pool)
   {
      final ICurve[] opt = new ICurve[curves.length];
      boolean changed = false;
      for (int i = 0; i < opt.length; ++i) {
         opt[i] = curves[i].optimize(pool);
         changed |= opt[i] != curves[i];
      }
      return changed? new PolyCurve(opt) : this;
   }

   @Override public PolyCurve transform(TransformInfo ti, int options)
   {
      if (ti.isIdentity()) {
         return this;
      }
      final ICurve[] xf = new ICurve[curves.length];
      for (int i = 0; i < xf.length; ++i) {
         xf[i] = curves[i].transform(ti, options);
      }
      return new PolyCurve(xf);
   }
}

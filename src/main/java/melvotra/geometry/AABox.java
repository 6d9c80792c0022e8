package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * Axis aligned bounding box.  A new box is empty (invalid) until something is added to it.
 */
public class AABox implements ISearchVol, Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   /** Coordinates beyond this are too large to be handled safely in single precision display. */
   public static final double UNSAFE_BOUND = 1e9;

   private double d_minx, d_miny, d_minz;
   private double d_maxx, d_maxy, d_maxz;

   public AABox() {
      reset();
   }

   public AABox(AABox box) {
      this(box.d_minx, box.d_miny, box.d_minz, box.d_maxx, box.d_maxy, box.d_maxz);
   }

   public AABox(Point3d p) {
      this(p.x, p.y, p.z, p.x, p.y, p.z);
   }

   /** The box bounding both points. */
   public AABox(Point3d p1, Point3d p2) {
      set(p1, p2);
   }

   public AABox(Point3d[] pts) {
      reset();
      add(pts);
   }

   public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
      d_minx = minx;
      d_miny = miny;
      d_minz = minz;
      d_maxx = maxx;
      d_maxy = maxy;
      d_maxz = maxz;
   }

   public void reset() {
      d_minx = d_miny = d_minz = Double.MAX_VALUE;
      d_maxx = d_maxy = d_maxz = -Double.MAX_VALUE;
   }

   /** Sets this to the box bounding both points. */
   public void set(Point3d p1, Point3d p2) {
      d_minx = Math.min(p1.x, p2.x);
      d_miny = Math.min(p1.y, p2.y);
      d_minz = Math.min(p1.z, p2.z);
      d_maxx = Math.max(p1.x, p2.x);
      d_maxy = Math.max(p1.y, p2.y);
      d_maxz = Math.max(p1.z, p2.z);
   }

   public void addPoint(double x, double y, double z) {
      d_minx = Math.min(d_minx, x);
      d_miny = Math.min(d_miny, y);
      d_minz = Math.min(d_minz, z);
      d_maxx = Math.max(d_maxx, x);
      d_maxy = Math.max(d_maxy, y);
      d_maxz = Math.max(d_maxz, z);
   }

   public void add(Point3d... pts) {
      for (Point3d p : pts) {
         addPoint(p.x, p.y, p.z);
      }
   }

   public void add(AABox box) {
      if (box.isValid()) {
         addPoint(box.d_minx, box.d_miny, box.d_minz);
         addPoint(box.d_maxx, box.d_maxy, box.d_maxz);
      }
   }

   public void add(ISearchVol vol) {
      vol.getBoundingBox(this);
   }

   @Override
   public AABox getBoundingBox(AABox bb) {
      bb.add(this);
      return bb;
   }

   public boolean isValid() {
      return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
   }

   public boolean isInfinite() {
      return Double.isInfinite(d_minx) || Double.isInfinite(d_miny) || Double.isInfinite(d_minz)
         || Double.isInfinite(d_maxx) || Double.isInfinite(d_maxy) || Double.isInfinite(d_maxz);
   }

   /** True if any coordinate is beyond {@link #UNSAFE_BOUND} or not a number. */
   public boolean hasUnsafeBounds() {
      double[] all = { d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz };
      for (double v : all) {
         if (!(Math.abs(v) <= UNSAFE_BOUND)) {
            return true;
         }
      }
      return false;
   }

   public double getMinX() { return d_minx; }
   public double getMinY() { return d_miny; }
   public double getMinZ() { return d_minz; }
   public double getMaxX() { return d_maxx; }
   public double getMaxY() { return d_maxy; }
   public double getMaxZ() { return d_maxz; }

   public double getHeight() {
      return d_maxz - d_minz;
   }

   public Point3d getMin() {
      return new Point3d(d_minx, d_miny, d_minz);
   }

   public Point3d getMax() {
      return new Point3d(d_maxx, d_maxy, d_maxz);
   }

   /** Corner m: bit 0 picks max x, bit 1 max y, bit 2 max z. */
   public void getCorner(int m, Point3d p) {
      p.set((m & 1) == 0 ? d_minx : d_maxx, (m & 2) == 0 ? d_miny : d_maxy, (m & 4) == 0 ? d_minz : d_maxz);
   }

   private Point3d corner(int m) {
      Point3d p = new Point3d();
      getCorner(m, p);
      return p;
   }

   public Point3d mmm() { return corner(0); }
   public Point3d Mmm() { return corner(1); }
   public Point3d mMm() { return corner(2); }
   public Point3d MMm() { return corner(3); }
   public Point3d mmM() { return corner(4); }
   public Point3d MmM() { return corner(5); }
   public Point3d mMM() { return corner(6); }
   public Point3d MMM() { return corner(7); }

   /**
    * The 8 corners (new points), or only the distinct ones if unique is set
    * (a box flat along some axis has 4, a point box 1).
    */
   public Point3d[] getVerts(boolean unique) {
      int mask = 7;
      if (unique) {
         mask &= (d_minx == d_maxx ? ~1 : 7) & (d_miny == d_maxy ? ~2 : 7) & (d_minz == d_maxz ? ~4 : 7);
      }
      Point3d[] verts = new Point3d[1 << Integer.bitCount(mask)];
      int n = 0;
      for (int m = 0; m < 8; ++m) {
         if ((m & ~mask) == 0) {
            verts[n++] = corner(m);
         }
      }
      return verts;
   }

   /** The 6 faces (-x, +x, -y, +y, -z, +z), each a loop of 4 corners counter-clockwise seen from outside. */
   public Point3d[][] getFaces() {
      final int[][] faces = { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 2, 3, 1 }, { 4, 5, 7, 6 } };
      Point3d[][] result = new Point3d[6][];
      for (int f = 0; f < 6; ++f) {
         result[f] = new Point3d[4];
         for (int k = 0; k < 4; ++k) {
            result[f][k] = corner(faces[f][k]);
         }
      }
      return result;
   }

   public boolean contains(Point3d p, double tol) {
      return p.x >= d_minx - tol && p.x <= d_maxx + tol
         && p.y >= d_miny - tol && p.y <= d_maxy + tol
         && p.z >= d_minz - tol && p.z <= d_maxz + tol;
   }

   /** The box bounding this one transformed by xform. */
   public AABox transform(Matrix4d xform) {
      AABox result = new AABox(this);
      result.transformEq(xform);
      return result;
   }

   public void transformEq(Matrix4d xform) {
      if (!isValid()) {
         return;
      }
      Point3d[] verts = getVerts(true);
      reset();
      for (Point3d p : verts) {
         xform.transform(p);
         addPoint(p.x, p.y, p.z);
      }
   }

   /** A new box scaled by s about this one's center. */
   public AABox scale(double s) {
      double hx = (d_maxx - d_minx) * 0.5 * s, hy = (d_maxy - d_miny) * 0.5 * s, hz = (d_maxz - d_minz) * 0.5 * s;
      double cx = (d_maxx + d_minx) * 0.5, cy = (d_maxy + d_miny) * 0.5, cz = (d_maxz + d_minz) * 0.5;
      return new AABox(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);
   }

   /**
    * A box fit for sizing a view: an empty or infinite box becomes a cube of size emptySize about the origin,
    * and each side longer than maxSize is shrunk to maxSize about its center.
    */
   public AABox ensureValidSize(double maxSize, double emptySize) {
      if (!isValid() || isInfinite()) {
         double h = emptySize * 0.5;
         return new AABox(-h, -h, -h, h, h, h);
      }
      double[] min = { d_minx, d_miny, d_minz };
      double[] max = { d_maxx, d_maxy, d_maxz };
      for (int i = 0; i < 3; ++i) {
         if (max[i] - min[i] > maxSize) {
            double c = min[i] * 0.5 + max[i] * 0.5;
            min[i] = c - maxSize * 0.5;
            max[i] = c + maxSize * 0.5;
         }
      }
      return new AABox(min[0], min[1], min[2], max[0], max[1], max[2]);
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof AABox)) {
         return false;
      }
      AABox b = (AABox) obj;
      return d_minx == b.d_minx && d_miny == b.d_miny && d_minz == b.d_minz
         && d_maxx == b.d_maxx && d_maxy == b.d_maxy && d_maxz == b.d_maxz;
   }

   @Override
   public int hashCode() {
      return getMin().hashCode() * 31 + getMax().hashCode();
   }

   @Override
   public String toString() {
      return "AABox[" + getMin() + " - " + getMax() + "]";
   }
}

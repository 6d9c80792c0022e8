package melvotra.cad.in;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.cad.in.GeomImportSession.Material;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

/**
 * Turns the primitive callbacks of a CAD importer (polygons, polylines, shells, meshes, circles, arcs, 2-D
 * polylines) into geometry in the current model transform, drawn with the current color and material.
 */
public class GeomImportHelper {
   private static final double ARC_STEP = Math.toRadians(10);
   /** Prim option bit: faces facing away from the viewer are culled (solids are closed). */
   private static final int BACKFACE_CULL = 2;

   private final Supplier<ITransform> d_xformSrc;
   private final IPointOptimizer d_pool;
   private final boolean d_solid;
   private final IntFunction<Pair<Material, IMaterial>> d_matMap;
   private final List<IGeom> d_geoms = new ArrayList<>();
   private final PropsBuilder d_props = new PropsBuilder();
   private Color d_color = Color.WHITE;
   private Pair<Material, IMaterial> d_matl = new Pair<>(null, null);

   public GeomImportHelper(Supplier<ITransform> xformSrc, IPointOptimizer pool, boolean solid,
         IntFunction<Pair<Material, IMaterial>> matMap, IPropertySet importProps) {
      d_xformSrc = xformSrc;
      d_pool = pool;
      d_solid = solid;
      d_matMap = matMap;
   }

   public void setCurrentColor(Color color) {
      d_color = color;
   }

   public void setCurrentMatl(int id) {
      d_matl = d_matMap.apply(id);
   }

   public DisplayGeomBuilder.Rep finish() {
      return new DisplayGeomBuilder.Rep(GeomUtil.group(d_geoms), Elements.NONE,
            d_geoms.isEmpty() ? new UniformProps(IPrimProps.DEF) : d_props.finalizeProps());
   }

   public void polygonOut(double[] flatverts, double[] texuv, double[] normal) {
      Matrix4d xform = xform();
      addFace(new Point3d[][] { points(xform, flatverts) }, d_color, d_matl);
   }

   public void polylineOut(double[] flatverts) {
      addLine(points(xform(), flatverts));
   }

   public void shellProc(IImportSession.FaceOrient orient, double[] flatverts, int[] faceList, double[] uvs,
         String[] uvSetNames, int[] uvSets, IImportSession.MeshElementMapping colorMapping, double[] flatColors,
         int[] colorFaceList, IImportSession.MeshElementMapping normalMapping, double[] flatNormals,
         int[] normalFaceList, IImportSession.MeshElementMapping creaseMapping, boolean[] creases,
         int[] creaseFaceList, int[] materials) {
      Point3d[] verts = points(xform(), flatverts);
      List<Point3d[]> loops = new ArrayList<>();
      int face = 0;
      for (int i = 0; i <= faceList.length;) {
         int n = i < faceList.length ? faceList[i] : 0;
         if (n >= 0 && !loops.isEmpty()) {
            addFace(loops.toArray(new Point3d[loops.size()][]), faceColor(colorMapping, flatColors, colorFaceList, face),
                  faceMatl(materials, face));
            loops.clear();
            face++;
         }
         if (i++ == faceList.length)
            break;
         Point3d[] loop = new Point3d[Math.abs(n)];
         for (int k = 0; k < loop.length; k++)
            loop[orient == IImportSession.FaceOrient.CW ? loop.length - 1 - k : k] = verts[faceList[i++]];
         loops.add(loop);
      }
   }

   public void meshProc(IImportSession.FaceOrient orient, int rows, int cols, double[] flatverts, boolean[] creases) {
      Point3d[] verts = points(xform(), flatverts);
      for (int r = 0; r + 1 < rows; r++) {
         for (int c = 0; c + 1 < cols; c++) {
            int ix = r * cols + c;
            Point3d[] quad = { verts[ix], verts[ix + 1], verts[ix + cols + 1], verts[ix + cols] };
            if (orient == IImportSession.FaceOrient.CW)
               quad = new Point3d[] { quad[3], quad[2], quad[1], quad[0] };
            addFace(new Point3d[][] { quad }, d_color, d_matl);
         }
      }
   }

   public boolean circleProc(double[] center, double radius, double[] normal, double[] extrusion) {
      Vector3d n = normal != null ? vec(normal, 0) : new Vector3d(0, 0, 1);
      n.normalize();
      Vector3d u = ocsXAxis(n), v = new Vector3d();
      v.cross(n, u);
      addArc(new Point3d(center), u, v, radius, radius, 0, 2 * Math.PI, 2, null);
      return true;
   }

   public void metafileProc(double[] origin, double[] u, double[] v) {
      // embedded drawings (metafiles) carry no geometry of their own
   }

   public boolean circularArcProc(double[] center, double radius, double[] normal, double[] startVector,
         double sweepAngle, int arcType, double[] extrusion) {
      Vector3d n = normal != null ? vec(normal, 0) : new Vector3d(0, 0, 1), u = vec(startVector, 0), v = new Vector3d();
      n.normalize();
      u.normalize();
      v.cross(n, u);
      addArc(new Point3d(center), u, v, radius, radius, 0, sweepAngle, arcType, null);
      return true;
   }

   public boolean circularArcProc(double[] firstPoint, double[] secondPoint, double[] thirdPoint, int arcType,
         double[] extrusion) {
      Point3d p1 = new Point3d(firstPoint), p3 = new Point3d(thirdPoint);
      Vector3d a = vec(secondPoint, 0), b = vec(thirdPoint, 0), n = new Vector3d();
      a.sub(p1);
      b.sub(p1);
      n.cross(a, b);
      double n2 = n.lengthSquared();
      if (n2 < 1e-24) {
         addLine(new Point3d[] { point(xform(), p1), point(xform(), p3) });
         return true;
      }
      Vector3d t1 = new Vector3d(), t2 = new Vector3d();
      t1.cross(n, a);
      t1.scale(b.lengthSquared());
      t2.cross(b, n);
      t2.scale(a.lengthSquared());
      t1.add(t2);
      t1.scale(1 / (2 * n2));
      Point3d c = new Point3d(p1);
      c.add(t1);
      double r = t1.length();
      Vector3d u = new Vector3d(p1), v = new Vector3d(), e = new Vector3d(p3);
      u.sub(c);
      u.normalize();
      n.normalize();
      v.cross(n, u);
      e.sub(c);
      double sweep = Math.atan2(e.dot(v), e.dot(u));
      if (sweep <= 0)
         sweep += 2 * Math.PI;
      addArc(c, u, v, r, r, 0, sweep, arcType, null);
      return true;
   }

   public boolean ellipticalArcProc(double[] center, double[] majorAxis, double majorRadius, double[] minorAxis,
         double minorRadius, double[] normal, double startAngle, double endAngle, double[] endPointOverrides,
         int arcType, double[] extrusion) {
      Vector3d u = vec(majorAxis, 0), v = vec(minorAxis, 0);
      u.normalize();
      v.normalize();
      double sweep = endAngle - startAngle;
      if (sweep < 0)
         sweep += 2 * Math.PI;
      addArc(new Point3d(center), u, v, majorRadius, minorRadius, startAngle, sweep, arcType,
            endPointOverrides);
      return true;
   }

   public boolean plineProc(double elevation, double[] verts2d, double[] bulges, double[] widths, int[] segTypes,
         double thickness, double[] normal, boolean isClosed, double[] planeXform, int segStart, int numSegs) {
      int n = verts2d.length / 2;
      if (n < 2)
         return true;
      Matrix4d ocs = planeXform != null && planeXform.length == 16 ? new Matrix4d(planeXform) : new Matrix4d();
      if (planeXform == null || planeXform.length != 16) {
         Vector3d nz = normal != null ? vec(normal, 0) : new Vector3d(0, 0, 1), nx, ny = new Vector3d();
         nz.normalize();
         nx = ocsXAxis(nz);
         ny.cross(nz, nx);
         ocs.setIdentity();
         ocs.setColumn(0, nx.x, nx.y, nx.z, 0);
         ocs.setColumn(1, ny.x, ny.y, ny.z, 0);
         ocs.setColumn(2, nz.x, nz.y, nz.z, 0);
      }
      ocs.mul(xform(), ocs);
      int segs = isClosed ? n : n - 1, end = numSegs > 0 ? Math.min(segs, segStart + numSegs) : segs;
      List<Point3d> pts = new ArrayList<>();
      pts.add(point(ocs, new Point3d(verts2d[2 * segStart], verts2d[2 * segStart + 1], elevation)));
      for (int i = segStart; i < end; i++) {
         int j = (i + 1) % n;
         double x0 = verts2d[2 * i], y0 = verts2d[2 * i + 1], x1 = verts2d[2 * j], y1 = verts2d[2 * j + 1];
         double b = bulges != null && i < bulges.length ? bulges[i] : 0;
         if (b != 0) {
            double sweep = 4 * Math.atan(b), f = (1 - b * b) / (4 * b);
            double cx = (x0 + x1) / 2 - f * (y1 - y0), cy = (y0 + y1) / 2 + f * (x1 - x0);
            double r = Math.hypot(x0 - cx, y0 - cy), a0 = Math.atan2(y0 - cy, x0 - cx);
            int steps = arcSteps(sweep);
            for (int k = 1; k < steps; k++) {
               double a = a0 + sweep * k / steps;
               pts.add(point(ocs, new Point3d(cx + r * Math.cos(a), cy + r * Math.sin(a), elevation)));
            }
         }
         pts.add(point(ocs, new Point3d(x1, y1, elevation)));
      }
      addLine(pts.toArray(new Point3d[pts.size()]));
      return true;
   }

   public boolean textProc(double[] position, double[] direction, double[] upVector, String msg, boolean raw,
         int style, double[] extrusion) {
      return false;
   }

   private Matrix4d xform() {
      return d_xformSrc.get().toMatrix(false);
   }

   private Point3d point(Matrix4d xform, Point3d p) {
      xform.transform(p);
      return d_pool.getExisting(p);
   }

   private Point3d[] points(Matrix4d xform, double[] flatverts) {
      Point3d[] pts = new Point3d[flatverts.length / 3];
      for (int i = 0; i < pts.length; i++)
         pts[i] = point(xform, new Point3d(flatverts[3 * i], flatverts[3 * i + 1], flatverts[3 * i + 2]));
      return pts;
   }

   private static Vector3d vec(double[] xyz, int offset) {
      return new Vector3d(xyz[offset], xyz[offset + 1], xyz[offset + 2]);
   }

   /** The x axis of the object coordinate system of a plane with normal n (the CAD arbitrary axis rule). */
   private static Vector3d ocsXAxis(Vector3d n) {
      Vector3d ax = new Vector3d();
      if (Math.abs(n.x) < 1. / 64 && Math.abs(n.y) < 1. / 64)
         ax.cross(new Vector3d(0, 1, 0), n);
      else
         ax.cross(new Vector3d(0, 0, 1), n);
      ax.normalize();
      return ax;
   }

   private static int arcSteps(double sweep) {
      return Math.max(2, (int)Math.ceil(Math.abs(sweep) / ARC_STEP));
   }

   /**
    * Adds the arc center + ru*cos(t)*u + rv*sin(t)*v, t from start over sweep; arcType 0: open, 1: closed through
    * the center (sector), 2: closed by its chord.
    */
   private void addArc(Point3d center, Vector3d u, Vector3d v, double ru, double rv, double start, double sweep,
         int arcType, double[] endPoints) {
      Matrix4d xform = xform();
      int steps = arcSteps(sweep);
      List<Point3d> pts = new ArrayList<>(steps + 3);
      for (int k = 0; k <= steps; k++) {
         double t = start + sweep * k / steps;
         Point3d p = new Point3d(center);
         p.scaleAdd(ru * Math.cos(t), u, p);
         p.scaleAdd(rv * Math.sin(t), v, p);
         if (endPoints != null && endPoints.length >= 6 && (k == 0 || k == steps))
            p.set(endPoints[k == 0 ? 0 : 3], endPoints[k == 0 ? 1 : 4], endPoints[k == 0 ? 2 : 5]);
         pts.add(point(xform, p));
      }
      if (arcType == 1)
         pts.add(point(xform, new Point3d(center)));
      if (arcType == 1 || arcType == 2)
         pts.add(pts.get(0));
      addLine(pts.toArray(new Point3d[pts.size()]));
   }

   private Color faceColor(IImportSession.MeshElementMapping mapping, double[] colors, int[] colorIxs, int face) {
      int ix;
      switch (mapping) {
      case ALL_SAME:
         ix = 0;
         break;
      case PER_FACE:
         ix = colorIxs != null ? colorIxs[face] : face;
         break;
      default:
         return d_color;
      }
      if (colors == null || 3 * ix + 2 >= colors.length)
         return d_color;
      return new Color((float)colors[3 * ix], (float)colors[3 * ix + 1], (float)colors[3 * ix + 2]);
   }

   private Pair<Material, IMaterial> faceMatl(int[] materials, int face) {
      if (materials == null || materials.length == 0)
         return d_matl;
      int id = materials[materials.length == 1 ? 0 : face];
      return id < 0 ? d_matl : d_matMap.apply(id);
   }

   private void addFace(Point3d[][] loops, Color color, Pair<Material, IMaterial> matl) {
      if (loops[0].length < 3)
         return;
      if (matl.v1 != null && matl.v1.diffColor != null)
         color = matl.v1.diffColor;
      add(loops.length == 1 ? GeomUtil.newPoly(loops[0]) : GeomUtil.newPoly(loops),
            new IPrimProps.Face(color, matl.v2, d_solid ? BACKFACE_CULL : 0));
   }

   private void addLine(Point3d[] pts) {
      if (pts.length < 2)
         return;
      add(pts.length == 2 ? new LineSeg(pts[0], pts[1]) : new PolyLine(pts),
            new IPrimProps.Edge(d_color, 1, IPrimProps.DEF_STIPPLE, 0));
   }

   private void add(IGeom geom, IPrimProps props) {
      d_geoms.add(geom);
      d_props.add(props);
   }
}

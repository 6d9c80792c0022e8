package melvotra.geometry;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A 2-D curve parameterised by t in 0..1.
 */
public interface IParametric2D {
   public double length();

   /** False if the curve is degenerate within tol. */
   public boolean isValid(double tol);

   public void setBegin(Point2d p);

   public void setEnd(Point2d p);

   public boolean epsilonEquals(IParametric2D parm2, double tolerance);

   public Point2d get(double t);

   public Vector2d getTangent(double t);

   public double getClosestT(Point2d point);

   /** Intersections with the line l1 + s * dir, each as {t on this curve, s}. */
   public List<double[]> getLineIsects(Point2d l1, Vector2d dir, double tol);

   /** Intersections with the segment p1-p2, each as {t on this curve, t on the segment}. */
   public List<double[]> getLinesegIsects(Point2d p1, Point2d p2, double tol);

   /** Intersections with parm2, each as {t on this curve, t on parm2}. */
   public List<double[]> getIsects(IParametric2D parm2, double tol);

   /** Stretches where the curves coincide, each as {{t range on this}, {t range on parm2}}. */
   public List<double[][]> getAlignedSegs(IParametric2D parm2, double tol);

   public IParametric2D subsegment(double t1, double t2);

   /** Appends the curve to path, whose current point is the curve's start. */
   public void append(Path2D.Double path);

   public IParametric2D reverse();
}

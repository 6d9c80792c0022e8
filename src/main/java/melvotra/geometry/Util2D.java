package melvotra.geometry;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;

import melvotra.util.theMath;
import melvotra.util.theUtil;

public class Util2D {
        
  /** Returns a point on a line defined by the given 2 points. */
  public static Point2d linePoint(Point2d p1, Point2d p2, double t) {
    // t == 1 returns an exact copy of p2, avoiding rounding in p1 + (p2 - p1).
    if (t == 1) return new Point2d(p2);
    return new Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
  }
  
  /** Returns a point on a line defined by the given point & direction. */
  public static Point2d linePoint(Point2d p1, Vector2d vec, double t) {
    return new Point2d(p1.x + vec.x * t, p1.y + vec.y * t);
  }
  
  /**
   * Calculates the dot product of the normalized directions of the two given vectors.
   * If either vector is tiny (|v|^2 <= tol) returns NaN, otherwise returns their Vector2d.dot().
   */
  private static double dirDotTest(Vector2d vec1, Vector2d vec2, double tol) {
    // tol is compared against squared lengths, not lengths.
    double v1lenSq = vec1.lengthSquared();
    if (v1lenSq <= tol)
      return Double.NaN;

    double v2lenSq = vec2.lengthSquared();
    if (v2lenSq <= tol)
      return Double.NaN;
    
    Vector2d vec1n = Util2D.scale(vec1, 1.0 / Math.sqrt(v1lenSq));
    Vector2d vec2n = Util2D.scale(vec2, 1.0 / Math.sqrt(v2lenSq));
    
    return vec1n.dot(vec2n);
  }
  
  private static double randomVecComp(Random rand) {
    return rand.nextDouble() * 2 - 1;
  }
  
  /** Generates a random unit/normal Vector2D from the given random generator. */
  public static Vector2d newRandomVec2D(Random rand) {
    Vector2d v = new Vector2d(randomVecComp(rand), randomVecComp(rand));
    // If a zero vector is drawn, safeNormalize leaves it as is and it is returned unnormalized.
    safeNormalize(v, 0);
    return v;
  }

  /** Generates a random non-zero Vector2D from the given random generator. */
  public static Vector2d newRandomNonZeroVec2D(Random rand) {
    Vector2d v;
    do {
      v = new Vector2d(randomVecComp(rand), randomVecComp(rand));
    } while (safeNormalize(v, 0) == 0);
    return v;
  }
  
  /** Return true if the 2 given vectors are parallel (or either vector is tiny). */
  public static boolean areLinesParallel(Vector2d vec1, Vector2d vec2, double tol) {
    double dotTest = dirDotTest(vec1, vec2, tol);
    // NaN means one vector was tiny, and that case counts as parallel. tol is used both as a
    // squared-length bound and as a bound on |dot| - 1.
    return Double.isNaN(dotTest) || Math.abs(Math.abs(dotTest) - 1) <= tol;
  }
  
  /**
   * Returns true if the 2 lines defined by the given points and unit vectors directions
   * are aligned.
   */
  public static boolean areLinesAligned(Point2d p1, Vector2d v1, Point2d p2, Vector2d v2, double tol) {
    // parallel
    if (!areLinesParallel(v1, v2, tol))
      return false;
    
    // co-linear
    if (!areLinesParallel(v1, vector(p1, p2), tol))
      return false;
    
    return true;
  }

  public static boolean areLineSegsAligned(Point2d p1a, Point2d p2a, Point2d p1b, Point2d p2b, double distTol) {
    Vector2d dira = vector(p1a, p2a);
    Vector2d dirb = vector(p1b, p2b);
    
    // distance "end-point to line"
    double d1 = Inter2D.nearestPtOnLine(p1a, dira, p1b).distanceLinf(p1b);
    double d2 = Inter2D.nearestPtOnLine(p1a, dira, p2b).distanceLinf(p2b);
    
    // distance "end-point to line"
    double d3 = Inter2D.nearestPtOnLine(p1b, dirb, p1a).distanceLinf(p1a);
    double d4 = Inter2D.nearestPtOnLine(p1b, dirb, p2a).distanceLinf(p2a);
    
    // look for max distance
    double maxd = Math.max(d1, d2);
    if (d3 > maxd) maxd = d3;
    if (d4 > maxd) maxd = d4;    
    return maxd <= distTol;    
  }
  
  /** Returns new Point2d with p2 added to p1 */
  public static Point2d add(Point2d p1, Tuple2d p2) {
    return new Point2d(p1.x + p2.x, p1.y + p2.y);
  }
  
  /** returns p2 - p1 */
  public static Vector2d vector(Point2d p1, Point2d p2) {
    Vector2d vec = new Vector2d();
    vec.sub(p2, p1);
    return vec;
  }

  /** returns ((p2 - p1) normalized) */
  public static Vector2d vectorN(Point2d p1, Point2d p2) {
    Vector2d vec = new Vector2d();
    vec.sub(p2, p1);
    vec.normalize();
    return vec;
  }

  public static Vector2d normalize(Vector2d vec) {
    Vector2d vec1 = new Vector2d();
    vec1.normalize(vec);
    return vec1;
  }

  public static Vector2d scale(Vector2d vec, double scale) {
    return new Vector2d(vec.x * scale, vec.y * scale);
  }
  
  /** Returns the cross product of the 2 given vectors (note: a scalar). */
  public static double cross(Vector2d v1, Vector2d v2) {
    return v1.x * v2.y - v1.y * v2.x;
  }

  /** Returns the cross product of the 2 given vectors (note: a scalar). */
  public static double cross(double v1x, double v1y, double v2x, double v2y) {
    return v1x * v2y - v1y * v2x;
  }
  
  /** returns "t" describing the normalized closest point on a line to the given point. */
  public static double tOnLine(Point2d lp, Vector2d ldir, Point2d p) {
    Vector2d lpp = vector(lp, p);
    double dot = ldir.dot(lpp);
    // t is measured in units of ldir's length, not distance. A zero ldir divides by zero.
    return dot / ldir.lengthSquared();
  }

  /** return the "-" of the given vector */
  public static Vector2d negate(Vector2d vec) {
    return new Vector2d(-vec.x, -vec.y);
  }

  /** Returns the signed angle between the two given vectors. */
  public static double angle(Vector2d v1, Vector2d v2) {
    double absAngle = v1.angle(v2);
    double cross = Util2D.cross(v1, v2);
    // A zero cross (parallel or antiparallel) counts as positive, so opposite vectors give +PI.
    return cross >= 0 ? absAngle : -absAngle;
  }
  
  /** Returns the angle between 2 vectors (by a, b). */
  public static double angle(double ax, double ay, double bx, double by) {
    double dot = ax * bx + ay * by;
    
    double maga = Math.sqrt(ax * ax + ay * ay);
    double magb = Math.sqrt(bx * bx + by * by);
    
    double cosa = dot / (maga * magb);
    // Clamping keeps rounding past +/-1 away from acos. A zero-length vector gives NaN, which
    // passes both checks and returns NaN.
    if (cosa >= 1)
      return 0;
    if (cosa <= -1)
      return Math.PI;

    return Math.acos(cosa);
  }
    
  /**
   * Finds the signed angle between the two given 2-D vectors (A & B as ax,ay/bx,by).  Like atan2, the angle will be
   * positive if B is CCW to A and negative if B is CW to A.  The result is in [-PI, PI].
   */
  public static double sAngle(double ax, double ay, double bx, double by) {
    
    // Using the dot & cross products of A and B, and |A| & |B|:
    //   Let @ = CCW-signed angle from A to B
    //
    //   dot = |A| * |B| * cos(@)
    //   crs = |A| * |B| * sin(@)
    //
    //   @ = asin(crs / (|A| * |B|))
    //     where sin(@) is clamped to [-1, 1]
    //
    //   asin only yields @ in [-PI/2, PI/2], so the sign of dot is used below to move @ into the
    //   correct quadrant.
    
    double crs = ax * by - ay * bx;
    
    double maga = Math.sqrt(ax * ax + ay * ay);
    double magb = Math.sqrt(bx * bx + by * by);
    
    double denom = maga * magb;
    // A zero-length A or B yields 0 instead of dividing by zero.
    if (denom == 0) return 0;
    
    double sin = crs / denom;
    
    double angle;
    // Rounding can push crs/denom slightly past +/-1, where asin would return NaN, so it is
    // clamped by hand.
    if (sin > 1)
      angle = Math.PI / 2;
    else if (sin < -1)
      angle = -Math.PI / 2;
    else
      angle = Math.asin(sin);
    
    // Correct the quadrant
    double dot = ax * bx + ay * by;
    // asin only yields [-PI/2, PI/2], so when the vectors point apart (dot < 0) the angle is
    // mirrored into the back half-plane. Example: A=(1,0), B=(-1,1) gives asin(0.707) = PI/4 and
    // dot = -1, so the result is PI - PI/4 = 3PI/4.
    if (dot < 0) {
      if (angle < 0)
        angle = -angle - Math.PI;
      else
        angle = Math.PI - angle;
    }
    
    return angle;
  }
  
  public static Point2d round(Point2d p, int numDecimals) {
    return new Point2d(theMath.round(p.x, numDecimals), theMath.round(p.y, numDecimals));
  }

  public static Point2d round(Point2d p, double tol) {
    return new Point2d(theMath.round(p.x, tol), theMath.round(p.y, tol));
  }  

  /**
   * Signed area of a (non-self-intersecting) polygon using the Shoelace formula.  Positive if
   * counter-clockwise (right hand rule) and negative if clockwise
   * <p>
   * NOTE: the points of the polygon must be specified in order; a closing point that duplicates
   * the first point is skipped
   */
  public static double simplePolygonArea(Point2d... points) {
    if (points.length < 3) {
      return 0.0;
    }

    // start with the first point as origin for now
    // also, if last point is first, adjust (skip) it
    Point2d first = points[0];
    final int end;

    // The end vertex is dropped only when equals() holds exactly; a near-duplicate is kept as a
    // real vertex.
    if (first.equals(points[points.length - 1])) {
      end = points.length - 1;
    } else {
      end = points.length;
    }

    double area = 0.0;

    // Vertex 0 is the local origin, so every term that involves it is zero. The loop can therefore
    // start at index 2. Example: (0,0),(1,0),(1,1),(0,1) sums 1 + 1, giving area 1 (positive,
    // CCW).
    double p1x = points[1].x - first.x;
    double p1y = points[1].y - first.y;

    // note app starts with index 2, because 1 was used to pre-fill the p1 vars
    for (int m = 2; m < end; m++) {
      final Point2d p2 = points[m];

      double p2x = p2.x - first.x;
      double p2y = p2.y - first.y;

      area += p1x * p2y - p1y * p2x;

      p1x = p2x;
      p1y = p2y;
    }

    return 0.5 * area;
  }

  public static Point2d simplePolygonCentroid(Point2d... points) {
    double area = simplePolygonArea(points);
    // A zero area would make mult infinite, so degenerate and collinear input gives null.
    if (area == 0)
      return null;
    
    assert points.length >= 3;
    
    // start with the first point as origin for now
    // also, if last point is first, adjust (skip) it for the loop
    Point2d first = points[0];
    final int end;
    if (first.equals(points[points.length - 1])) {
      end = points.length - 1;
    } else {
      end = points.length;
    }
    
    double cx = 0;
    double cy = 0;
    
    double p1x = points[1].x - first.x;
    double p1y = points[1].y - first.y;

    // note: app starts with index 2, because 1 was used to pre-fill the p1 vars
    for (int m = 2; m < end; m++) {
      final Point2d p2 = points[m];
      
      double p2x = p2.x - first.x;
      double p2y = p2.y - first.y;

      double temp = p1x * p2y - p2x * p1y;
      cx += (p1x + p2x) * temp;
      cy += (p1y + p2y) * temp;
      
      p1x = p2x;
      p1y = p2y;
    }
    
    // mult by 1/6 * 1/area
    double mult = 1.0 / (6.0 * area);
    // Sums were taken relative to first, so the result is shifted back by first.
    return new Point2d(first.x + mult * cx, first.y + mult * cy);
  }
  
  /** returns true if min/max reversed -- by check & swapping if necessary */
  public static boolean rectify(Point2d min, Point2d max) {
    boolean rectified = false;

    // Each axis is swapped on its own and in place, so both arguments are changed.
    if (max.x < min.x) {
      double temp = max.x;
      max.x = min.x;
      min.x = temp;
      rectified = true;
    }

    if (max.y < min.y) {
      double temp = max.y;
      max.y = min.y;
      min.y = temp;
      rectified = true;
    }

    return rectified;
  }
  
  /**
   * Returns the component-wise linear interpolation.  The case where t=0 returns a
   * dup of p1 and t=1 returns dup of p2.
   */
  public static Point2d lerp(Point2d p1, Point2d p2, double t) {
    return new Point2d(
        theUtil.lerp(p1.x, p2.x, t),
        theUtil.lerp(p1.y, p2.y, t));
  }
  
  public static Rectangle2D getBounds(Point2d... points) {
    if (points.length == 0)
      return new Rectangle2D.Double();
    
    // use first point as base and then add all the others
    Point2d p1 = points[0];
    // The rectangle starts as the first point with zero size, so the origin is never included
    // unless a point lies there.
    Rectangle2D.Double rect = new Rectangle2D.Double(p1.x, p1.y, 0, 0);
    
    for (int m = 1; m < points.length; ++m) {
      Point2d p = points[m];
      rect.add(p.x, p.y);
    }
    
    return rect;
  }

  public static Rectangle2D getBounds(List<Point2d> points) {
    if (points.size() == 0)
      return new Rectangle2D.Double();
    
    // use first point as base and then add all the others
    Point2d p1 = points.get(0);
    Rectangle2D.Double rect = new Rectangle2D.Double(p1.x, p1.y, 0, 0);
    
    for (int m = 1; m < points.size(); ++m) {
      Point2d p = points.get(m);
      rect.add(p.x, p.y);
    }
    
    return rect;
  }
  
  /**
   * Calculates the barycentric coordinates for interpolating a value across the given
   * 3 points, at the given "p" position.  The interpolated value of the value A at 'p'
   * is calculated by: Util2D.interpolate(Av, Bv, Cv, params)
   */
  public static double[] getInterpolateParams(Point2d p1, Point2d p2, Point2d p3, Point2d p) {
    double[] params = new double[2];
    getInterpolateParams(p1, p2, p3, p, params);
    return params;
  }

  /**
   * Calculates the barycentric coordinates for interpolating a value across the given
   * 3 points, at the given "p" position.  The interpolated value of the value A at 'p'
   * is calculated by: Util2D.interpolate(Av, Bv, Cv, params)
   */
  public static void getInterpolateParams(Point2d p1, Point2d p2, Point2d p3,
      Point2d p, double[] params) {
    
    double v1x = p2.x - p1.x;
    double v1y = p2.y - p1.y;

    double v2x = p3.x - p1.x;
    double v2y = p3.y - p1.y;

    double v3x = p.x - p1.x;
    double v3y = p.y - p1.y;

    // If p1, p2 and p3 are collinear the cross is 0 and s is infinite, so params hold infinities
    // or NaN. Example: p1=(0,0), p2=(1,0), p3=(0,1), p=(0.25,0.5) gives t=0.25 and u=0.5.
    double s = 1 / cross(v1x, v1y, v2x, v2y);
    double t = cross(v3x, v3y, v2x, v2y) * s;
    double u = cross(v1x, v1y, v3x, v3y) * s;
    
    params[0] = t;
    params[1] = u;
  }

  /** Inteprolates the pVal of 'p' given it's va1s & interpolation params for the triangle 'p1, p2, p3'. */
  public static double interpolate(double v1, double v2, double v3, double[] params) {
    // params[0] weights p2's value and params[1] weights p3's value; p1's weight is 1 - t - u.
    return v1 + (v2 - v1) * params[0] + (v3 - v1) * params[1];
  }
  
  /**
   * @param tol must be a positive number greater than 0.
   */
  public static boolean isConvex(double tol, Point2d... points) {
    if (points.length < 3)
      return false;
  
    final double tolSq = tol * tol;
    
    Vector2d prevVec = new Vector2d();
    double prevCross = Double.NaN;
    
    Vector2d nextVec = new Vector2d();
    double nextCross = Double.NaN;
  
    // init with 1st edge vec
    prevVec.sub(points[1], points[0]);
  
    // find a starting cross... (only non-zero or pointy-one-behind works for this)
    int m;
    // This scans for the first turn whose cross is not within tol*tol of zero. Every later
    // non-zero turn must have that turn's sign.
    for (m = 1; m < points.length; m++) {
      Point2d p1 = points[m];
      Point2d p2 = points[(m + 1) % points.length];
      nextVec.sub(p2, p1);
      prevCross = cross(prevVec, nextVec);
      if (!theUtil.eq0(prevCross, tolSq)) {
        prevVec.set(nextVec);
        break;
      } else {
        // if the p1 edge is going back towards start, its a concave point
        if (prevVec.dot(nextVec) < 0)
          return false;
      }
    }
  
    // check for too-short vector array
    if (m == points.length)
      return false;
  
    // m should already be set correctly from above 'for' loop
    for (m++; m <= points.length; m++) {
      Point2d p1 = points[m % points.length];
      Point2d p2 = points[(m + 1) % points.length];
      nextVec.sub(p2, p1);
      
      nextCross = cross(prevVec, nextVec);
      if (!theUtil.eq0(nextCross, tolSq)) {
        // not zero, so look for opposite signs 
        if ((prevCross < 0 && nextCross > 0) 
            || (prevCross > 0 && nextCross < 0)) {
          return false;
        }
        // prevVec advances only on a non-zero turn. Collinear edges are therefore compared against
        // the last real direction.
        prevVec.set(nextVec);
      } else {
        // if p1 edge travels back towards start, it's a concave point
        if (prevVec.dot(nextVec) < 0)
          return false;
      }
    }
   
    return true;
  }
  
  /** Returns the area of the triangle formed by the 3 given points. */
  public static double triArea(Point2d p1, Point2d p2, Point2d p3) {
    return 0.5 * Math.abs(cross(p1, p2, p3));
  }

  /**
   * Returns the scalar result of the cross product of the 3 points
   *  (((pt1 - origin) x (pt2 - origin))) 
   */
  public static double cross(Point2d origin, Point2d p1, Point2d p2) {
    return Util2D.cross(p1.x - origin.x, p1.y - origin.y, p2.x - origin.x, p2.y - origin.y);
  }

  /**
   * Returns the dot product of the two vectors (v1x,v1y) and (v2x,v2y).
   */  
  public static double dot(double v1x, double v1y, double v2x, double v2y) {
    return v1x * v2x + v1y * v2y;
  }

  /**
   * Returns the length of the _vec and modifies it by dividing each component by that length.  If
   * the length is "zero" (near, of course) the _vec is unmodified and returns 0.
   */
  public static double safeNormalize(Vector2d vec, double tol) {
    double dot = vec.lengthSquared();
    if (theUtil.eq0(dot, tol))
      return 0; 
    double len = Math.sqrt(dot);
    vec.scale(1 / len);
    return len;
  }

  /**
   * Solve for circle center given two 2-D points and the tangent at the first point.
   * <p>
   * Why this works: Predicated on two facts:
   *  - A vector that goes from any point on a circle arc to the circle center, is
   *    perpendicular to the tangent at that point.
   *  - The perpendicular bisector line between two points on a circle goes thru
   *    the circle center
   *  <p>
   *  This makes it easy to solve by creating two lines:
   *   - One that starts at P1, and is perpendicular to the given tangent
   *   - One that starts at the middle of P1-P2, and is perpendicular to the segment P1-->P2
   *  Where the two lines intersect is the circle center.
   * 
   * @return Center of circle as a Point2d, or NULL if the two lines do not intersect.
   */
  public static Point2d getCircleCenter(
  		double p1x, double p1y, double tan1x, double tan1y, double p2x, double p2y) 
  {
    // Define line L1 through P1, perpendicular to the tangent
    final double normal1x = -tan1y;
    final double normal1y = tan1x;

    // Define line L2 that goes thru middle of P1 & P2 (perpendicular to it)
    double midx = (p1x + p2x) * 0.5;
    double midy = (p1y + p2y) * 0.5;
    
    // This is P1->P2 rotated by 90 degrees, which gives the direction of the perpendicular
    // bisector.
    double normal2x = (p1y - p2y);
    double normal2y = (p2x - p1x);
    
    // Intersect the two lines
    double[] st = new double[2];
    // st[0] is read as the parameter along L1, so L1 must be passed first.
    if (!Inter2D.isectLineLine(p1x, p1y, normal1x, normal1y, midx, midy, normal2x, normal2y, 0, st))
    	return null;
    
    double t1 = st[0]; 
    return new Point2d(p1x + normal1x * t1, p1y + normal1y * t1);
  }
  
  public static double distance(double x1, double y1, double x2, double y2) {
  	return Math.sqrt(distanceSq(x1, y1, x2, y2));
  }

  public static double distanceSq(double x1, double y1, double x2, double y2) {
  	double dx = x2 - x1;
  	double dy = y2 - y1;
  	return dx * dx + dy * dy;
  }

	public static Collection<Point2d> getConvexHull(Collection<Point2d> points)
	    throws IllegalArgumentException {

		// With fewer than 3 points the given collection itself is returned, not a copy.
		if (points.size() < 3)
			return points;

		// monotone chain algorithm
		List<Point2d> P = new ArrayList<>(points);

		Collections.sort(P, (p1, p2) -> {
			if (p1.x == p2.x) {
				return Double.compare(p1.y, p2.y);
			} else {
				return Double.compare(p1.x, p2.x);
			}
		});

		int n = P.size();
		int k = 0;
		// Each point is pushed at most once per pass, so 2n slots are enough.
		Point2d[] H = new Point2d[2 * n];

		// Build lower hull
		for (int i = 0; i < n; i++) {
			Point2d p = P.get(i);
			// Using <= 0 pops collinear points too, so only the corners of the hull are kept.
			while (k >= 2 && cross(H[k - 2], H[k - 1], p) <= 0)
				k--;
			H[k++] = p;
		}

		// Build upper hull
		for (int i = n - 2, t = k + 1; i >= 0; i--) {
			Point2d p = P.get(i);
			while (k >= t && cross(H[k - 2], H[k - 1], p) <= 0)
				k--;
			H[k++] = p;
		}

		if (k == 0)
			return Collections.emptyList();
		else if (k == 1)
			return Collections.singletonList(H[0]);
		else {
			// The last hull entry repeats the first point, so k-1 points are returned, in CCW
			// order.
			List<Point2d> result = new ArrayList<>(k - 1);
			for (int m = 0; m < k - 1; m++)
				result.add(H[m]);
			return result;
		}
	}

	public static Point2d[] toArray(double... vals) {
		Point2d[] result = new Point2d[vals.length / 2];
		// vals must hold x,y pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
		// read.
		for (int m = 0, ix = 0; m < vals.length; ) {
			double x = vals[m++];
			double y = vals[m++];
			result[ix++] = new Point2d(x, y);
		}
		return result;
	}

	public static List<Point2d> toList(double... vals) {
		// Arrays.asList gives a fixed-size list, so add and remove throw.
		return Arrays.asList(Util2D.toArray(vals));
	}

	public static Point2d[] getMBB(Collection<Point2d> points) {
		return getMinimumBoundingBox(points);
	}

	/**
	 * Returns an array containing four points that represent the corners of the
	 * minimum bounding box of the given points, or an empty array if there are
	 * no points or the box could not be computed.
	 */
	public static Point2d[] getMinimumBoundingBox(Collection<Point2d> points) {
		if (points.isEmpty()) {
			return new Point2d[] {};
		} else if (points.size() == 1) {
			Point2d p1 = points.iterator().next();
			return new Point2d[] { p1, p1, p1, p1 };
		} else if (points.size() == 2) {
			Iterator<Point2d> it = points.iterator();
			Point2d p1 = it.next();
			Point2d p2 = it.next();
			// Two points give a degenerate box whose corners run out to p2 and back.
			return new Point2d[] { p1, p2, p2, p1 };
		} else {
			try {
				return RotatingCalipers.getMinimumBoundingRectangle(points);
			} catch (Throwable t) {
				return new Point2d[] {};
			}
		}
	}

	public static void rotateTuple2D(Tuple3d p, double angle, Tuple3d around) {
		final double cosAngle = Math.cos(angle);
		final double sinAngle = Math.sin(angle);
		final double dx = p.x - around.x;
		final double dy = p.y - around.y;
		// Only x and y are rotated, in place; z is left unchanged. A positive angle turns CCW
		// about around.
		p.x = around.x + dx * cosAngle - dy * sinAngle;
		p.y = around.y + dx * sinAngle + dy * cosAngle;
	}
}

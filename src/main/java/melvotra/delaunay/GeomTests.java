package melvotra.delaunay;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.vecmath.Point2d;

/**
 * Geometric test functions.
 * 
 * @see orient2d
 * 
 */
public class GeomTests {
	public static double epsilon;
	public static double splitter;
	public static double ccwerrboundA;
	public static double iccerrboundA;
	
	static {
		init();
	}
	
	public static void main(String[] args) {
		System.out.println("GeomTests...");
		
		init();
		// Prints 2^-52, which is twice the epsilon init computes.
		System.out.println(Math.ulp(1.0d));
		System.out.println(epsilon);
		System.out.println(ccwerrboundA);
		
		Point2d a = new Point2d(0.0, 0.0);
		Point2d b = new Point2d(3.0, 2.0);
		Point2d c1 = new Point2d(2.0, 4.0);
		Point2d c2 = new Point2d(5.0, 1.0);
		Point2d c3 = new Point2d(6.0, 4.0);
		Point2d c4 = new Point2d(1.0/3.0, 2.0/9.0);
		Point2d c5 = new Point2d(0.333333, 0.222222);
		Point2d c6 = new Point2d(0.333333, 0.222222);
		
		Point2d a2 = new Point2d(1.0, 2.0);
		Point2d c7 = new Point2d(5.0, 2.0);
		
		System.out.println(orient2d(a,b,c1));
		System.out.println(orient2d(a,b,c2));
		System.out.println(orient2d(a,b,c3));
		System.out.println(orient2d(a,b,c4));
		System.out.println(orient2d(a,b,c5));
		System.out.println(orient2d(a,b,c6));
		System.out.println(orient2d(a2,b,c7));
		
		System.out.println(orient2dbig(a,b,c1));
		System.out.println(orient2dbig(a,b,c2));
		System.out.println(orient2dbig(a,b,c3));
		System.out.println(orient2dbig(a,b,c4));
		System.out.println(orient2dbig(a,b,c5));
		System.out.println(orient2dbig(a,b,c6));
	}

	/**
	 * Uses FP to compute epsilon and the splitter, and sets the error bounds.
	 */
	public static void init(){
		// Halves epsilon until 1.0 + epsilon rounds to 1.0; splitter doubles on every second pass.
		// With IEEE doubles the loop ends at epsilon = 2^-53 after 53 passes, so splitter becomes
		// 2^27 before the final +1.
		boolean every_other = true;
		double half = 0.5;
		epsilon = 1.0;
		splitter = 1.0;
		
		double check = 1.0;
		double lastcheck;
		do {
			lastcheck = check;
			epsilon *= half;
			if (every_other) {
				splitter *= 2.0;
			}
			every_other = !every_other;
			check = 1.0 + epsilon;
		} while ((check != 1.0) && (check != lastcheck));
		splitter += 1.0;
		
		// The error bounds are fixed constants and do not depend on the epsilon computed above, so
		// rerunning init gives the same values.
		ccwerrboundA = 1.0e-08;
		iccerrboundA = 1.0e-08;
	}

	/**
	 * Tests whether three points are oriented in a counterclockwise fashion.
	 * @param a
	 * @param b
	 * @param c
	 * @return
	 * <ul>
	 * <li> A positive value indicates a counterclockwise orientation.
	 * <li> A negative value indicates a clockwise orientation.
     * <li> Zero indicates a collinear orientation. 
	 * </ul>
	 * 
	 * The return value is an approximation of twice the signed area of
	 * the triangle defined by the three points.
	 */
	public static double orient2d(Point2d a, Point2d b, Point2d c) {
		return orient2d(a.x,a.y,b.x,b.y,c.x,c.y);
	}
	
	/**
	 * Uses ccwerrboundA as the relative tolerance.
	 */
	public static boolean testDiff(double a, double b) {
		return testDiff(a,b,a-b,ccwerrboundA);
	}
	
	public static boolean testDiff(double a, double b, double eps) {
		return testDiff(a,b,a-b,eps);
	}
	
	/**
	 * The four branches make sum equal to |a| + |b|. The result is true when the difference is at
	 * least eps times that sum, or when a == b. Example: a = 1, b = 1 + 1e-9 and eps = 1e-8 give a
	 * tolerance of about 2e-8, so 1e-9 fails.
	 */
	public static boolean testDiff(double a, double b, double diff, double eps) {
		if (a == b) {
			return true;
		}
		double sum;
		if (a > 0) {
			if (b > 0) {
				sum = a+b;
			} else {
				sum = a-b;
			}
		} else {
			if (b > 0) {
				sum = b-a;
			} else {
				sum = -a-b;
			}
		}
		double tol = sum*eps;
		return diff>=tol || -diff>=tol;
	}
	
	/**
	 * Tests whether three points are oriented in a counterclockwise fashion.
	 * @param ax
	 * @param ay
	 * @param bx
	 * @param by
	 * @param cx
	 * @param cy
	 * @return
	 * <ul>
	 * <li> A positive value indicates a counterclockwise orientation.
	 * <li> A negative value indicates a clockwise orientation.
     * <li> Zero indicates a collinear orientation. 
	 * </ul>
	 * 
	 * The return value is an approximation of twice the signed area of
	 * the triangle defined by the three points.
	 */
	public static double orient2d(double ax, double ay, 
			double bx, double by, 
			double cx, double cy) {
		double detsum;
		
		double acx = ax - cx;
		double acy = ay - cy;
		double bcx = bx - cx;
		double bcy = by - cy;
		
		double detleft = acx * bcy;
		double detright = acy * bcx;
		double det = detleft - detright;
			
		// If detleft and detright have opposite signs, or one is zero, the subtraction cannot
		// cancel, so det's sign is returned without a bound check.
		if (detleft > 0.0) {
			if (detright <= 0.0) {
				return det;
			} else {
				detsum = detleft + detright;
			}
		} else if (detleft < 0.0) {
			if (detright >= 0.0) {
				return det;
			} else {
				detsum = -detleft - detright;
			}
		} else {
			return det;
		}

		// detsum is |detleft| + |detright|, the scale the relative bound is measured against.
		double deterrbounds = ccwerrboundA * detsum;
		if ((det >= deterrbounds) || (-det >= deterrbounds)) {
			// under the circumstances it looks like no error
			// but need to check for too small differences
			if (testDiff(ax,cx,acx,ccwerrboundA) && 
					testDiff(ay,cy,acy,ccwerrboundA) && 
					testDiff(bx,cx,bcx,ccwerrboundA) &&
					testDiff(by,cy,bcy,ccwerrboundA)) {
				return det;
			}
		}
		
		// Failed approximation. Fallback to exact arithmetic.
		return orient2dbig(ax,ay,bx,by,cx,cy);
	}
	
	public static double orient2dbig(Point2d a, Point2d b, Point2d c) {
		return orient2dbig(a.x,a.y,b.x,b.y,c.x,c.y);
	}
	
	/**
	 * Exact orient2d test using big decimals.
	 * 
	 * @param axd
	 * @param ayd
	 * @param bxd
	 * @param byd
	 * @param cxd
	 * @param cyd
	 * @return
	 */
	public static double orient2dbig(double axd, double ayd, double bxd, double byd, double cxd, double cyd) {
		// new BigDecimal(double) holds the exact binary value, and UNLIMITED never rounds. Only
		// the final doubleValue rounds, so the sign is exact but the magnitude is rounded.
		MathContext mc = MathContext.UNLIMITED;
		BigDecimal ax = new BigDecimal(axd);
		BigDecimal ay = new BigDecimal(ayd);
		BigDecimal bx = new BigDecimal(bxd);
		BigDecimal by = new BigDecimal(byd);
		BigDecimal cx = new BigDecimal(cxd);
		BigDecimal cy = new BigDecimal(cyd);

		BigDecimal acx = ax.subtract(cx, mc);
		BigDecimal acy = ay.subtract(cy, mc);
		BigDecimal bcx = bx.subtract(cx, mc);
		BigDecimal bcy = by.subtract(cy, mc);

		BigDecimal detleft = acx.multiply(bcy, mc);
		BigDecimal detright = acy.multiply(bcx, mc);
		BigDecimal det = detleft.subtract(detright, mc);
		return det.doubleValue();
	}
	
	/**
	 * Same as orient2dbig, but prints the approximate and exact intermediate values.
	 */
	public static double orient2dbigDiag(double axd, double ayd, double bxd, double byd, double cxd, double cyd) {
		MathContext mc = MathContext.UNLIMITED;
		BigDecimal ax = new BigDecimal(axd);
		BigDecimal ay = new BigDecimal(ayd);
		BigDecimal bx = new BigDecimal(bxd);
		BigDecimal by = new BigDecimal(byd);
		BigDecimal cx = new BigDecimal(cxd);
		BigDecimal cy = new BigDecimal(cyd);

		BigDecimal acx = ax.subtract(cx, mc);
		BigDecimal acy = ay.subtract(cy, mc);
		BigDecimal bcx = bx.subtract(cx, mc);
		BigDecimal bcy = by.subtract(cy, mc);

		BigDecimal detleft = acx.multiply(bcy, mc);
		BigDecimal detright = acy.multiply(bcx, mc);

		double acxd = axd - cxd;
		double acyd = ayd - cyd;
		double bcxd = bxd - cxd;
		double bcyd = byd - cyd;
		System.out.println(" acx: " + acxd);
		System.out.println("    : " + acx);
		System.out.println(" bcy: " + bcyd);
		System.out.println("    : " + bcy);
		System.out.println(" acy: " + acyd);
		System.out.println("    : " + acy);
		System.out.println(" bcx: " + bcxd);
		System.out.println("    : " + bcx);
		System.out.println("  exact left: " + detleft);
		System.out.println("  exact right: " + detright);
		
		BigDecimal det = detleft.subtract(detright, mc);
		return det.doubleValue();
	}
	
	/**
	 * Lifts points to 3D for infinite cone test.
	 * @param a
	 * @param b
	 * @param c
	 * @param d
	 * @return
	 */
	public static double inCircle(Point2d a, Point2d b, Point2d c, Point2d d) {
		double a11 = a.x - d.x;
		double a21 = b.x - d.x;
		double a31 = c.x - d.x;
		double a12 = a.y - d.y;
		double a22 = b.y - d.y;
		double a32 = c.y - d.y;
		double a13 = a11*a11 + a12*a12;
		double a23 = a21*a21 + a22*a22;
		double a33 = a31*a31 + a32*a32;

		double a21a32 = a21 * a32;
		double a31a22 = a31 * a22;
		double a11a32 = a11 * a32;
		double a31a12 = a31 * a12;
		double a11a22 = a11 * a22;
		double a21a12 = a21 * a12;

		double C13 = a21a32 - a31a22;
		double C23 = a11a32 - a31a12;
		double C33 = a11a22 - a21a12;

		// Cofactor expansion along the lifted column. With a, b, c counterclockwise, a positive
		// value means d lies inside their circumcircle.
		double det = a13 * C13 - a23 * C23 + a33 * C33;
		
		// Sum of the absolute values of the determinant's terms (the permanent)
		double permanent = (Math.abs(a21a32) + Math.abs(a31a22)) * a13
                          + (Math.abs(a11a32) + Math.abs(a31a12)) * a23
                          + (Math.abs(a11a22) + Math.abs(a21a12)) * a33;
		// Compute a bound on the maximum error.
		double errbound = Math.max(iccerrboundA * permanent, iccerrboundA);
		if ((det > errbound) || (-det > errbound)) {
			return det;
		}
		return inCircleExact(a,b,c,d);
	}
	
	public static double inCircleExact(Point2d a, Point2d b, Point2d c, Point2d d) {
		BigDecimal ax = new BigDecimal(a.x);
		BigDecimal ay = new BigDecimal(a.y);
		BigDecimal bx = new BigDecimal(b.x);
		BigDecimal by = new BigDecimal(b.y);
		BigDecimal cx = new BigDecimal(c.x);
		BigDecimal cy = new BigDecimal(c.y);
		BigDecimal dx = new BigDecimal(d.x);
		BigDecimal dy = new BigDecimal(d.y);
		
		// BigDecimal add, subtract and multiply without a MathContext are exact, so only the final
		// doubleValue rounds.
		BigDecimal a11 = ax.subtract(dx);
		BigDecimal a21 = bx.subtract(dx);
		BigDecimal a31 = cx.subtract(dx);
		BigDecimal a12 = ay.subtract(dy);
		BigDecimal a22 = by.subtract(dy);
		BigDecimal a32 = cy.subtract(dy);
		BigDecimal a13 = a11.multiply(a11).add(a12.multiply(a12));
		BigDecimal a23 = a21.multiply(a21).add(a22.multiply(a22));
		BigDecimal a33 = a31.multiply(a31).add(a32.multiply(a32));

		BigDecimal C13 = a21.multiply(a32).subtract(a31.multiply(a22));
		BigDecimal C23 = a11.multiply(a32).subtract(a31.multiply(a12));
		BigDecimal C33 = a11.multiply(a22).subtract(a21.multiply(a12));

		BigDecimal det = a13.multiply(C13);
		det = det.subtract(a23.multiply(C23));
		det = det.add(a33.multiply(C33));

		return det.doubleValue();
	}
}

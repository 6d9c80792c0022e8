package melvotra.util;

import java.awt.geom.CubicCurve2D;
import java.util.Arrays;

/**
 * Miscellaneous mathematical calculations that are not provided by the out of the box
 *  java.lang.Math
 */
public class theMath {
	
	public static double [] solveCubic(double a3,double a2,double a1,double a0) {
		if (a3==0) {
			return solveQuadratic(a2, a1, a0);
		} else {
			// CubicCurve2D.solveCubic overwrites params with the roots and returns their count, or
			// -1 for a degenerate equation.
			double [] params = new double[] {a0,a1,a2,a3};
			int numRoots = CubicCurve2D.solveCubic(params);
			if (numRoots<0) {
				return new double [0];
			} else {
				return Arrays.copyOf(params, numRoots);
			}			
		}		
	}
	
	public static double [] solveQuadratic(double a2,double a1,double a0) {
		if (a2==0) {
			double root = solveLinear(a1, a0);
			return Double.isNaN(root)?new double [0]:new double [] {root};
		} else {
			double b2 = a1*a1;
			double ac4 = 4*a2*a0;
			// No real roots. A zero discriminant still returns the double root twice.
			if (b2<ac4) {
				return new double[0];
			}
			double i2a = 1/(2*a2);
			double left = -a1*i2a;
			double right = Math.sqrt(b2-ac4)*i2a;
			double root1 = left + right;
			double root2 = left - right;
			return new double [] {root1,root2};
		}		
	}
	
	public static double solveLinear(double a1,double a0) {
		if (a1==0) {
			return Double.NaN;
		} else {
			return -a0/a1;
		}
	}
	
	private static final double [] s_mults = {1,10,100,1000,10000,100000,1000000,1E7,1E8,1E9,1E10,1E11, 1E12, 1E13, 1E14, 1E15, 1E16};

	/**
	 * Rounds to the given number of decimal places, with ties going to the even neighbour.
	 */
	public static double round(double val,int decimalPlaces) {
		// Only 0 to 16 places are supported. Any other value is outside s_mults and throws.
		double multiplier = s_mults[decimalPlaces];
		double rval = Math.rint(val*multiplier)/multiplier;
		// True for both signed zeros, so -0.0 is replaced by +0.0.
		if (rval==-0) {
			rval =0;
		}
		return rval;
	}
	
	/**
	 * Rounds by tolerance, e.g. round(0.1234, 0.01) => 0.12.
	 * @param val - value in question
	 * @param tol - tolerance ceiling for rounding
	 */
	public static double round(double val, double tol) {
		// Math.rint sends ties to even, so round(0.25, 0.1) gives 0.2. The product can carry
		// floating-point error.
		double rval = Math.rint(val/tol)*tol;
		if (rval==-0) {
			rval = 0;
		}
		return rval;
	}
	
	
}

/*
 * Represents one cubic Catmull-Rom segment running from p1 to p2, with p0 and p3 shaping its end
 * tangents. The constructor turns the four points into per-axis cubic coefficients for
 * ACubicSpline, using the knot spacing chosen by Type. Transform, pooling and reversal each build
 * a new spline, so those coefficients are recomputed.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

public class CatmullRomSpline extends ACubicSpline
{
	static final long serialVersionUID=1L;

	public static enum Type
	{
		UNIFORM(0), CHORDAL(1), CENTRIPETAL(0.5);

		/**
		 * Exponent applied to the distance between consecutive points to get the knot spacing: 0
		 * gives equal spacing, 1 the distance itself, and 0.5 its square root.
		 */
		public final double alpha;

		private Type(double alpha)
		{
			this.alpha=alpha;
		}
	}

	public final Type type;
	public final Point3d p0, p1, p2, p3;

	public CatmullRomSpline(Type type, Point3d p0, Point3d p1, Point3d p2, Point3d p3)
	{
		super(getCoefficients(type, p0, p1, p2, p3));

		this.type=type;
		this.p0=p0; this.p1=p1; this.p2=p2; this.p3=p3;
	}

	private static double[] getCoefficients(Type type, Point3d p0, Point3d p1, Point3d p2, Point3d p3)
	{
		// Halved because it is applied to squared distances: pow(d^2, alpha/2) = d^alpha.
		final double dalpha = type.alpha * 0.5;

		double dt0 = Math.pow(p0.distanceSquared(p1), dalpha);
		double dt1 = Math.pow(p1.distanceSquared(p2), dalpha);
		double dt2 = Math.pow(p2.distanceSquared(p3), dalpha);

		// coincident point? pretend we are uniform for safety
		if (dt1 < 0.0001) dt1 = 1.0;

		// The end spacings fall back to the middle one, so a duplicated neighbour does not put a
		// near-zero divisor into the tangent formula.
		if (dt0 < 0.0001) dt0 = dt1;
		if (dt2 < 0.0001) dt2 = dt1;

		// Four coefficients per axis: x in slots 0..3, y in 4..7, z in 8..11.
		final double[] c = new double[12];

		initNonuniformCatmullRom(c, 0, dt0, dt1, dt2, p0.x, p1.x, p2.x, p3.x);
		initNonuniformCatmullRom(c, 4, dt0, dt1, dt2, p0.y, p1.y, p2.y, p3.y);
		initNonuniformCatmullRom(c, 8, dt0, dt1, dt2, p0.z, p1.z, p2.z, p3.z);

		return c;
	}

	private static void initNonuniformCatmullRom(final double[] p, int offset, double dt0, double dt1, double dt2,
			double x0, double x1, double x2, double x3)
	{
		double t1 = (x1 - x0) / dt0 - (x2 - x0) / (dt0 + dt1) + (x2 - x1) / dt1;
		double t2 = (x2 - x1) / dt1 - (x3 - x1) / (dt1 + dt2) + (x3 - x2) / dt2;

		// The tangents are per unit of knot parameter, and multiplying by dt1 rescales them to the
		// segment's 0..1 parameter. With all spacings equal to 1, t1 reduces to (x2 - x0)/2, the
		// uniform tangent used in initCatmullRom.
		t1 *= dt1;
		t2 *= dt1;

		initCubicPoly(p, offset, x1, x2, t1, t2);
	}

	private static void initCatmullRom(final double[] p, int offset, double x0, double x1, double x2, double x3)
	{
		initCubicPoly(p, offset, x1, x2, 0.5*(x2 - x0), 0.5*(x3 - x1));
	}

	private static void initCubicPoly(final double[] p, int offset, double x0, double x1, double t0, double t1)
	{
		// Stores the Hermite cubic highest power first, as a*t^3 + b*t^2 + t0*t + x0. It gives x0
		// at t=0 and x1 at t=1, since a+b+t0+x0 simplifies to x1.
		p[offset+3]=x0;
		p[offset+2]=t0;
		p[offset+1]=-3.0*x0 + 3.0*x1 - 2.0*t0 - t1;
		p[offset+0]=2.0*x0 - 2.0*x1 + t0 + t1;
	}

	public IDOF getDOF() { return IDOF.FREE; }
	public IDOF getRetainingDOF() { return IDOF.FREE; }

	public CatmullRomSpline transform(TransformInfo xform, int options)
	{
		if (xform.isIdentity())
			return this;

		final Matrix4d ti = xform.getMatrix();
		// Transforms the control points and rebuilds the coefficients, because a non-uniform scale
		// changes the distances that set the knot spacing.
		return new CatmullRomSpline(type,
				Util3D.xform(ti, p0),
				Util3D.xform(ti, p1),
				Util3D.xform(ti, p2),
				Util3D.xform(ti, p3));
	}

	@Override
	public CatmullRomSpline optimize(IPointOptimizer pool)
	{
		final Point3d p0a=pool.getExisting(p0);
		final Point3d p1a=pool.getExisting(p1);
		final Point3d p2a=pool.getExisting(p2);
		final Point3d p3a=pool.getExisting(p3);

		// Reference comparison: this instance is kept when the pool returned every point
		// unchanged.
		if (p0a==p0 && p1a==p1 && p2a==p2 && p3a==p3)
			return this;
		else
			return new CatmullRomSpline(type, p0a, p1a, p2a, p3a);
	}

	public Point3d project(Point3d p, double tol)
	{
		return p;
	}

	public Point3d get(double t)
	{
		// end points are returned exactly rather than evaluated, so they compare equal
		if (t==0) return p1;
		else if (t==1) return p2;
		else return super.get(t);
	}

	@Override
	public CatmullRomSpline reverse()
	{
		// Uses the same points in opposite order, so the segment runs from p2 to p1.
		return new CatmullRomSpline(type, p3, p2, p1, p0);
	}
}

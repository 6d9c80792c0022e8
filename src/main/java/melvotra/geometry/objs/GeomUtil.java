/*
 * Static helpers for the geometry model: they break geometry trees down into faces, curves or
 * points, turn those into line segments, triangles or one indexed mesh, and classify transforms.
 * Exploding walks a geometry recursively and keeps whatever matches the requested primitive
 * classes, and the conversion methods build on that walk. Transform checks go through
 * testTransforms, which dispatches on the transform's runtime class, splits concatenations into
 * both halves and reduces matrix transforms to translate, rotate and scale parts via decompose and
 * getRotation. The remaining helpers group or flatten geometry, build Catmull-Rom paths and
 * collect bounding boxes under a transform.
 */
package melvotra.geometry.objs;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.ISearchVol;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ConcatTransform;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.MirrorXform;
import melvotra.geometry.objs.transform.RotateXform;
import melvotra.geometry.objs.transform.ScaleXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TranslateXform;
import melvotra.util.Pair;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

public class GeomUtil {

	/**
	 * Lookup tables for cyclic index stepping: PLUS1MOD3[i] equals (i + 1) % 3, so triangle corner
	 * 2 steps to 0; the MOD4 tables do the same for four corners.
	 */
	public static final int[] PLUS1MOD3 = new int[] { 1, 2, 0 };
	public static final int[] PLUS2MOD3 = new int[] { 2, 0, 1 };
	public static final int[] PLUS1MOD4 = new int[] { 1, 2, 3, 0 };
	public static final int[] PLUS2MOD4 = new int[] { 2, 3, 0, 1 };
	public static final int[] PLUS3MOD4 = new int[] { 3, 0, 1, 2 };
	/**
	 * Stepping back by one modulo 3 equals stepping forward by two, so the MINUS tables are the
	 * same array objects as their PLUS counterparts, not copies.
	 */
	public static final int[] MINUS1MOD3 = PLUS2MOD3;
	public static final int[] MINUS1MOD4 = PLUS3MOD4;
	public static final int[] MINUS2MOD4 = PLUS2MOD4;

	public static List<IPrimitive> explodeToTypes(IGeom geom, int primTypes) {
		return explodeToTypes(Arrays.asList(geom), primTypes);
	}

	@SuppressWarnings("unchecked")
	public static List<IPrimitive> explodeToTypes(Collection<? extends IGeom> geomList, int primTypes) {
		Class<?>[] types = getPrimClasses(primTypes);

		// Counting first lets the result list be sized exactly; the assert below checks that
		// getNumPrims agrees with what the recursive walk actually collects.
		int primCount = 0;
		for (IGeom geom : geomList) {
			primCount += geom.getNumPrims(primTypes);
		}

		List<IPrimitive> prims = new ArrayList<>(primCount);
		// The cast is unchecked because getPrimClasses returns its IPrimitive subtypes as a
		// generic array.
		explodeToTypes(geomList, (Class<? extends IPrimitive>[]) types, prims);
		assert prims.size() == primCount;
		return prims;
	}

	public static<T extends IPrimitive> List<T> explode(IGeom geom, Class<? extends T>... primTypes) {
		return explode(Arrays.asList(geom), primTypes);
	}

	@SafeVarargs
	public static<T extends IPrimitive> List<T> explode(Collection<? extends IGeom> geomList, Class<? extends T>... primTypes) {
		List<T> prims = new ArrayList<>();
		explodeToTypes(geomList, primTypes, prims);
		return prims;
	}

	/**
	 * Depth-first walk in input order: a geometry matching any requested class is kept as is, even
	 * if it could be exploded further; otherwise it is exploded and its parts are searched;
	 * geometry that neither matches nor explodes is dropped.
	 */
	private static<T extends IPrimitive> void explodeToTypes(Collection<? extends IGeom> geomList, Class<? extends T>[] types, List<T> prims) {
		for (IGeom geom : geomList) {
			if (isType(geom, types)) {
				prims.add((T)geom);
			} else if (geom.canExplode()) {
				Collection<IGeom> subGeom = geom.explode(new ArrayList<>());
				explodeToTypes(subGeom, types, prims);
			}
		}
	}

	public static boolean isEmpty(IGeom geom) {
		// Mask 7 sets all three primitive bits, so faces, curves and points are counted together;
		// the singleton is recognised by identity before any count is taken.
		return geom == EmptyGeom.INSTANCE || geom.getNumPrims(7) == 0;
	}

	// bit 1 = faces, bit 2 = curves, bit 4 = points
	@SuppressWarnings("unchecked")
	private static Class<? extends IPrimitive>[] getPrimClasses(int primTypes) {
		// Bits above the three known ones are discarded, so the array length equals the number of
		// set low bits; for 5 the result is IFace then Point, always in face, curve, point order.
		primTypes &= 7;
		int numTypes = Integer.bitCount(primTypes);
		Class<? extends IPrimitive>[] types = new Class[numTypes];
		int ix = 0;
		if ((primTypes & 1) != 0) types[ix++] = IFace.class;
		if ((primTypes & 2) != 0) types[ix++] = ICurve.class;
		if ((primTypes & 4) != 0) types[ix++] = Point.class;
		return types;
	}

	public static<T> void reverse(T[] src, int srcOffset, T[] dest, int destOffset, int length) {
		// Copies length elements ending at src[srcOffset + length - 1] in backwards order; with
		// offsets 0 and length 3, dest[0] gets src[2] and dest[2] gets src[0].
		int srcLast = srcOffset + length - 1;
		for (int i = 0; i < length; ++i) {
			dest[destOffset + i] = src[srcLast - i];
		}
	}

	public static<T> T[] reverse(T[] src, Class<T> type) {
		// The array is created reflectively so its runtime component type is the given class
		// rather than Object.
		@SuppressWarnings("unchecked") T[] newArr = (T[])Array.newInstance(type, src.length);
		reverse(src, 0, newArr, 0, src.length);
		return newArr;
	}

	/**
	 * True when o is an instance of any listed class; a null o or an empty class list gives false.
	 */
	public static boolean isType(Object o, Class<?>... types) {
		for (int i = 0; i < types.length; ++i) {
			if (types[i].isInstance(o)) return true;
		}
		return false;
	}

	// use PolyUtil instead of these deprecated methods

	@Deprecated
	public static IPolygon newPoly(Point3d[] points) {
		return PolyUtil.newPoly(points);
	}

	@Deprecated
	public static IPolygon newPoly(Point3d[] points, int[] loopOffsets) {
		return PolyUtil.newPoly(points, loopOffsets);
	}

	@Deprecated
	public static IPolygon newPoly(Point3d[][] points) {
		return PolyUtil.newPoly(points);
	}

	@Deprecated
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2) {
		return PolyUtil.polysEqual(poly1, poly2);
	}

	public static boolean test(int flags, int flag) {
		// Requires every bit of flag to be set in flags, so a flag of 0 is always satisfied.
		return (flags & flag) == flag;
	}

	public static boolean isTranslateScaleOnly(TransformInfo ti, double tol) {
		// The transform's structure is tried first and its combined matrix is the fallback, so
		// either form passing is enough.
		return isTranslateScaleOnly(ti.xform, tol) || isTranslateScaleOnly(ti.getMatrix(), tol);
	}

	public static boolean isTranslateScaleOnly(ITransform xform, double tol) {
		// Translations always pass and scales pass only with no negative component; mirrors,
		// rotations and unknown kinds pass only as identity, and a matrix transform is judged by
		// its matrix.
		return testTransforms(xform,
				t -> true,
				mir -> mir.isIdentity(),
				r -> r.isIdentity(),
				s -> s.x >= 0 && s.y >= 0 && s.z >= 0,
				mat -> isTranslateScaleOnly(mat, tol),
				other -> other.isIdentity());
	}

	public static boolean isTranslateScaleOnly(Matrix4d xform, double tol) {
		// The 3x3 part must be diagonal with strictly positive entries and the bottom row must be
		// (0, 0, 0, positive); the translation column m03, m13, m23 is not checked. Comparisons
		// are exact.
		return xform.m00 > 0 && xform.m01 == 0 && xform.m02 == 0 &&
				xform.m10 == 0 && xform.m11 > 0 && xform.m12 == 0 &&
				xform.m20 == 0 && xform.m21 == 0 && xform.m22 > 0 &&
				xform.m30 == 0 && xform.m31 == 0 && xform.m32 == 0 && xform.m33 > 0;
	}

	public static boolean isAxisAligned(TransformInfo ti, double tol) {
		return isAxisAligned(ti.xform, tol) || isAxisAligned(ti.getMatrix(), tol);
	}

	public static boolean isAxisAligned(ITransform xform, double tol) {
		// Each lambda's parameter type picks the matching overload below at compile time;
		// concatenations are split by testTransforms itself, and unknown kinds pass only as
		// identity.
		return testTransforms(xform,
				x -> isAxisAligned(x, tol),
				x -> isAxisAligned(x, tol),
				x -> isAxisAligned(x, tol),
				x -> isAxisAligned(x, tol),
				x -> isAxisAligned(x, tol),
				x -> x.isIdentity());
	}

	public static boolean isAxisAligned(TranslateXform xform, double tol) {
		return true;
	}

	public static boolean isAxisAligned(ScaleXform xform, double tol) {
		return true;
	}

	public static boolean isAxisAligned(MatrixXform xform, double tol) {
		return isAxisAligned(xform.xform, tol);
	}

	public static boolean isAxisAligned(MirrorXform xform, double tol) {
		return isAxisAligned(xform.plane, tol);
	}

	public static boolean isAxisAligned(RotateXform xform, double tol) {
		return isAxisAligned(xform.getAxisAngle(), tol);
	}

	public static boolean isAxisAligned(ConcatTransform cxform, double tol) {
		return isAxisAligned(cxform.left, tol) && isAxisAligned(cxform.right, tol);
	}

	public static boolean isAxisAligned(Plane3d plane, double tol) {
		return isAxisAligned(plane.x, plane.y, plane.z, tol);
	}

	public static boolean isAxisAligned(Vector3d vec, double tol) {
		return isAxisAligned(vec.x, vec.y, vec.z, tol);
	}

	public static boolean isAxisAlignedAxis(AxisAngle4d aa, double tol) {
		return isAxisAligned(aa.x, aa.y, aa.z, tol);
	}

	public static boolean isAxisAligned(double ax, double ay, double az, double tol) {
		// Signs are dropped, then one component must strictly exceed the other two, which must
		// stay within tol times it; for (1, 0.001, 0) with tol 0.01 the limit is 0.01, so it
		// passes. Ties such as (1, 1, 0) and the zero vector reach the final branch and fail.
		ax = Math.abs(ax);
		ay = Math.abs(ay);
		az = Math.abs(az);
		double eps;

		if (ax > ay && ax > az) {
			eps = ax * tol;
			return ay <= eps && az <= eps;
		} else if (ay > ax && ay > az) {
			eps = ay * tol;
			return ax <= eps && az <= eps;
		} else if (az > ax && az > ay) {
			eps = az * tol;
			return ax <= eps && ay <= eps;
		} else {
			return false;
		}
	}

	public static boolean isAxisAligned(AxisAngle4d rotation, double tol) {
		if (!isAxisAlignedAxis(rotation, tol)) return false;
		// Counts quarter turns and checks the count is within tol of a whole number; an angle of
		// PI gives 2.0 and passes, while 1.0 radian gives about 0.64, which is 0.36 off the
		// nearest whole count.
		double num90s = Math.abs(rotation.angle / (Math.PI/2));
		return theUtil.eq0(num90s - Math.rint(num90s), tol);
	}

	public static boolean isAxisAligned(Matrix4d xform, double tol) {
		// A zero on the diagonal returns true at once, before any decomposition is tried.
		if (xform.m00 == 0 || xform.m11 == 0 || xform.m22 == 0) {
			return true;
		}
		// A null rotation means the matrix could not be decomposed and counts as not aligned; an
		// angle of exactly zero needs no axis check.
		AxisAngle4d angle = getRotation(xform);
		if (angle == null) {
			return false;
		} else if (angle.angle == 0) {
			return true;
		}
		return isAxisAligned(angle, tol);
	}

	public static List<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom) {
		// Each boundary curve is paired with the index of its face in the exploded list, so all
		// loops of one face share an index. The capacity is the face count, not the curve count.
		List<ICurve> curves = new ArrayList<>();
		List<Pair<ICurve, Integer>> lines = new ArrayList<>(geom.getNumPrims(1));
		List<IPrimitive> polys = explodeToTypes(geom, 1);
		for (int i = 0; i < polys.size(); ++i) {
			IFace face = (IFace) polys.get(i);
			if (face != null) {
				// Cleared before each face so the list holds only that face's boundary curves.
				curves.clear();
				face.getBoundary(curves);
				for (ICurve curve : curves) {
					lines.add(new Pair<>(curve, i));
				}
			}
		}
		return lines;
	}

	@Deprecated
	public static void getBoundary(List<ICurve> boundary, IPolygon poly) {
		PolyUtil.getBoundary(boundary, poly);
	}

	@Deprecated
	public static Point3d[] getAllVerts(IPolygon poly) {
		return PolyUtil.getAllVerts(poly, false);
	}

	// returns the coordinates of the polygon loops in an array. The first coordinate array is the outer loop, and all subsequent loops are holes.
	@Deprecated
	public static Point3d[][] getLoops(IPolygon poly) {
		return PolyUtil.getLoops(poly, false);
	}

	@Deprecated
	public static int[] getLoopOffsets(IPolygon poly) {
		return PolyUtil.getLoopOffsets(poly, false);
	}

	public static void flatten(IGeom geom, List<IGeom> geoms) {
		// Only GeomGroup nodes are opened, at any depth; every other geometry is appended
		// unchanged in visiting order, even if it could be exploded.
		if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup) geom).children) {
				flatten(child, geoms);
			}
		} else {
			geoms.add(geom);
		}
	}

	public static List<IGeom> flatten(IGeom geom) {
		List<IGeom> geoms = new ArrayList<>();
		flatten(geom, geoms);
		return geoms;
	}

	public static boolean isZRotation(RotateXform xform, double tol) {
		return isZRotation(xform.getAxisAngle(), tol);
	}

	public static boolean isZRotation(AxisAngle4d rot, double tol) {
		// A near-zero angle passes whatever its axis; otherwise the axis must have negligible x
		// and y and a non-negligible z.
		return theUtil.eq0(rot.angle, tol) ||
				(theUtil.eq0(rot.x, tol) && theUtil.eq0(rot.y, tol) && !theUtil.eq0(rot.z, tol));
	}

	public static boolean testTransforms(ITransform xform, Predicate<TranslateXform> tTest, Predicate<MirrorXform> mirTest, Predicate<RotateXform> rTest, Predicate<ScaleXform> sTest, Predicate<MatrixXform> mTest, Predicate<ITransform> otherTest) {
		// The first matching instanceof check wins, so this order decides which predicate a
		// transform gets if it matched more than one of these classes.
		if (xform instanceof TranslateXform) {
			return tTest.test(((TranslateXform)xform));
		} else if (xform instanceof MatrixXform) {
			return mTest.test(((MatrixXform)xform));
		} else if (xform instanceof MirrorXform) {
			return mirTest.test((MirrorXform)xform);
		} else if (xform instanceof RotateXform) {
			return rTest.test((RotateXform)xform);
		} else if (xform instanceof ScaleXform) {
			return sTest.test((ScaleXform)xform);
		} else if (xform instanceof ConcatTransform) {
			// A concatenation passes only if both halves pass; the right half is tested only when
			// the left passed.
			ConcatTransform cxform = (ConcatTransform)xform;
			return testTransforms(cxform.left, tTest, mirTest, rTest, sTest, mTest, otherTest) &&
					testTransforms(cxform.right, tTest, mirTest, rTest, sTest, mTest, otherTest);
		} else {
			return otherTest.test(xform);
		}
	}

	public static boolean testTransforms(ITransform xform, Predicate<TranslateXform> tTest, Predicate<MirrorXform> mirTest, Predicate<RotateXform> rTest, Predicate<ScaleXform> sTest, Predicate<ITransform> otherTest) {
		// Matrix transforms are broken into translate, rotate and scale parts, each given to the
		// matching predicate; the mirror predicate is never applied to them.
		return testTransforms(xform, tTest, mirTest, rTest, sTest, mx -> testTransforms(mx.xform, tTest, rTest, sTest), otherTest);
	}

	public static boolean testTransforms(Matrix4d matrix, Predicate<TranslateXform> tTest, Predicate<RotateXform> rTest, Predicate<ScaleXform> sTest) {
		// A one-element array acts as a counter the lambdas can change, since captured locals must
		// be effectively final.
		int[] decomposeCount = new int[] { 0 };
		try {
			// A tolerance of 0 is passed to decompose. The first failing predicate throws
			// CancellationException, which stops decompose early and is turned into false below.
			decompose(matrix, 0, t -> {
				decomposeCount[0] += 1;
				if (!tTest.test(new TranslateXform(t.x, t.y, t.z))) {
					throw new CancellationException();
				}
			}, r -> {
				decomposeCount[0] += 1;
				if (!rTest.test(new RotateXform(r))) {
					throw new CancellationException();
				}
			}, s -> {
				decomposeCount[0] += 1;
				if (!sTest.test(new ScaleXform(s.x, s.y, s.z))) {
					throw new CancellationException();
				}
			});
		} catch (CancellationException e) {
			return false;
		}
		// decompose silently skips rotation and scale when the matrix cannot be split, so all
		// three callbacks must have run; a count of one or two means parts went unseen and the
		// test fails.
		return decomposeCount[0] == 3;
	}

	// skips rotation and scale if there is an issue decomposing the matrix
	// returned vectors are owned by consumers
	public static void decompose(Matrix4d xform, double tol, Consumer<Vector3d> translate, Consumer<AxisAngle4d> rotate, Consumer<Vector3d> scale) {
		if (translate != null) {
			// Translation is read straight from the last column and is reported even when the rest
			// cannot be decomposed.
			translate.accept(new Vector3d(xform.m03, xform.m13, xform.m23));
		}
		// The rotation is only computed when rotation or scale is wanted.
		if (scale == null && rotate == null) return;

		AxisAngle4d aa = getRotation(xform);
		// Without a rotation neither rotate nor scale is called.
		if (aa == null) return;
		if (rotate != null) {
			rotate.accept(aa);
		}
		if (scale != null) {
			// Estimates each axis scale by dividing a column of xform by the same column of the
			// pure rotation matrix; a zero rotation entry yields a 0 estimate, which getScale
			// ignores. For diag(2, 3, 4) the rotation is identity, so the columns give (2, 0, 0),
			// (0, 3, 0) and (0, 0, 4), hence scale (2, 3, 4).
			Matrix4d tempXform = new Matrix4d();
			tempXform.setIdentity();
			tempXform.setRotation(aa);
			// use the rotation matrix to get original scalar, but this may be flipped by a mirror
			double sx1 = tempXform.m00 == 0 ? 0 : xform.m00 / tempXform.m00;
			double sx2 = tempXform.m10 == 0 ? 0 : xform.m10 / tempXform.m10;
			double sx3 = tempXform.m20 == 0 ? 0 : xform.m20 / tempXform.m20;
			double sy1 = tempXform.m01 == 0 ? 0 : xform.m01 / tempXform.m01;
			double sy2 = tempXform.m11 == 0 ? 0 : xform.m11 / tempXform.m11;
			double sy3 = tempXform.m21 == 0 ? 0 : xform.m21 / tempXform.m21;
			double sz1 = tempXform.m02 == 0 ? 0 : xform.m02 / tempXform.m02;
			double sz2 = tempXform.m12 == 0 ? 0 : xform.m12 / tempXform.m12;
			double sz3 = tempXform.m22 == 0 ? 0 : xform.m22 / tempXform.m22;
			double sx = getScale(sx1, sx2, sx3, tol);
			double sy = getScale(sy1, sy2, sy3, tol);
			double sz = getScale(sz1, sz2, sz3, tol);

			// If any axis has inconsistent estimates the scale callback is skipped entirely,
			// though the rotation has already been reported.
			if (!Double.isNaN(sx) && !Double.isNaN(sy) && !Double.isNaN(sz)) {
				scale.accept(new Vector3d(sx, sy, sz));
			}
		}
	}

	private static double getScale(double s1, double s2, double s3, double tol) {
		// Zero estimates carry no information and are ignored; the non-zero ones must agree within
		// 1e-5 or the result is NaN. For (2, 0, 2.000001) the middle is ignored and 2 is returned;
		// (2, 0, 3) gives NaN; three zeros give 0.
		boolean s1Zero = theUtil.eq0(s1, tol);
		boolean s2Zero = theUtil.eq0(s2, tol);
		boolean s3Zero = theUtil.eq0(s3, tol);
		if (s1Zero && s2Zero && s3Zero) {
			return 0;
		} else if (s1Zero && s2Zero) {
			return s3;
		} else if (s1Zero && s3Zero) {
			return s2;
		} else if (s2Zero && s3Zero) {
			return s1;
		} else if (s1Zero) {
			return theUtil.eq(s2, s3, 1e-5) ? s2 : Double.NaN;
		} else if (s2Zero) {
			return theUtil.eq(s1, s3, 1e-5) ? s1 : Double.NaN;
		} else if (s3Zero) {
			return theUtil.eq(s1, s2, 1e-5) ? s1 : Double.NaN;
		// all non-zero
		} else {
			return theUtil.eq(s1, s2, 1e-5) && theUtil.eq(s1, s3, 1e-5) ? s1 : Double.NaN;
		}
	}

	public static AxisAngle4d getRotation(Matrix4d xform) {
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(xform);
		// catch degenerate axes/scales
		// non-unique axis-angle with angle 0
		if (aa.x == 0 && aa.y == 1 && aa.z == 0 && aa.angle == 0) {
			// With off-diagonals negligible, the diagonal signs decide the result: the axis is the
			// one whose diagonal sign differs from the other two, so diag(-1, 1, -1) becomes a
			// half turn about Y; equal signs, including all negative, give zero rotation about Z.
			double sig0 = Math.signum(xform.m00);
			double sig1 = Math.signum(xform.m11);
			double sig2 = Math.signum(xform.m22);
			// if there's any scale funniness or have non-zero values in off-diagonals, we can't decompose
			if (sig0 == 0 || sig1 == 0 || sig2 == 0 ||
					!theUtil.eq0(xform.m01, 1e-12) || !theUtil.eq0(xform.m10, 1e-12) ||
					!theUtil.eq0(xform.m20, 1e-12) || !theUtil.eq0(xform.m02, 1e-12) ||
					!theUtil.eq0(xform.m21, 1e-12) || !theUtil.eq0(xform.m12, 1e-12)) {
				return null;

			// it's identity transform or a 180-rotation
			} else if (sig0 != sig1 && sig1 == sig2) {
				aa.set(1, 0, 0, Math.PI);
			} else if (sig0 != sig1 && sig0 == sig2) {
				aa.set(0, 1, 0, Math.PI);
			} else if (sig0 == sig1 && sig1 != sig2) {
				aa.set(0, 0, 1, Math.PI);
			} else { // all signs are equal
				aa.set(0, 0, 1, 0);
			}
		}
		return aa;
	}

	public static Point3d[] xformVerts(Point3d[] vertices, Matrix4d xform) {
		// Returns a new array of the same length and order, each point passed through Util3D.xform
		// with the matrix.
		Point3d[] newVerts = new Point3d[vertices.length];
		for (int i = 0; i < vertices.length; ++i) {
			newVerts[i] = Util3D.xform(xform, vertices[i]);
		}
		return newVerts;
	}

	// if bad vector, returns -X axis
	public static Vector3d getClosestAxis(Vector3d vec) {
		// Starts from 0 with strict comparison, so a zero vector leaves bestVec at -1, and on
		// equal magnitudes the earlier axis in X, Y, Z order wins. The sign of the winning dot
		// product picks the positive or negative axis: (0.2, -0.9, 0.1) gives the negative Y axis.
		double largestDot = 0;
		int bestVec = -1;
		Vector3d[] axes = new Vector3d[] {
				GeomConstants.VEC3D_XPOS,
				GeomConstants.VEC3D_YPOS,
				GeomConstants.VEC3D_ZPOS,
		};

		for (int i = 0; i < axes.length; ++i) {
			double dot = vec.dot(axes[i]);
			if (Math.abs(dot) > Math.abs(largestDot)) {
				largestDot = dot;
				bestVec = i;
			}
		}

		if (bestVec == -1) {
			return GeomConstants.VEC3D_XNEG;
		} else if (largestDot < 0) {
			switch (bestVec) {
			case 0: return GeomConstants.VEC3D_XNEG;
			case 1: return GeomConstants.VEC3D_YNEG;
			case 2: return GeomConstants.VEC3D_ZNEG;
			}
		}
		return axes[bestVec];
	}

	/**
	 * Ordered negative then positive per axis, so index 2 * axis + 1 is the positive direction,
	 * with axis 0, 1, 2 for X, Y, Z.
	 */
	public static final Vector3d[] AXIS_VECS = {
			new Vector3d(-1, 0, 0),
			new Vector3d(1, 0, 0),
			new Vector3d(0, -1, 0),
			new Vector3d(0, 1, 0),
			new Vector3d(0, 0, -1),
			new Vector3d(0, 0, 1),
	};

	public static List<LineSeg> getLineSegs(double errorTol, ICurve... curves) {
		return getLineSegs(errorTol, Arrays.asList(curves));
	}

	public static List<LineSeg> getLineSegs(double errorTol, Collection<? extends ICurve> curves) {
		List<LineSeg> lineSegs = new ArrayList<>();
		for (ICurve curve : curves) {
			// The segment mesh's indices are read in pairs, each pair forming one LineSeg between
			// the referenced vertices.
			Mesh mesh = curve.getSegments(errorTol);
			for (int i = 0; i < mesh.indices.length; /* inside loop */) {
				Point3d start = mesh.vertices[mesh.indices[i++]];
				Point3d end = mesh.vertices[mesh.indices[i++]];
				lineSegs.add(new LineSeg(start, end));
			}
		}
		return lineSegs;
	}

	public static List<LineSeg> convertToLineSegs(double errorTol, IGeom geom) {
		return convertToLineSegs(errorTol, Arrays.asList(geom));
	}

	public static List<LineSeg> convertToLineSegs(double errorTol, Collection<? extends IGeom> geoms) {
		// Mask 2 keeps only curves, and the list is narrowed to ICurve before segmenting.
		List<IPrimitive> curves = explodeToTypes(geoms, 2);
		return getLineSegs(errorTol, theUtil.filter(curves, ICurve.class));
	}

	public static List<Triangle> convertToTriangles(double errorTol, IGeom geom) {
		return convertToTriangles(errorTol, Arrays.asList(geom));
	}

	public static List<Triangle> convertToTriangles(double errorTol, Collection<? extends IGeom> geoms) {
		List<IPrimitive> faces = explodeToTypes(geoms, 1);
		return getTriangles(errorTol, theUtil.filter(faces, IFace.class));
	}

	public static Pair<Mesh, IntUnaryOperator> convertToMesh(double errorTol, IGeom geom, IElemSource<Elements.Orient> faceOrients) {
		// A Mesh is returned as is, with an identity map from triangle index to face index.
		if (geom instanceof Mesh) {
			return new Pair<>((Mesh)geom, i -> i);
		}
		// Vertices are merged by Point3d equality; newIx ignores its point and returns the map
		// size, which computeIfAbsent reads before inserting, so each new vertex gets the next
		// index and key order matches index order.
		Map<Point3d, Integer> pixMap = new LinkedHashMap<>();
		Function<Point3d, Integer> newIx = p -> pixMap.size();
		List<Integer> ixes = new ArrayList<>();
		List<Integer> faceIds = new ArrayList<>();
		// Appends one source mesh's triangles; when the boolean is false each triangle's vertex
		// order is reversed, and one face id is recorded per triangle.
		TriConsumer<Mesh, Boolean, Integer> addMesh = (srcMesh, ccw, faceId) -> {
			TriConsumer<Point3d, Point3d, Point3d> addTri;
			if (ccw) {
				addTri = (p1, p2, p3) -> {
					ixes.add(pixMap.computeIfAbsent(p1, newIx));
					ixes.add(pixMap.computeIfAbsent(p2, newIx));
					ixes.add(pixMap.computeIfAbsent(p3, newIx));
				};
			} else {
				addTri = (p1, p2, p3) -> {
					ixes.add(pixMap.computeIfAbsent(p3, newIx));
					ixes.add(pixMap.computeIfAbsent(p2, newIx));
					ixes.add(pixMap.computeIfAbsent(p1, newIx));
				};
			}
			for (int i = 0; i < srcMesh.indices.length; /* in loop */) {
				Point3d p1 = srcMesh.vertices[srcMesh.indices[i++]];
				Point3d p2 = srcMesh.vertices[srcMesh.indices[i++]];
				Point3d p3 = srcMesh.vertices[srcMesh.indices[i++]];
				addTri.accept(p1, p2, p3);
				faceIds.add(faceId);
			}
		};

		List<IPrimitive> faces = explodeToTypes(geom, 1);
		// The orientation source must yield one entry per face, in the order explodeToTypes
		// returns faces; faceIndex counts faces, not triangles.
		Iterator<Elements.Orient> orients = faceOrients.getPerPrimIterator();
		int faceIndex = 0;
		for (IFace face : theUtil.filter(faces, IFace.class)) {
			Elements.Orient orient = orients.next();
			Pair<Mesh, Boolean> result = face.triangulate(errorTol, orient.isCCW());
			addMesh.accept(result.v1, result.v2, faceIndex++);
		}

		// No triangles at all yields an empty triangle mesh with an identity map.
		if (ixes.isEmpty()) {
			Mesh mesh = new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES);
			return new Pair<>(mesh, i -> i);
		} else {
			int flags = 0;
			// Geometry that is not a shell gets FLAG_SOLID.
			if (!geom.isShell()) {
				flags |= Mesh.FLAG_SOLID;
			}
			Mesh mesh = new Mesh(theUtil.toArray(pixMap.keySet(), Point3d.class), theUtil.toIntArray(ixes), Mesh.PT_TRIANGLES, flags);
			int[] faceIdsArr = theUtil.toIntArray(faceIds); 
			// The operator maps a triangle index to its face index; for two faces of two triangles
			// each, triangles 2 and 3 map to face 1.
			return new Pair<>(mesh, i -> faceIdsArr[i]);
		}
	}

	public static List<Triangle> getTriangles(double errorTol, IFace... faces) {
		return getTriangles(errorTol, Arrays.asList(faces));
	}

	public static List<Triangle> getTriangles(double errorTol, Collection<? extends IFace> faces) {
		List<Triangle> tris = new ArrayList<>();
		for (IFace face : faces) {
			Mesh mesh = face.triangulate(errorTol);
			// Indices come in triples, each triple forming one Triangle.
			for (int i = 0; i < mesh.indices.length; /* inside loop */) {
				Point3d v1 = mesh.vertices[mesh.indices[i++]];
				Point3d v2 = mesh.vertices[mesh.indices[i++]];
				Point3d v3 = mesh.vertices[mesh.indices[i++]];
				tris.add(new Triangle(v1, v2, v3));
			}
		}
		return tris;
	}

	public static IGeom group(IGeom... geoms) {
		// No geometry gives the EmptyGeom singleton and a single one is returned unwrapped, so a
		// group only appears for two or more.
		if (geoms.length == 0) {
			return EmptyGeom.INSTANCE;
		} else if (geoms.length == 1) {
			return geoms[0];
		} else {
			return new GeomGroup(Arrays.asList(geoms));
		}
	}

	public static IGeom group(Collection<? extends IGeom> geoms) {
		if (geoms.isEmpty()) {
			return EmptyGeom.INSTANCE;
		} else if (geoms.size() == 1) {
			return geoms.iterator().next();
		} else {
			return new GeomGroup(geoms);
		}
	}

	public static SolidGeom solidify(IGeom geom) {
		// An existing SolidGeom is returned unchanged rather than wrapped again.
		if (geom instanceof SolidGeom) {
			return (SolidGeom)geom;
		} else {
			return new SolidGeom(geom);
		}
	}

	public static IGeom filter(IGeom geom, int primTypes) {
		// The result follows group's rules: EmptyGeom, the single primitive, or a group of them.
		List<IPrimitive> geoms = explodeToTypes(geom, primTypes);
		return group(geoms);
	}

	public static ICurve generatePathCatmullRom(List<Point3d> points, boolean loop, CatmullRomSpline.Type type) {
		// Two points give a straight LineSeg, even when loop is set.
		assert points.size() >= 2;
		if (points.size() == 2) {
			return new LineSeg(points.get(0), points.get(1));
		}
		// Neighbours for the ends: an open path repeats its own end points, while a loop wraps
		// around to the opposite end.
		Point3d pFirst, pLast;
		if (loop) {
			pFirst = points.get(points.size() - 1);
			pLast = points.get(0);
		} else {
			pFirst = points.get(0);
			pLast = points.get(points.size() - 1);
		}
		int numCurves = loop ? points.size() : points.size() - 1;
		ICurve[] curves = new ICurve[numCurves];

		// Each segment runs from cur to next with prev and after as neighbours; for open points
		// p0..p3 the segments take (p0, p0, p1, p2), (p0, p1, p2, p3) and (p1, p2, p3, p3).
		Point3d prev = pFirst;
		for (int i = 0; i < points.size() - 1; ++i) {
			Point3d cur = points.get(i);
			Point3d next = points.get(i + 1);
			Point3d after = i == points.size() - 2 ? pLast : points.get(i + 2);
			curves[i] = new CatmullRomSpline(type, prev, cur, next, after);
			prev = cur;
		}
		// The closing segment runs from the last point back to the first; for a loop p0..p3 it
		// takes (p2, p3, p0, p1).
		if (loop) {
			Point3d cur = pFirst;
			Point3d next = pLast;
			Point3d after = points.get(1);
			curves[numCurves - 1] = new CatmullRomSpline(type, prev, cur, next, after);
		}

		return new PolyCurve(curves);
	}

	public static AABox getTransformedBounds(TransformInfo ti, IGeom geom, AABox aabb) {
		// The geometry reports its bounds into a wrapper that transforms each contribution and
		// merges it into aabb, which is modified and returned.
		geom.getBoundingBox(getBoundsTransformer(ti, aabb));
		return aabb;
	}

	public static AABox getBoundsTransformer(TransformInfo ti, AABox aabb) {
		// An identity transform uses aabb directly. Otherwise the matrix is fetched once and the
		// returned box only forwards into aabb, leaving its own state unused.
		if (ti.isIdentity()) {
			return aabb;
		}
		Matrix4d mat = ti.getMatrix();
		return new AABox() {
			private static final long serialVersionUID = 1L;

			@Override
			public void add(AABox box) {
				// Each reported box is transformed by the matrix before being merged.
				aabb.add(box.transform(mat));
			}

			@Override
			public void add(ISearchVol vol) {
				assert false;
				aabb.add(vol);
			}

			@Override
			public void addPoint(double x, double y, double z) {
				// Points are transformed as positions, so the translation applies.
				Point3d p = new Point3d(x,y,z);
				mat.transform(p);
				aabb.addPoint(p.x, p.y, p.z);
			}
		};
	}

}

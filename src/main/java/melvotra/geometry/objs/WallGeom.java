package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.MirrorXform;
import melvotra.geometry.objs.transform.RotateXform;
import melvotra.geometry.objs.transform.ScaleXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.objs.transform.TranslateXform;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.io.TeciLogging;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * Wall extruded straight up (+Z) by height from a reference curve, offset sideways by thickness
 * according to alignment. Faces are quads ordered SIDE1, SIDE2, endcaps, BOTTOM, TOP; see
 * getFaceRange.
 */
public class WallGeom implements IGeom, IManipulatable {	
	private final static long serialVersionUID = 1;
	private final static Logger LOGGER = Logger.getLogger(WallGeom.class.getName());
	
	// Options bitmask
	private final static int OPT_MANIFOLD = 1; 
	
	// WallGeom must flatten curve at least to this tolerance for primitive
	private final static double NONLINEAR_CURVE_TOL = 1.e-3;
	
	public enum Alignment {
		LEFT, RIGHT, CENTER;
		
		/**
		 * CENTER is its own opposite, so flipping a centred wall keeps it centred.
		 */
		Alignment opposite() {
			switch(this) {
				case LEFT: return RIGHT;
				case RIGHT: return LEFT;
				default: return CENTER;
			}
		}
	}
	
	public enum Face {
		SIDE1, SIDE2,
		BOTTOM, TOP, // EndFaces
		ENDCAP_START, ENDCAP_END;
	}
	
	public final ICurve refCurve;
	public final Alignment alignment;
	public final double thickness;
	public final double height;
	public final int options; 
	
	// Cached vertexes for refCurve
	private transient Point3d[] d_refCurveVerts;

	public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height, int options) {
		this.refCurve = refCurve;
		this.alignment = alignment;
		this.thickness = thickness;
		this.height = height;
		this.options = options;
		this.d_refCurveVerts = null;
	}
	
	@Override
	public WallGeom optimize(IPointOptimizer pool) {
		ICurve opCurve = refCurve.optimize(pool);
		// Returning this when the curve is unchanged keeps the cached reference vertices.
		if (opCurve == refCurve) return this;
		
		return new WallGeom(opCurve, alignment, thickness, height, options);
	}
	
	public boolean testAnyOption(int option) {
		return (options & option) != 0;
	}
	
	@Override
	public boolean isManifold() {
		return testAnyOption(OPT_MANIFOLD);
	}
	
	@Override
	public boolean canBeMadeManifold() {
		if (isManifold()) return true;
		// A manifold wall needs positive thickness and height and at least one segment.
		return thickness > 0 && height > 0 && getReferenceVerts().length > 1;
	}
	
	/**
	 * Attempts to return WallGeom with manifold option turned on.  If that's
	 * not possible, null should be returned.
	 * @return pair is result geometry, and mapping of faces (new to old), or null if operation failed
	 *         Mapping index is face index for result WallGeom, and value is face index for 
	 *         this WallGeom.
	 */
	@Override
	public Pair<IGeom, IntUnaryOperator> makeManifold() {
		if (isManifold()) return new Pair<>(this, (i) -> i);
		if (!canBeMadeManifold()) return null;
		
		// Close the curve explicitly if its first and last points are the same.
		Point3d[] refVerts = getReferenceVerts();
		assert(refVerts.length > 1);
		ICurve curve = this.refCurve;
		// Only an exact match of first and last point closes the curve here. Closing drops the two
		// endcaps, so face indices after the endcaps shift down by two.
		if (refVerts.length > 2 && refVerts[0].equals(refVerts[refVerts.length - 1])) {
			curve = curve.close();
			if (curve == null) return null;
		}
		
		WallGeom resultGeom = new WallGeom(curve, alignment, thickness, 
			height, options | OPT_MANIFOLD);		

		int newNumFaces = resultGeom.getNumPrims(1);
		int oldNumFaces = getNumPrims(1);
		int[] faceMap = new int[newNumFaces];
		// Example: four reference verts, open, with first equal to last: old faces are SIDE1 0-2,
		// SIDE2 3-5, endcaps 6-7, BOTTOM 8-10, TOP 11-13. If the closed curve keeps four verts
		// (the assert checks counts match), new BOTTOM starts at 6 and maps to old 8.
		for (Face face: Face.values()) {
			int[] newRange = resultGeom.getFaceRange(face, newNumFaces);
			// Faces the new geometry lacks, such as endcaps after closing, have no entry to map.
			if (newRange[1] == 0) continue; 
			int[] oldRange = getFaceRange(face, oldNumFaces);
			assert(newRange[1] == oldRange[1]);
			for (int m=0; m < newRange[1]; ++m) {
				faceMap[newRange[0]+m] = oldRange[0]+m;
			}
		}
		
		IntUnaryOperator faceMapOp = (i) -> faceMap[i];
		return new Pair<>(resultGeom, faceMapOp);
	}
	
	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(generateVerts());
		return aabb;
	}

	@Override
	public melvotra.geometry.objs.IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return DOF;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options) {
		if (ti.isIdentity()) return this;
		// Without option bit 1, or for transforms the wall cannot keep (see DOF), the result is a
		// plain mesh.
		if (!GeomUtil.test(options, 1) || !ti.isAccepted(DOF)) {
			return toMesh(ti.getMatrix());
		}
		
		ICurve newCurve = refCurve.transform(ti, options);
		Matrix4d mat = ti.getMatrix();
		
		// Vector3d transforms ignore translation, so only the vertical scale reaches the new
		// height; DOF lets only Z rotations through, so up must stay vertical.
		Vector3d up = new Vector3d(0,0,height);
		mat.transform(up);
		assert(up.z >= 0 && theUtil.eq0(up.x, 1.e-6*up.z)
				&& theUtil.eq0(up.y, 1.e-6*up.z));
		double newHeight = up.z;
					
		Vector3d x = new Vector3d(thickness,0,0);
		mat.transform(x);
		// DOF requires equal X and Y scale, so any horizontal direction gives the same new
		// thickness.
		double newThickness = x.length();
		
		// Ugly test to see if we've mirrored
		Alignment newAlign = alignment;
		if (alignment != Alignment.CENTER) {		
			Vector3d y = new Vector3d(0,thickness,0);
			mat.transform(y);
			Vector3d xcy = Util3D.cross(x, y);
			// A negative Z in the cross product means the XY handedness flipped, which swaps which
			// side of the curve is left.
			if (xcy.z < 0) {
				// Mirrored = axis flipped, opposite of alignment
				switch(alignment) {
					case LEFT: newAlign = Alignment.RIGHT; break;
					case RIGHT: newAlign = Alignment.LEFT; break;
					case CENTER:
						assert(false);
						break;
				}
			}
		}
		
		return new WallGeom(newCurve, newAlign, newThickness, newHeight, this.options);
	}
	
	public boolean isWrapped() {
		return refCurve.isClosed();
	}
	
	/** 
	 * @return is reference curve closed OR does it look closed? (for manifold
	 * 	WallGeom, curve is closed and we add duplicate vertexes to curve to make
	 * 	locations identical)
	 */
	private boolean looksWrapped() {
		if (isWrapped()) return true;
		return looksWrapped(getReferenceVerts());
	}
	
	/** See isWrapped */
	private static boolean looksWrapped(Point3d[] refVerts) {
		// Needs at least three verts so a single segment back and forth is not taken as a loop;
		// uses a 1e-9 tolerance where makeManifold uses exact equality.
		return refVerts.length >= 3 && refVerts[0].epsilonEquals(
			refVerts[refVerts.length-1], 1.e-9);
	}
	
	public Mesh toMesh(Matrix4d xform) {
		Point3d[] refVerts = getReferenceVerts();
		
		if (refVerts.length == 0) {
			// No reference verts gives an empty mesh, matching getNumPrims returning 0.
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_QUADS, Mesh.FLAG_SOLID);
		}
			
		// Verts are arranged in unique pairs (L, R, L, R, L, R). This works for both
		// sides.		
		Point3d[] points = generateVerts(refVerts);
		
		if (xform != null) {
			for (Point3d p: points) xform.transform(p);
		}

		int numFaces = getNumPrims(1);
		int[] ixes = new int[numFaces*4];
		int iix = 0;
		
		// Generate ixes
		int[] bottom = getFaceRange(Face.BOTTOM, numFaces);
		int[] top = getFaceRange(Face.TOP, numFaces);
		int[] side1 = getFaceRange(Face.SIDE1, numFaces);
		int[] side2 = getFaceRange(Face.SIDE2, numFaces);
		int[] endcap1 = getFaceRange(Face.ENDCAP_START, numFaces), endcap2 = getFaceRange(Face.ENDCAP_END, numFaces); 
		// Top verts start after all bottom verts: n reference verts give 2n bottom points, so top
		// index = bottom index + 2n.
		int foffset = refVerts.length*2;			
		
		// The R verts are the offset side for RIGHT and on the curve for LEFT, so SIDE1 is always
		// the face away from the reference curve unless centred. ThicknessHandle relies on this.
		int[] side = alignment == Alignment.RIGHT ? side1 : side2;
		iix = side[0]*4;
		for (int m=0; m < side[1]; ++m) {
			int offset1 = m<<1, offset2 = offset1 + foffset;
			ixes[iix++] = offset1 + 1;
			ixes[iix++] = offset1 + 3;
			ixes[iix++] = offset2 + 3;
			ixes[iix++] = offset2 + 1; 
		}
		
		int[] side3 = alignment == Alignment.RIGHT ? side2 : side1;
		iix = side3[0]*4;
		for (int m=0; m < side3[1]; ++m) {
			int offset1 = m<<1, offset2 = offset1 + foffset;
			ixes[iix++] = offset1 + 2;
			ixes[iix++] = offset1;
			ixes[iix++] = offset2;
			ixes[iix++] = offset2 + 2;
		}

		iix = bottom[0]*4;
		for (int m=0; m < bottom[1]; ++m) {
			int offset = m << 1;
			ixes[iix++] = offset+1;
			ixes[iix++] = offset; 
			ixes[iix++] = offset+2;
			ixes[iix++] = offset+3;
		}

		iix = top[0]*4;
		for (int m=0; m < top[1]; ++m) {
			int offset = (m << 1) + foffset;
			ixes[iix++] = offset;
			ixes[iix++] = offset+1; 
			ixes[iix++] = offset+3;
			ixes[iix++] = offset+2;
		}
		
		if (endcap1[1] > 0) {
			iix = endcap1[0]*4;
			ixes[iix++] = 0;
			ixes[iix++] = 1;
			ixes[iix++] = 1 + foffset;
			ixes[iix++] = foffset;
		}
		
		if (endcap2[1] > 0) {
			iix = endcap2[0]*4;
			// foffset-2 and foffset-1 are the L and R bottom verts at the last reference point.
			ixes[iix++] = foffset - 1;
			ixes[iix++] = foffset - 2;
			ixes[iix++] = foffset*2 - 2;
			ixes[iix++] = foffset*2 - 1;
		}
		
		return new Mesh(points, ixes, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
	}
	
	/**
	 * Returns index range of face in returned mesh.  Array is two elements,
	 * index 0 is primitive index, and index 1 is number of primitives for
	 * indicated face.
	 * 
	 * @param face requested face
	 * @return face range. Count of 0 for unmatched faces
	 */
	public int[] getFaceRange(Face face) {
		int numFaces = getNumPrims(1);
		return getFaceRange(face, numFaces);		
	}
	
	/**
	 * Version which takes explicit number of faces for efficiency.
	 * @see getFaceRange(Face)
	 */
	protected int[] getFaceRange(Face face, int numFaces) {
		// For n reference verts an open wall has 4(n-1)+2 faces and a wrapped one 4(n-1). Example:
		// three verts, open, gives 10: SIDE1 0-1, SIDE2 2-3, ENDCAP_START 4, ENDCAP_END 5, BOTTOM
		// 6-7, TOP 8-9.
		if (numFaces == 0) return new int[] {0, 0};
		// Two faces only happens with one reference vert on an open curve: no segments, only the
		// two endcaps.
		if (numFaces == 2) {
			switch(face) {
				case ENDCAP_START: return new int[] {0, 1};
				case ENDCAP_END: return new int[] {1, 1};
				default: return new int[] {0, 0};
			}
		}
		
		int numEndcaps = getNumEndcaps();
		int numSegs = (numFaces-numEndcaps)/4;

		switch(face) {
			case SIDE1: return new int[] {0, numSegs};
			case SIDE2: return new int[] {numSegs, numSegs};
			case BOTTOM: return new int[] {numSegs*2+numEndcaps, numSegs};
			case TOP: return new int[] {numSegs*3+numEndcaps, numSegs};
			case ENDCAP_START: return new int[] {numSegs*2, numEndcaps/2};
			case ENDCAP_END: return new int[] {numSegs*2+1, numEndcaps/2};
		}
		return null;
	}

	public int getNumEndcaps() {
		return isWrapped() ? 0 : 2;
	}

	@Override
	public int getNumPrims(int types) {
		if (GeomUtil.test(types, 1)) {
			// Do not compute faces from generated mesh
			int numVerts = getReferenceVerts().length;
			if (numVerts == 0) return 0;
			// Each segment contributes two sides, a bottom and a top.
			return (numVerts - 1)*4 + getNumEndcaps();
		}
		return 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		return theUtil.iterate((byte) 1, getNumPrims(1)-offset);
	}
	
	// WallGeom can be axis aligned block IF refCurve is a single level, axis aligned segment
	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		// Six faces means exactly one segment on an open curve.
		if (getNumPrims(1) != 6) return false;
		
		Point3d p1 = null, p2 = null;
		
		if (this.refCurve instanceof ILinearCurve
				&& ((ILinearCurve)this.refCurve).getNumVerts() == 2) {
			p1 = ((ILinearCurve)this.refCurve).getVert(0);
			p2 = ((ILinearCurve)this.refCurve).getVert(1);
		} else {
			return false;
		}
		
		if (parentXform != null && !parentXform.isIdentity()) {
			Matrix4d mat = parentXform.getMatrix();
			p1 = Util3D.xform(mat, p1);
			p2 = Util3D.xform(mat, p2);
		}
		// Block only if the segment is level and runs along X or along Y after the parent
		// transform.
		return theUtil.eq(p1.z, p2.z, 1.e-6)
			&& (theUtil.eq(p1.x, p2.x, 1.e-6) || theUtil.eq(p1.y, p2.y, 1.e-6));
	}
	
	@Override
	public boolean isShell() { 
		// A zero or near-zero thickness or height leaves no enclosed volume.
		return thickness <= 1.e-6 || height <= 1.e-6; 
	}
	
	public Point3d[] generateVerts() {
		Point3d[] refVerts = getReferenceVerts();
		return generateVerts(refVerts);
	}
	
	// We guarantee that verts are in this order:
	// L R L R L R on bottom, then L R L R L R on top, i.e. top and bottom
	// are laid out identically.  Always L for lower index and R for higher
	// index.
	protected Point3d[] generateVerts(Point3d... refVerts) {
		if (refVerts.length == 0) {
			return new Point3d[0];
		} else if (refVerts.length == 1) {
			// One point: a box of zero length, offset along +Y by thickness whatever the
			// alignment.
			Point3d p = refVerts[0];
			return new Point3d[] {
				new Point3d(p.x, p.y + thickness, p.z), 
				new Point3d(p), 
				new Point3d(p.x, p.y + thickness, p.z + height),
				new Point3d(p.x, p.y, p.z + height)
			};
		}
			
		// Verts are arranged in unique pairs (L, R, L, R, L, R).  We are going to
		// do crazy shit to maintain consistency even when input is degenerate, so
		// hold tight!		
		Point3d[] verts = new Point3d[refVerts.length*2*2];
		int vix = 0;

		// Generate wall lines at 90 degree angles.
		// Where possible, clip joins
		int numSegs = refVerts.length - 1;
		Vector3d[] dirs2d = new Vector3d[numSegs];
		for(int m=0; m < numSegs; ++m) {
			Point3d p1 = refVerts[m], p2 = refVerts[m+1];
			dirs2d[m] = vectorN2d(p1, p2);
		}
		
		final boolean wrapped = looksWrapped();
		for (int m=0; m < numSegs; ++m) {
			Point3d p1 = refVerts[m], p2 = refVerts[m+1];
			Vector3d dir2d = dirs2d[m];
			Point3d[] offsets = getOffsetPoints(p1, p2);
			
			// The first pair is the plain perpendicular offset at the start; every later pair is
			// mitred at the segment end.
			if (m == 0) {
				verts[vix++] = new Point3d(offsets[0]);
				verts[vix++] = new Point3d(offsets[1]);
			}
			
			// Default intersection result, for all points:
			// 1. p1, p2 degenerate (which means entire Wall is degenerate, likely)
			// 2. segments map to one another, i.e. 180deg change in angle
			//    Remember, refVerts could be broken up an arbitrarily large scale
			Vector3d isectDir = null;
			
			// Open curves leave the last end unmitred; wrapped curves mitre it against the first
			// segment.
			if (wrapped || m < numSegs-1) {
				Vector3d nextDir2d = dirs2d[(m+1)%numSegs];
				// Parallel or reversed neighbours have no usable bisector, so the segment's own
				// direction is used and the join is a plain perpendicular cut.
				if (!theUtil.eq(Math.abs(dir2d.dot(nextDir2d)), 1., 1.e-6)) {
					// Direction is simply sum of the directions, rotated 90 degrees
					Vector3d nextNormal = Util3D.add(dir2d, nextDir2d);
					nextNormal.normalize();
					isectDir = nextNormal;
				} 
			}
			
			if (isectDir == null) {
				isectDir = new Vector3d(dir2d);
			}
			
			// Take normal (rotate 90 degrees)
			double temp = isectDir.x;
			isectDir.x = -isectDir.y;
			isectDir.y = temp;
			
			double[] prox1 = Inter3D.lineLineProximityT(p2, isectDir, offsets[0], dir2d, 1.e-6);
			double[] prox2 = Inter3D.lineLineProximityT(p2, isectDir, offsets[1], dir2d, 1.e-6);
			
			// When prox1/2 is null it means offset line perfectly matches p2 to p2 + isectDir
			Point3d p1b = prox1 != null ? Util3D.linePoint(p2, isectDir, prox1[0]) : new Point3d(p2);
			Point3d p2b = prox2 != null ? Util3D.linePoint(p2, isectDir, prox2[0]) : new Point3d(p2);
			
			verts[vix++] = p1b;
			verts[vix++] = p2b;
			// The last mitred pair sits at the same place as the start, so the first pair is
			// replaced to make the seam vertices identical.
			if (wrapped && m == numSegs-1) {
				// Make identical to first point
				verts[0] = new Point3d(p1b);
				verts[1] = new Point3d(p2b);
			}
		}
		
		Vector3d extrudeVec = new Vector3d(0,0,height);
		int halfCount = verts.length/2;
		// Two initial points plus two per segment fill exactly the bottom half.
		assert(vix == halfCount);
		for (int m=0; m < halfCount; ++m) {
			Point3d p = verts[m];
			Point3d offset = Util3D.add(p, extrudeVec);
			verts[m + halfCount] = offset;
		}
		
		return verts;
	}
	
	/** Compares points by their x and y coordinates only */
	private static boolean equal2d(Point3d p1, Point3d p2) {
		return p1.x == p2.x && p1.y == p2.y;
	}
	
	/**
	 * @return normalized direction from p1 to p2, projected onto the XY plane
	 */
	private static Vector3d vectorN2d(Point3d p1, Point3d p2) {
		Vector3d v = new Vector3d(p2.x - p1.x, p2.y - p1.y, 0);
		v.normalize();
		return v;
	}
	
	/**
	 * Returns appropriate instances of Point3d which represents
	 * offset (left, right) points for segment from A to B.
	 * @param a segment start
	 * @param b segment end
	 * @return [left, right] offset points at a
	 */
	private Point3d[] getOffsetPoints(Point3d a, Point3d b) {
		// A zero-length segment has no perpendicular; a fixed X direction keeps the offset points
		// finite.
		final double d_errTol = 1.e-15;
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		
		Vector3d thick;
		if (Math.abs(dx) < d_errTol && Math.abs(dy) < d_errTol) {
			thick = new Vector3d(1,0,0);
		} else {
			// Let's hope optimizer got rid of degenerate point...
			// Rotate vector 90 degrees to the left, then multiply by thickness
			thick = new Vector3d(-dy, dx, 0);
			thick.normalize();
		}
		
		switch(alignment) {
			case LEFT:
				thick.scale(thickness);
				// LEFT puts the wall to the left of the curve, so R lies on the curve; RIGHT is
				// the mirror, with L on the curve.
				return new Point3d[] { Util3D.add(a, thick), a };
			case RIGHT:
				thick.scale(thickness);
				return new Point3d[] { a, Util3D.sub(a, thick) };
			default:
				// Half on each side
				thick.scale(thickness * 0.5);
				return new Point3d[] { Util3D.add(a, thick), Util3D.sub(a, thick) };
		}
	}
	
	/** @see getReferenceVerts(ICurve) */
	private synchronized Point3d[] getReferenceVerts() {
		if (d_refCurveVerts == null) {
			d_refCurveVerts = getReferenceVerts(refCurve);
		}
		return d_refCurveVerts;
	}
	
	/**
	 * @return set of reference vertexes for curve. Result is set of points that
	 * 	would be required to pass into constructor for linear Curve (when the
	 * 	original was PolyCurve with non-linear segment).
	 */
	private static Point3d[] getReferenceVerts(ICurve refCurve) {
		// Fast case:
		List<ILinearCurve> linear = toLinear(refCurve);
		final List<Point3d> refVerts;
		if (!linear.isEmpty()) {
			refVerts = new ArrayList<>();
			for(ILinearCurve lc: linear) {
				for(int m=0; m < lc.getNumVerts(); ++m) {
					refVerts.add(lc.getVert(m));
				}
			}
		} else {
			// Slow case:
			Mesh segMesh = refCurve.getSegments(NONLINEAR_CURVE_TOL);
			// Segment indices come in start/end pairs; starts equal in X and Y to the previous
			// start are dropped, then the final end is added if distinct.
			if (segMesh.indices.length == 0) return new Point3d[0];
			refVerts = new ArrayList<>(segMesh.indices.length/2-1);
			Point3d prev = null;
			for(int m=0; m < segMesh.indices.length; m+=2) {
				Point3d p = segMesh.vertices[segMesh.indices[m]];
				if (prev == null || !equal2d(prev, p)) {
					refVerts.add(p);
				}
				prev = p;
			}
			Point3d last = segMesh.vertices[segMesh.indices[segMesh.indices.length-1]];
			if (prev == null || !equal2d(prev, last)) {
				refVerts.add(last);
			}
		}
		return refVerts.toArray(new Point3d[refVerts.size()]);
	}
	
	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		prims.add(toMesh(null));
		return prims;
	}
	
	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges,
			IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		if (filter.acceptGeomType(source, GeomType.FACE) 
				|| filter.acceptGeomType(source, GeomType.FACE_EDGE)
				|| filter.acceptGeomType(source, GeomType.FACE_VERTEX)) {
			Mesh mesh = toMesh(null);
			mesh.pickBox(source, visFaceEdges, filter, region, isects);			
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Object source, IElemSource<Boolean> creases, final Point3d rayBegin,
			final Vector3d rayDirN, final double maxDist,
			final ITest<AABox> tester) {
		if (filter.acceptGeomType(source, GeomType.FACE) 
				|| filter.acceptGeomType(source, GeomType.FACE_EDGE)
				|| filter.acceptGeomType(source, GeomType.FACE_VERTEX)
				|| filter.acceptGeomType(source, GeomType.FACE_CENTROID)) {
			Mesh mesh = toMesh(null);
			mesh.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
		}
	}
	
	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		toMesh(null).find(test, result);
	}
	
	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		toMesh(null).getAll(result);
	}
	
	/**
	 * Convert curve to list of ILinearCurve; if that's not possible, returns an empty list instead.
	 * @param curve source curve
	 * @return List of linear curves, or an empty list.
	 */
	private static List<ILinearCurve> toLinear(ICurve curve) {
		List<ILinearCurve> curves = new ArrayList<>();
		// One non-linear piece anywhere makes the whole result empty, so callers take the slow
		// path.
		if (!toLinear(curve, curves)) return Collections.emptyList();
		return curves;
	}
	
	private static boolean toLinear(ICurve curve, List<ILinearCurve> curves) {
		if (curve instanceof ILinearCurve) {
			curves.add((ILinearCurve)curve);
			return true;
		} else if (curve instanceof PolyCurve) {
			PolyCurve pc = (PolyCurve)curve;
			for(ICurve c: pc.curves) {
				if (!toLinear(c, curves)) return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		List<ILinearCurve> linearCurves = toLinear(this.refCurve);
		if (linearCurves.isEmpty()) {
			return;
		}
		
		// Now generate manipulation handles
		BiConsumer<ILinearCurve, Boolean> addCurveHandles = (manipCurve, bottom) -> {
			manipCurve.generateManipHandles(
				(handle) -> handles.accept(new VertHandle(this, handle, bottom)));
		};
		

		for(ILinearCurve lcurve: linearCurves) {
			addCurveHandles.accept(lcurve, true);
			// Top handles work on a copy of the curve raised by height; VertHandle lowers the
			// result back.
			addCurveHandles.accept(lcurve.transform(
				TransformUtil.translate(0,0,this.height).getInfo(), 1), false);
		}
		
		// Generate thickness handles
		Face[] extrudeFaces = alignment == Alignment.CENTER 
			? new Face[] { Face.SIDE1, Face.SIDE2 } : new Face[] { Face.SIDE1 };
		for (Face extrudeFace: extrudeFaces) {			
			int[] faceRange = getFaceRange(extrudeFace);
			for (int m=faceRange[0]; m < faceRange[0]+faceRange[1]; ++m) {
				handles.accept(new ThicknessHandle(this, m));
			}			
		}
	
		// Height handles
		handles.accept(new HeightHandle(this, Face.BOTTOM));	
		handles.accept(new HeightHandle(this, Face.TOP));		
		
		// Wrapped walls have no endcaps. The first and last handles of the reference curve drive
		// the start and end caps.
		if (refCurve instanceof IManipulatable && !isWrapped()) {
			// End cap handles
			List<IHandle> refHandles = new ArrayList<>();
			((IManipulatable)refCurve).generateManipHandles(refHandles::add);
			if (!refHandles.isEmpty()) {
				handles.accept(new EndcapHandle(this, Face.ENDCAP_START, refHandles.get(0)));
				handles.accept(new EndcapHandle(this, Face.ENDCAP_END, refHandles.get(refHandles.size()-1)));
			}
		}
	}
	
	private static class ThicknessHandle extends AExtrudeHandle<WallGeom> {
		private final int d_faceIx; // Face index on geometry
		
		public ThicknessHandle(WallGeom geom, int face) {
			super(geom);
			this.d_faceIx = face;
		}
		
		public boolean equals(Object obj) {
			return super.equals(obj) 
				&& obj instanceof ThicknessHandle
				&& ((ThicknessHandle)obj).d_faceIx == d_faceIx;
		}

		@Override
		public IGeomNode getGeom() {
			Mesh mesh = getManipGeom().toMesh(null);			
			return GeomNodeUtil.newNode(mesh.getPrimitive(d_faceIx));
		}

		@Override
		protected Vector3d getExtrudeDir(WallGeom geom) {
			Mesh mesh = getManipGeom().toMesh(null);
			Quad face = (Quad)mesh.getPrimitive(d_faceIx);
			return face.getNormal(true);
		}
		
		@Override
		protected WallGeom extrude(WallGeom geom, Vector3d extrudeDir, double t) throws ManipException {
			// A centred wall grows on both sides, so dragging one face by t changes thickness by
			// 2t.
			if (geom.alignment == Alignment.CENTER) t *= 2;
			
			double newThickness = geom.thickness + t;
			Alignment newAlign = geom.alignment;
			// Dragging a face past the opposite one flips the wall to the other side of the curve
			// instead of giving negative thickness.
			if (newThickness < 0) {				
				// Flip side (inverted location is now at thickness)
				newAlign = geom.alignment.opposite();
				newThickness = -newThickness;
			} else if (newThickness == 0 && geom.testAnyOption(OPT_MANIFOLD)) {
				throw new ManipException();
			}
			
			return new WallGeom(geom.refCurve, newAlign, 
				newThickness, geom.height, geom.options);
		}
	}
	
	private static class EndcapHandle implements IHandle {			
		private WallGeom d_geom; // Current geometry
		private final Face d_face; // ENDCAP_START or ENDCAP_END only
		private final IHandle d_refHandle;
		private Point3d t_pickLoc;
		
		public EndcapHandle(WallGeom geom, Face face, IHandle refHandle) {
			this.d_geom = geom; 
			this.d_face = face;
			this.d_refHandle = refHandle;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Handles compare by face only, so equal handles may refer to different geometry.
			return obj == this
				|| (obj instanceof EndcapHandle
					&& ((EndcapHandle)obj).d_face == d_face);
		}
		
		@Override
		public IGeomNode getGeom() {
			int[] range = d_geom.getFaceRange(this.d_face);
			assert(range[1] == 1);
			
			return GeomNodeUtil.newNode(d_geom.toMesh(null).getPrimitive(range[0]));			
		}
		
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}
		
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			ISnapConstraint refConstraint = d_refHandle.getConstraint(handleLoc);
			if (refConstraint != null) return refConstraint;
			
			// With no constraint from the reference handle, the cap moves along its own normal.
			IPolygon face = (IPolygon)getGeom().getLocalGeom();
			return new LineConstraint(handleLoc, face.getNormal(true));
		}
		
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			t_pickLoc = handleLoc;
			
			// When the reference handle is a point, it starts from that point rather than from the
			// pick location, which may lie anywhere on the cap face.
			IGeom refGeom = d_refHandle.getGeom().flatten().getLocalGeom();
			if (refGeom instanceof Point) {
				handleLoc = ((Point)refGeom).loc;
			}
			d_refHandle.begin(handleLoc, constraint);
		}
		
		@Override
		public Object modify(Point3d newLoc) throws ManipException {
			IGeom refGeom = d_refHandle.getGeom().flatten().getLocalGeom();
			if (refGeom instanceof Point) {
				// The drag delta is applied to the reference point, and the pick location advances
				// by the same delta so the next call measures from here.
				Vector3d vec = Util3D.vector(t_pickLoc, newLoc);
				newLoc = Util3D.add(((Point)refGeom).loc, vec);
				t_pickLoc =  Util3D.add(t_pickLoc, vec);
			}
			
			Object mod = d_refHandle.modify(newLoc);
			this.d_geom = finalize(mod);
			return d_geom;
		}
		
		@Override
		public Object end() {
			try {
				// On failure the last valid geometry is kept and returned.
				this.d_geom = finalize(d_refHandle.end());
			} catch(ManipException e) {
				TeciLogging.log(LOGGER, e);
			}
			t_pickLoc = null;
			return d_geom;
		}
		
		private WallGeom finalize(Object refMod) throws ManipException {
			if (!(refMod instanceof ICurve)) throw new ManipException();
			ICurve refCurve = (ICurve)refMod;			
			validateManippedCurve(d_geom, refCurve);
				
			return new WallGeom(refCurve, d_geom.alignment, 
				d_geom.thickness, d_geom.height, d_geom.options);
		}
	}
	
	private static void validateManippedCurve(WallGeom geom, ICurve newRefCurve) throws ManipException {
		// An open manifold wall must stay open: closing the curve removes the endcaps and changes
		// the face layout, and a curve that only looks closed would make its ends meet.
		if (geom.testAnyOption(OPT_MANIFOLD) && !geom.refCurve.isClosed()) {
			if (newRefCurve.isClosed() || looksWrapped(getReferenceVerts(newRefCurve))) { 
				throw new ManipException();
			}
		}
	}

	private static class HeightHandle extends AExtrudeHandle<WallGeom> {
		private final Face d_face; // TOP or BOTTOM only
		
		public HeightHandle(WallGeom geom, Face face) {
			super(geom);
			this.d_face = face;
		}
		
		public boolean equals(Object obj) {
			return super.equals(obj)
				&& obj instanceof HeightHandle
				&& ((HeightHandle)obj).d_face == d_face;
		}

		@Override
		public IGeomNode getGeom() {
			int[] fRange = getManipGeom().getFaceRange(this.d_face);
			Mesh mesh = getManipGeom().toMesh(null);
			List<IGeom> faces = new ArrayList<>(fRange[1]);
			for (int m=fRange[0]; m < fRange[0]+fRange[1]; ++m) {
				faces.add(mesh.getPrimitive(m));
			}
			return GeomNodeUtil.newNode(GeomUtil.group(faces));
		}
				
		@Override
		protected WallGeom extrude(WallGeom geom, Vector3d extrudeDir, double t)
		throws ManipException {
			if (d_face == Face.TOP) {
				// Easy case, just change height
				double newHeight = geom.height + t;
				// Height is clamped at zero rather than flipped.
				if (newHeight < 0) {
					newHeight = 0;
				}
				if (newHeight == 0 && geom.testAnyOption(WallGeom.OPT_MANIFOLD)) {
					throw new ManipException();
				}
				
				return new WallGeom(geom.refCurve, geom.alignment, 
						geom.thickness, newHeight, geom.options);
				
			} else {
				// Bottom case, have to adjust translate
				if (t > geom.height) {
					// Too much scaling
					t = geom.height;
				}  
				double newHeight = geom.height - t;
				if (newHeight == 0 && geom.testAnyOption(WallGeom.OPT_MANIFOLD)) {
					throw new ManipException();
				}
				
				TransformInfo xform = TransformUtil.translate(0, 0, t).getInfo();
				ICurve newCurve = geom.refCurve.transform(xform, 1);
				
				return new WallGeom(newCurve, geom.alignment, 
						geom.thickness, newHeight, geom.options);
			}
			
		}

		@Override
		protected Vector3d getExtrudeDir(WallGeom geom) {
			return GeomConstants.VEC3D_ZPOS;
		}
	}
	
	private static class VertHandle implements IHandle {
		// This IHandle must update the owning WallGeom when end() or modify() is called
		private WallGeom geom;
		private final IHandle handle;
		private final boolean bottom;
		
		public VertHandle(WallGeom geom, IHandle handle, boolean bottom) {
			this.geom = geom;
			this.handle = handle;
			this.bottom = bottom;
		}
		
		public boolean equals(Object obj) {
			return obj == this
				|| (obj instanceof VertHandle
					&& ((VertHandle)obj).handle.equals(this.handle)
					&& ((VertHandle)obj).bottom == this.bottom);
		}
		
		@Override
		public IGeomNode getGeom() {
			return handle.getGeom();
		}
		
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return handle.getPickFilter();
		}
		
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return handle.getConstraint(handleLoc);
		}
		
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			handle.begin(handleLoc, constraint);
		}
		
		@Override
		public Object modify(Point3d newLoc) throws ManipException {
			Object mod = handle.modify(newLoc);
			this.geom = modify(mod); 
			return geom;
		}
		
		@Override
		public Object end() {
			try {
				this.geom = modify(handle.end());
			} catch(ManipException e) {
				TeciLogging.log(LOGGER, e);
			}
			return geom;
		}
		
		protected WallGeom modify(Object mod) throws ManipException {
			if (mod instanceof ICurve) {
				ICurve curve = (ICurve)mod;
				// Top handles were made on the curve raised by height, so the result is lowered to
				// keep the reference curve at the bottom.
				if (!bottom) curve = curve.transform(TransformUtil.translate(0,0,-geom.height).getInfo(), 1);
				
				validateManippedCurve(geom, curve);
				return new WallGeom(curve, geom.alignment, geom.thickness, geom.height, geom.options);
			} else {
				// Results that are not curves leave the geometry unchanged.
				return geom;
			}
		}
	}
	
	public static final IDOF DOF = new IDOF() {		
		@SuppressWarnings("unchecked")
		@Override
		public boolean accept(TransformInfo ti) {
			// Allowed: any translation, rotation about Z only, scale equal in X and Y with
			// non-negative Z, and mirrors in vertical planes (plane normal with zero Z). The
			// second test checks the combined matrix against translate, rotate and scale only.
			Predicate<TranslateXform> ttest = (Predicate<TranslateXform>)Predicates.alwaysTrue();
			Predicate<RotateXform> rtest = (RotateXform r) -> GeomUtil.isZRotation(r, 1.e-9);
			Predicate<ScaleXform> stest = (ScaleXform s) -> s.x == s.y && s.z >= 0;
			Predicate<MirrorXform> mTest = (MirrorXform mir) -> theUtil.eq0(mir.plane.z, 1.e-9);
			return GeomUtil.testTransforms(ti.xform, ttest, mTest, rtest, stest, (o) -> o.isIdentity())
				|| GeomUtil.testTransforms(ti.getMatrix(), ttest, rtest, stest);
		}
		
		@Override
		public void describeRules(Set<String> rules) {
			rules.add(Intl.intl("Rotation may only be about the Z-axis."));
		}
		
		public String toString() {
			return "WallGeom.DOF";
		}
	};
}

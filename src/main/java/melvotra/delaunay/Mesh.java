package melvotra.delaunay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

/**
 * A 2-D constrained Delaunay triangulator. Points and edges are added, then the mesh is triangulated
 * over the convex hull or over the even-odd region of the edges, optionally refined (Ruppert) to a
 * maximum triangle area and a minimum angle. Outside the convex hull lie ghost triangles that share a
 * vertex at infinity. Triangles of the result have ids 1..n, all others negative ids.
 */
public class Mesh {
	/** triangulate option: refine to the maximum area and minimum angle */
	public static final int REFINE = 1;
	/** refinement option: the maximum area is a fraction of the triangulated area */
	public static final int AREA_RELATIVE = 1;

	private static final int MAX_STEINER = 50000;

	public static class Vertex {
		public final int id;
		public final Point2d pt;
		private Vertex d_same;

		Vertex(int id, Point2d pt) {
			this.id = id;
			this.pt = pt;
		}
	}

	/** Oriented link to a triangle: the triangle and the index of the shared edge in it */
	public static class OTri {
		public Triangle tri;
		public int orient;
	}

	/** Counterclockwise triangle; tri[k] is the neighbour across the edge v[k], v[k+1] */
	public static class Triangle {
		public int id;
		public final Vertex[] v;
		public final OTri[] tri = { new OTri(), new OTri(), new OTri() };
		private boolean d_inside;
		private boolean d_dead;

		Triangle(Vertex a, Vertex b, Vertex c, boolean inside) {
			v = new Vertex[] { a, b, c };
			d_inside = inside;
		}

		boolean isGhost() {
			return v[2].id == 0;
		}
	}

	private final Vertex d_inf = new Vertex(0, new Point2d(Double.NaN, Double.NaN));
	private final List<Vertex> d_verts = new ArrayList<>();
	private final List<Vertex[]> d_edges = new ArrayList<>();
	private final Map<Long, OTri> d_edgeMap = new HashMap<>();
	private final Map<Long, Integer> d_segs = new HashMap<>();
	private final List<Triangle> d_all = new ArrayList<>();
	private final List<Triangle> d_tris = new ArrayList<>();
	private Triangle d_last;
	private double d_maxArea = Double.MAX_VALUE;
	private int d_refineOptions;

	public Vertex addPoint(double x, double y) {
		Vertex v = new Vertex(d_verts.size() + 1, new Point2d(x, y));
		d_verts.add(v);
		return v;
	}

	public void addEdge(Vertex v1, Vertex v2) {
		d_edges.add(new Vertex[] { v1, v2 });
	}

	public void setMaxArea(double maxArea) {
		d_maxArea = maxArea;
	}

	public void setRefinementOptions(int options) {
		d_refineOptions = options;
	}

	/** Triangulates the region inside an odd number of edge loops */
	public boolean triangulateEvenOdd(int options, double minAngleDeg) {
		return triangulate(true, options, minAngleDeg);
	}

	/** Triangulates the convex hull of the points, keeping the edges */
	public boolean triangulateConvexHull(int options) {
		return triangulate(false, options, 0);
	}

	/** @return the triangles of the result, the triangle with id i at index i - 1 */
	public List<Triangle> getTris() {
		return d_tris;
	}

	/** @return the triangle holding p; a ghost triangle (negative id) if p is outside the convex hull */
	public Triangle findTriangle(Point2d p) {
		return d_last == null ? null : locate(p, d_last);
	}

	public TriangulatorInfo getOutput() {
		Map<Vertex, Integer> ixes = new HashMap<>();
		List<Point2d> points = new ArrayList<>();
		int[] tris = new int[d_tris.size() * 3];
		for (int m = 0; m < d_tris.size(); m++) {
			for (int k = 0; k < 3; k++) {
				Vertex v = d_tris.get(m).v[k];
				Integer ix = ixes.get(v);
				if (ix == null) {
					ix = points.size();
					ixes.put(v, ix);
					points.add(new Point2d(v.pt));
				}
				tris[m * 3 + k] = ix;
			}
		}
		int[] colors = new int[d_tris.size()];
		for (int m = 0; m < d_tris.size(); m++) {
			int used = 0;
			for (OTri o : d_tris.get(m).tri)
				if (o.tri.id > 0 && o.tri.id <= m)
					used |= 1 << colors[o.tri.id - 1];
			colors[m] = Integer.numberOfTrailingZeros(~used);
		}
		return new TriangulatorInfo(points.toArray(new Point2d[points.size()]), tris, colors);
	}

	private boolean triangulate(boolean evenOdd, int options, double minAngleDeg) {
		d_edgeMap.clear();
		d_segs.clear();
		d_all.clear();
		d_tris.clear();
		d_last = null;
		if (!buildInitial())
			return false;
		List<Vertex> first = List.of(d_all.get(0).v);
		for (Vertex v : d_verts)
			if (!first.contains(v))
				insertVertex(v);
		for (Vertex[] e : d_edges)
			insertSegment(rep(e[0]), rep(e[1]), 0);
		classify(evenOdd);
		if ((options & REFINE) != 0)
			refine(minAngleDeg);
		number();
		return !d_tris.isEmpty();
	}

	private boolean buildInitial() {
		Vertex a = null, b = null;
		for (Vertex v : d_verts)
			v.d_same = null;
		for (Vertex v : d_verts) {
			if (a == null)
				a = v;
			else if (b == null && !v.pt.equals(a.pt))
				b = v;
			else if (b != null && orient(a, b, v) != 0) {
				if (orient(a, b, v) < 0) {
					Vertex t = a;
					a = b;
					b = t;
				}
				List<Triangle> added = new ArrayList<>();
				added.add(new Triangle(a, b, v, true));
				added.add(new Triangle(b, a, d_inf, false));
				added.add(new Triangle(v, b, d_inf, false));
				added.add(new Triangle(a, v, d_inf, false));
				replace(List.of(), added);
				return true;
			}
		}
		return false;
	}

	private Vertex rep(Vertex v) {
		return v.d_same != null ? v.d_same : v;
	}

	private static long key(Vertex a, Vertex b) {
		return ((long) a.id << 32) | b.id;
	}

	private static long segKey(Vertex a, Vertex b) {
		return a.id < b.id ? key(a, b) : key(b, a);
	}

	private int segCount(Vertex a, Vertex b) {
		return d_segs.getOrDefault(segKey(a, b), 0);
	}

	private static double orient(Vertex a, Vertex b, Vertex c) {
		return GeomTests.orient2d(a.pt, b.pt, c.pt);
	}

	private static double dot(Point2d c, Point2d a, Point2d b) {
		return (a.x - c.x) * (b.x - c.x) + (a.y - c.y) * (b.y - c.y);
	}

	/** Replaces triangles, linking the new ones to each other and to the remaining neighbours */
	private void replace(Collection<Triangle> old, List<Triangle> added) {
		for (Triangle t : old) {
			t.d_dead = true;
			for (int k = 0; k < 3; k++)
				d_edgeMap.remove(key(t.v[k], t.v[(k + 1) % 3]));
		}
		for (Triangle t : added) {
			d_all.add(t);
			for (int k = 0; k < 3; k++) {
				OTri o = new OTri();
				o.tri = t;
				o.orient = k;
				d_edgeMap.put(key(t.v[k], t.v[(k + 1) % 3]), o);
			}
		}
		for (Triangle t : added) {
			for (int k = 0; k < 3; k++) {
				OTri o = d_edgeMap.get(key(t.v[(k + 1) % 3], t.v[k]));
				if (o != null) {
					t.tri[k].tri = o.tri;
					t.tri[k].orient = o.orient;
					o.tri.tri[o.orient].tri = t;
					o.tri.tri[o.orient].orient = k;
				}
			}
		}
		d_last = added.get(0);
	}

	private Triangle newTri(Vertex a, Vertex b, Vertex p, boolean inside) {
		if (a == d_inf)
			return new Triangle(b, p, d_inf, false);
		if (b == d_inf)
			return new Triangle(p, a, d_inf, false);
		return new Triangle(a, b, p, inside);
	}

	private Triangle locate(Point2d p, Triangle start) {
		Vertex pv = new Vertex(-1, p);
		Triangle t = start.d_dead ? null : start;
		for (int m = d_all.size() - 1; t == null && m >= 0; m--)
			if (!d_all.get(m).d_dead)
				t = d_all.get(m);
		if (t.isGhost())
			t = t.tri[0].tri;
		for (int iter = 0, r = 0; iter < 4 * d_all.size() + 10; iter++) {
			if (t.isGhost())
				return t;
			boolean moved = false;
			for (int j = 0; j < 3 && !moved; j++) {
				int k = (r++ + j) % 3;
				if (orient(t.v[k], t.v[(k + 1) % 3], pv) < 0) {
					t = t.tri[k].tri;
					moved = true;
				}
			}
			if (!moved)
				return t;
		}
		for (Triangle s : d_all)
			if (!s.d_dead && (s.isGhost() ? conflict(s, p) : orient(s.v[0], s.v[1], pv) >= 0
					&& orient(s.v[1], s.v[2], pv) >= 0 && orient(s.v[2], s.v[0], pv) >= 0))
				return s;
		return t;
	}

	private boolean conflict(Triangle t, Point2d p) {
		if (t.isGhost()) {
			double o = GeomTests.orient2d(t.v[0].pt, t.v[1].pt, p);
			return o > 0 || o == 0 && dot(p, t.v[0].pt, t.v[1].pt) < 0;
		}
		return GeomTests.inCircle(t.v[0].pt, t.v[1].pt, t.v[2].pt, p) > 0;
	}

	/** The triangles whose circumcircle holds p, reached from the seeds without crossing segments */
	private Set<Triangle> cavity(Point2d p, List<Triangle> seeds) {
		Set<Triangle> cav = new LinkedHashSet<>(seeds);
		Deque<Triangle> open = new ArrayDeque<>(seeds);
		while (!open.isEmpty()) {
			Triangle t = open.removeFirst();
			for (int k = 0; k < 3; k++) {
				Triangle n = t.tri[k].tri;
				if (!cav.contains(n) && segCount(t.v[k], t.v[(k + 1) % 3]) == 0 && conflict(n, p)) {
					cav.add(n);
					open.addLast(n);
				}
			}
		}
		return cav;
	}

	/** @return the segments inside the cavity (both sides in it), other than the one given */
	private List<Vertex[]> innerSegs(Set<Triangle> cav, Vertex sa, Vertex sb) {
		List<Vertex[]> segs = new ArrayList<>();
		for (Triangle t : cav)
			for (int k = 0; k < 3; k++) {
				Vertex a = t.v[k], b = t.v[(k + 1) % 3];
				if (a.id < b.id && cav.contains(t.tri[k].tri) && segCount(a, b) > 0
						&& segKey(a, b) != (sa == null ? -1 : segKey(sa, sb)))
					segs.add(new Vertex[] { a, b });
			}
		return segs;
	}

	private List<Triangle> fill(Set<Triangle> cav, Vertex p) {
		List<Triangle> added = new ArrayList<>();
		for (Triangle t : cav)
			for (int k = 0; k < 3; k++)
				if (!cav.contains(t.tri[k].tri))
					added.add(newTri(t.v[k], t.v[(k + 1) % 3], p, t.d_inside));
		replace(cav, added);
		return added;
	}

	private void insertVertex(Vertex v) {
		Triangle t = locate(v.pt, d_last);
		for (Vertex w : t.v)
			if (w.pt.equals(v.pt)) {
				v.d_same = w;
				return;
			}
		fill(cavity(v.pt, List.of(t)), v);
	}

	private List<Triangle> splitSegment(Vertex a, Vertex b) {
		return splitSegment(a, b, addPoint((a.pt.x + b.pt.x) / 2, (a.pt.y + b.pt.y) / 2));
	}

	private List<Triangle> splitSegment(Vertex a, Vertex b, Vertex m) {
		OTri o = d_edgeMap.containsKey(key(a, b)) ? d_edgeMap.get(key(a, b)) : d_edgeMap.get(key(b, a));
		List<Triangle> seeds = List.of(o.tri, o.tri.tri[o.orient].tri);
		Set<Triangle> cav = cavity(m.pt, seeds);
		if (!innerSegs(cav, a, b).isEmpty())
			cav = new LinkedHashSet<>(seeds);
		List<Triangle> added = fill(cav, m);
		Integer count = d_segs.remove(segKey(a, b));
		if (count != null) {
			d_segs.put(segKey(a, m), count);
			d_segs.put(segKey(m, b), count);
		}
		return added;
	}

	private boolean isHull(Vertex a, Vertex b) {
		OTri o = d_edgeMap.get(key(a, b));
		return o != null && o.tri.tri[o.orient].tri.isGhost();
	}

	private void insertSegment(Vertex a, Vertex b, int depth) {
		if (a == b || depth > 1000)
			return;
		if (d_edgeMap.containsKey(key(a, b)) || d_edgeMap.containsKey(key(b, a))) {
			d_segs.merge(segKey(a, b), 1, Integer::sum);
			return;
		}
		Triangle cur = null;
		int k = 0;
		for (Triangle s : d_all) {
			if (s.d_dead || s.isGhost())
				continue;
			for (int i = 0; i < 3 && cur == null; i++) {
				if (s.v[i] != a)
					continue;
				Vertex p = s.v[(i + 1) % 3], q = s.v[(i + 2) % 3];
				for (Vertex c : new Vertex[] { p, q })
					if (orient(a, c, b) == 0 && dot(a.pt, c.pt, b.pt) > 0) {
						insertSegment(a, c, depth + 1);
						insertSegment(c, b, depth + 1);
						return;
					}
				if (orient(a, p, b) > 0 && orient(a, q, b) < 0) {
					cur = s;
					k = (i + 1) % 3;
				}
			}
		}
		if (cur == null)
			return;
		Deque<Vertex[]> queue = new ArrayDeque<>();
		Vertex p = cur.v[k], q = cur.v[(k + 1) % 3];
		while (true) {
			if (segCount(p, q) > 0) {
				// crossing another segment: split both at the intersection
				double ta = orient(p, q, a) / (orient(p, q, a) - orient(p, q, b));
				Vertex x = addPoint(a.pt.x + ta * (b.pt.x - a.pt.x), a.pt.y + ta * (b.pt.y - a.pt.y));
				splitSegment(p, q, x);
				insertSegment(a, x, depth + 1);
				insertSegment(x, b, depth + 1);
				return;
			}
			queue.add(new Vertex[] { p, q });
			Triangle n = cur.tri[k].tri;
			int j = cur.tri[k].orient;
			Vertex r = n.v[(j + 2) % 3];
			if (r == b)
				break;
			double o = orient(a, b, r);
			if (o == 0 || n.isGhost()) {
				if (!n.isGhost()) {
					insertSegment(a, r, depth + 1);
					insertSegment(r, b, depth + 1);
				}
				return;
			}
			if (o < 0) {
				p = r;
				k = (j + 2) % 3;
			} else {
				q = r;
				k = (j + 1) % 3;
			}
			cur = n;
		}
		List<Vertex[]> created = new ArrayList<>();
		for (int guard = 0; !queue.isEmpty() && guard < 100000; guard++) {
			Vertex[] e = queue.removeFirst();
			OTri o = d_edgeMap.get(key(e[0], e[1]));
			if (o == null)
				continue;
			Triangle s = o.tri;
			Vertex c = s.v[(o.orient + 2) % 3];
			Triangle u = s.tri[o.orient].tri;
			Vertex d = u.v[(s.tri[o.orient].orient + 2) % 3];
			if (orient(c, d, e[0]) * orient(c, d, e[1]) >= 0) {
				queue.addLast(e);
				continue;
			}
			flip(s, o.orient);
			if (c != a && c != b && d != a && d != b && orient(a, b, c) * orient(a, b, d) < 0)
				queue.addLast(new Vertex[] { c, d });
			else
				created.add(new Vertex[] { c, d });
		}
		d_segs.merge(segKey(a, b), 1, Integer::sum);
		legalize(created);
	}

	private void flip(Triangle s, int k) {
		Vertex x = s.v[k], y = s.v[(k + 1) % 3], c = s.v[(k + 2) % 3];
		Triangle u = s.tri[k].tri;
		Vertex d = u.v[(s.tri[k].orient + 2) % 3];
		List<Triangle> added = new ArrayList<>();
		added.add(new Triangle(x, d, c, s.d_inside));
		added.add(new Triangle(d, y, c, s.d_inside));
		replace(List.of(s, u), added);
	}

	private void legalize(List<Vertex[]> edges) {
		Deque<Vertex[]> queue = new ArrayDeque<>(edges);
		for (int guard = 0; !queue.isEmpty() && guard < 100000; guard++) {
			Vertex[] e = queue.removeFirst();
			OTri o = d_edgeMap.get(key(e[0], e[1]));
			if (o == null || segCount(e[0], e[1]) > 0)
				continue;
			Triangle s = o.tri;
			Triangle u = s.tri[o.orient].tri;
			if (s.isGhost() || u.isGhost())
				continue;
			Vertex c = s.v[(o.orient + 2) % 3];
			Vertex d = u.v[(s.tri[o.orient].orient + 2) % 3];
			if (GeomTests.inCircle(s.v[0].pt, s.v[1].pt, s.v[2].pt, d.pt) > 0) {
				flip(s, o.orient);
				queue.add(new Vertex[] { e[0], d });
				queue.add(new Vertex[] { d, e[1] });
				queue.add(new Vertex[] { e[1], c });
				queue.add(new Vertex[] { c, e[0] });
			}
		}
	}

	/** Marks the triangles inside: all real ones, or those across an odd count of segments from outside */
	private void classify(boolean evenOdd) {
		Deque<Triangle> open = new ArrayDeque<>();
		Set<Triangle> seen = new LinkedHashSet<>();
		for (Triangle t : d_all) {
			if (t.d_dead)
				continue;
			t.d_inside = !evenOdd && !t.isGhost();
			if (t.isGhost()) {
				open.add(t);
				seen.add(t);
			}
		}
		while (evenOdd && !open.isEmpty()) {
			Triangle t = open.removeFirst();
			for (int k = 0; k < 3; k++) {
				Triangle n = t.tri[k].tri;
				if (seen.add(n)) {
					n.d_inside = t.d_inside ^ (segCount(t.v[k], t.v[(k + 1) % 3]) & 1) == 1;
					open.addLast(n);
				}
			}
		}
	}

	private static double area(Triangle t) {
		return orient(t.v[0], t.v[1], t.v[2]) / 2;
	}

	private void refine(double minAngleDeg) {
		double total = 0;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		for (Triangle t : d_all)
			if (!t.d_dead && t.d_inside) {
				total += area(t);
				for (Vertex v : t.v) {
					minX = Math.min(minX, Math.min(v.pt.x, v.pt.y));
					maxX = Math.max(maxX, Math.max(v.pt.x, v.pt.y));
				}
			}
		double maxArea = (d_refineOptions & AREA_RELATIVE) != 0 ? d_maxArea * total : d_maxArea;
		double minLenSq = Math.pow((maxX - minX) * 1e-7, 2);
		double minSin = Math.sin(Math.toRadians(Math.min(minAngleDeg, 60)));
		Deque<Triangle> queue = new ArrayDeque<>();
		for (Triangle t : d_all)
			if (!t.d_dead && t.d_inside)
				queue.add(t);
		int steiner = 0;
		while (!queue.isEmpty() && steiner < MAX_STEINER) {
			Triangle t = queue.removeFirst();
			if (t.d_dead || !t.d_inside)
				continue;
			List<Vertex[]> split = new ArrayList<>();
			for (int k = 0; k < 3; k++) {
				Vertex a = t.v[k], b = t.v[(k + 1) % 3];
				if (segCount(a, b) > 0 && dot(t.v[(k + 2) % 3].pt, a.pt, b.pt) < 0
						&& a.pt.distanceSquared(b.pt) > minLenSq)
					split.add(new Vertex[] { a, b });
			}
			if (split.isEmpty() && isBad(t, maxArea, minSin, minLenSq)) {
				Point2d c = circumcenter(t);
				Triangle at = walk(t, c, split);
				if (split.isEmpty()) {
					Set<Triangle> cav = cavity(c, List.of(at));
					split.addAll(innerSegs(cav, null, null));
					for (Triangle s : cav)
						for (int k = 0; k < 3; k++) {
							Vertex a = s.v[k], b = s.v[(k + 1) % 3];
							if (!cav.contains(s.tri[k].tri) && segCount(a, b) > 0 && dot(c, a.pt, b.pt) < 0)
								split.add(new Vertex[] { a, b });
						}
					if (split.isEmpty()) {
						queue.addAll(fill(cav, addPoint(c.x, c.y)));
						steiner++;
						continue;
					}
				}
			}
			boolean changed = false;
			for (Vertex[] s : split) {
				if ((segCount(s[0], s[1]) > 0 || isHull(s[0], s[1])) && s[0].pt.distanceSquared(s[1].pt) > minLenSq
						&& (d_edgeMap.containsKey(key(s[0], s[1])) || d_edgeMap.containsKey(key(s[1], s[0])))) {
					queue.addAll(splitSegment(s[0], s[1]));
					steiner++;
					changed = true;
				}
			}
			if (changed)
				queue.addLast(t);
		}
	}

	private static boolean isBad(Triangle t, double maxArea, double minSin, double minLenSq) {
		double l0 = t.v[0].pt.distanceSquared(t.v[1].pt);
		double l1 = t.v[1].pt.distanceSquared(t.v[2].pt);
		double l2 = t.v[2].pt.distanceSquared(t.v[0].pt);
		double shortest = Math.min(l0, Math.min(l1, l2));
		double area = area(t);
		if (shortest <= minLenSq || area <= 0)
			return false;
		if (area > maxArea)
			return true;
		// sine of the smallest angle = shortest edge / (2 * circumradius)
		return minSin > 0 && 2 * area * Math.sqrt(shortest / (l0 * l1 * l2)) < minSin;
	}

	private static Point2d circumcenter(Triangle t) {
		Point2d a = t.v[0].pt, b = t.v[1].pt, c = t.v[2].pt;
		double bx = b.x - a.x, by = b.y - a.y, cx = c.x - a.x, cy = c.y - a.y;
		double d = 2 * (bx * cy - by * cx);
		double b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
		return new Point2d(a.x + (cy * b2 - by * c2) / d, a.y + (bx * c2 - cx * b2) / d);
	}

	/** Walks from t towards p; a segment crossed on the way is added to split */
	private Triangle walk(Triangle t, Point2d p, List<Vertex[]> split) {
		Vertex pv = new Vertex(-1, p);
		for (int iter = 0, r = 0; iter < 4 * d_all.size() + 10; iter++) {
			boolean moved = false;
			for (int j = 0; j < 3 && !moved && !t.isGhost(); j++) {
				int k = (r++ + j) % 3;
				Vertex a = t.v[k], b = t.v[(k + 1) % 3];
				if (orient(a, b, pv) < 0) {
					if (segCount(a, b) > 0 || t.tri[k].tri.isGhost()) {
						split.add(new Vertex[] { a, b });
						return t;
					}
					t = t.tri[k].tri;
					moved = true;
				}
			}
			if (!moved)
				return t;
		}
		return t;
	}

	private void number() {
		d_tris.clear();
		int out = 0;
		for (Triangle t : d_all) {
			if (t.d_dead)
				continue;
			if (t.d_inside) {
				d_tris.add(t);
				t.id = d_tris.size();
			} else
				t.id = --out;
		}
		d_all.removeIf(t -> t.d_dead);
	}
}

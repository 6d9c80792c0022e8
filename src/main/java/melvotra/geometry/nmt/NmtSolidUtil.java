package melvotra.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Util3D;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class NmtSolidUtil
{
	
	public static boolean faceInSolid(Model solid, Model faceModel, Face face) {
		// Null means no interior point could be found, and the face counts as outside.
		Point3d testPoint = faceModel.findPointInFace(face);
		if (testPoint == null) {
			return false;
		}
		return solid.contains(testPoint);
	}
	
	/**
	 * Get the orientation function for Faces in a solid model, i.e. whether the normal
	 * of each Face points out of the model.
	 * @param model The model to test.
	 * @return The Face orientation function, or null if the model is not a valid solid model.
	 */
	public static Predicate<Face> getSolidFaceOrients(Model model) {
		
		Map<Face, Boolean> result = new IdentityHashMap<>();
		
		Collection<? extends Set<Face>> shells = getSolidShells(model);
		for (Set<Face> shell : shells) {
			
			// find an initial seed face
			Supplier<Pair<Face, Boolean>> getSeedOrient = () -> {
				for (Face seedFace : shell) {
					Boolean seedOrient = isOrientedPositive(model, shell, seedFace);
					if (seedOrient == null) {
						continue;
					}
					return new Pair<>(seedFace, seedOrient);
				}
				return null;
			};
			Pair<Face,Boolean> seedOrient = getSeedOrient.get();
			if (seedOrient == null) {
				// One shell without a usable seed voids the result for the whole model.
				return null;
			}
			
			// propagate orientations to connected faces in the shell
			Deque<Pair<Face, Boolean>> open = new ArrayDeque<>();
			open.addFirst(seedOrient);
			result.put(seedOrient.v1, seedOrient.v2);
			
			while (!open.isEmpty()) {
				Pair<Face, Boolean> forient = open.removeFirst();
				Face face = forient.v1;
				boolean orient = forient.v2;
				
				for (FaceLoop loop : forient.v1.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						for (Face adjFace : eu.edge.faces) {
							if (adjFace == face) {
								continue;
							}
							if (result.containsKey(adjFace)) {
								continue;
							}
							assert shell.contains(adjFace);
							
							List<EdgeUse> adjUses = adjFace.getUses(eu.edge);
							// The edge must be used exactly once by the neighbour, or its relative
							// direction is ambiguous; any such edge makes the whole result null.
							if (adjUses.size() != 1) {
								// non-manifold edge
								return null;
							}
							EdgeUse adjEu = adjUses.get(0);
							// Faces that agree in orientation traverse a shared edge in opposite
							// directions, so opposite uses keep the current face's orientation and
							// equal uses flip it.
							boolean adjOrient = (eu.orient != adjEu.orient) == orient;
							
							result.put(adjFace, adjOrient);
							open.addLast(new Pair<>(adjFace, adjOrient));
						}
					}
				}
				
			}
		}
		assert result.size() == model.getFaces().size();
		assert result.keySet().containsAll(model.getFaces());
		// Unboxing makes the predicate throw NullPointerException for a face outside the model.
		return result::get;
		
	}
	
	/**
	 * Crossing counts are split between the casting shell and all other faces.
	 */
	private static class RayCast {
		public final List<Face> isectedFaces;
		public final int nonShellCount;
		public final int shellCount;
		
		public RayCast(List<Face> faces, int nonShellCount, int shellCount) {
			this.isectedFaces = faces;
			this.nonShellCount = nonShellCount;
			this.shellCount = shellCount;
		}
	}
	
	/**
	 * Cast a ray from an interior point on a given Face along the Face's normal, counting the faces it intersects.
	 * If no interior point can be found, the ray misses the model's bounding box, or the ray hits a face edge, return null.
	 * If the ray exits the bounding box at its starting point, return an empty result.
	 * @param model the model to cast the ray into
	 * @param shell the shell that contains the shellFace
	 * @param shellFace the face whose point the ray will be cast from
	 * @param allowedIsectFaces the faces that may be counted as intersected
	 * @param getIntersections if false, the isectedFaces field of the result will always be empty for increased performance and less memory use
	 * @return the RayCast result, or null
	 */
	private static RayCast castRay(Model model, Set<Face> shell, Face shellFace, Predicate<Face> allowedIsectFaces, boolean getIntersections) {
		Point3d testPoint = model.findPointInFace(shellFace);
		if (testPoint == null) {
			return null;
		}
		Point3d rayp = testPoint;
		Vector3d raydir = shellFace.plane.getNormal();
		
		AABox bounds = model.getBoundingBox();
		assert bounds.contains(rayp, 1e-06);
		
		// find where the ray exits the model's bounding box
		double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir, bounds.getMin(), bounds.getMax(), 1e-06);
		if (rayIsects == null) {
			return null;
		}
		
		Point3d p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);
		// The ray leaves the box where it starts, so nothing can be crossed; zero counts make
		// isOrientedPositive report positive.
		if (Model.compare(rayp, p2)) {
			return new RayCast(Collections.emptyList(), 0, 0);
		}
		
		// The R-tree query covers only the segment up to the box exit.
		List<Face> faces = model.findFaces(new LineSegRTreeTest(rayp, p2));
		
		// The test segment runs to twice the exit distance, and never less than 1, so faces lying
		// on the box boundary are still crossed. Exit at t=3 gives a segment to t=6; exit at t=0.2
		// gives t=1.
		double p2t = Math.max(1.0, rayIsects[1] * 2); // compute parametric t of 2x the exit point
		LineSeg3D testCurve = new LineSeg3D(rayp, Util3D.linePoint(rayp, raydir, p2t));
		int nonShellCount = 0;
		int shellCount = 0;
		List<Pair<Face, Double>> faceIsects;
		BiConsumer<Face, Double> addIsect;
		if (getIntersections) {
			faceIsects = new ArrayList<>();
			addIsect = (f, t) -> faceIsects.add(new Pair<>(f, t));
		} else {
			faceIsects = Collections.emptyList();
			addIsect = (f, t) -> {};
		}
		for (Face face : faces) {
			// The ray starts on its own face, so that face is never counted.
			if (face == shellFace || !allowedIsectFaces.test(face)) {
				continue;
			}
			Pair<Double, Model.FaceClassify>[] isects = model.isect(testCurve, face, Filters.acceptAll(Model.FaceClassify.class), 1e-06);
			if (isects.length == 0) {
				continue;
			}
			for (Pair<Double, Model.FaceClassify> isect : isects) {
				// A hit on an edge would be counted by both neighbouring faces and break the
				// parity counts, so the whole cast is rejected and callers try another face.
				if (isect.v2 == Model.FaceClassify.ON_EDGE) {
					return null;
				}
				addIsect.accept(face, isect.v1);
			}
			
			if (shell.contains(face)) {
				// Every crossing is counted, not one per face.
				shellCount += isects.length;
			} else {
				nonShellCount += isects.length;
			}
		}
		
		List<Face> finalFaceIsects = Collections.emptyList();
		if (getIntersections) {
			Collections.sort(faceIsects, (i1, i2) -> Double.compare(i1.v2, i2.v2));
			finalFaceIsects = theUtil.map(faceIsects, i -> i.v1);
		}
		
		return new RayCast(finalFaceIsects, nonShellCount, shellCount);
	}
	
	
	private static Boolean isOrientedPositive(Model model, Set<Face> shell, Face shellFace) {
		
		RayCast rc = castRay(model, shell, shellFace, Filters.acceptAll(), false);
		if (rc == null) {
			return null;
		}
		
		boolean exterior = (rc.nonShellCount % 2 == 0);
		boolean evenWithSelf = (rc.shellCount % 2 == 0);
		
		// Even own-shell crossings mean the normal leaves its shell. An even count of other-shell
		// crossings means the shell is not enclosed by another, so the normal should leave it;
		// otherwise the shell bounds a cavity and the expected sense flips.
		return exterior == evenWithSelf;
	}
	
	/**
	 * Shells are the groups of faces connected through shared edges.
	 */
	public static Collection<? extends Set<Face>> getSolidShells(Model model) {
		return getConnectedFaces(model);
	}
	
	public static List<? extends Set<Face>> getConnectedFaces(Model model) {
		List<Set<Face>> shells = new ArrayList<>();
		Set<Face> closed = new IdentityHashSet<>();
		
		for (Face seedFace : model.getFaces()) {
			// Faces are marked when queued, so each face enters exactly one shell once.
			if (!closed.add(seedFace)) {
				continue;
			}
			Set<Face> shell = new LinkedIdentityHashSet<>();
			Deque<Face> open = new ArrayDeque<>();
			open.addFirst(seedFace);
			
			while (!open.isEmpty()) {
				Face face = open.removeFirst();
				shell.add(face);
				
				for (FaceLoop loop : face.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						for (Face adjFace : eu.edge.faces) {
							if (adjFace == face) {
								continue;
							}
							if (closed.add(adjFace)) {
								open.addLast(adjFace);
							}
						}
					}
				}
			}
			
			assert !shell.isEmpty();
			shells.add(shell);
		}
		
		return shells;
	}
	
	public static class ManifoldException extends Exception {
		private static final long serialVersionUID = 1L;
		public ManifoldException() {  }
		public ManifoldException(String message) { super(message); }
		public ManifoldException(String message, Throwable cause) { super(message, cause); }
		public ManifoldException(Throwable cause) { super(cause); }
	}
	
	public static boolean isClosedManifold(Model model, boolean testCoincidentVerts) {
		try {
			// Both units are meters because the message text is discarded here.
			NmtSolidUtil.validateClosedManifold(model, testCoincidentVerts, SI.METER, new ConstantUnitSrc(SI.METER));
			return true;
		} catch (NmtSolidUtil.ManifoldException e) {
			return false;
		}
	}
	
	public static void validateClosedManifold(Model model, boolean testCoincidentVerts, Unit srcLenUnit, IUnitSrc dispLenUnit) throws ManifoldException {
		assert model.getEdges().stream().noneMatch(e -> e.faces.isEmpty());
		assert model.getVerts().stream().allMatch(v -> v.face != null || !v.edges.isEmpty());
		
		Function<Point3d, String> format = p -> {
			Unit ulen = dispLenUnit.getUnit();
			return String.format("(%s, %s, %s) %s", Global.format(UnitDouble.convert(p.x, srcLenUnit, ulen)), Global.format(UnitDouble.convert(p.y, srcLenUnit, ulen)), Global.format(UnitDouble.convert(p.z, srcLenUnit, ulen)), ulen);
		};
		
		for (Edge edge : model.getEdges()) {
			// A closed manifold needs every edge shared by exactly two faces.
			if (edge.faces.size() != 2) {
				String msg = String.format(Intl.intl("Edge must be connected to exactly 2 faces, but was connected to %1$d: %2$s -> %3$s."), edge.faces.size(), format.apply(edge.v1.loc), format.apply(edge.v2.loc));
				throw new ManifoldException(msg);
			}
		}
		
		if (testCoincidentVerts) {
			for (Face face : model.getFaces()) {
				for (FaceLoop loop : face.edgeLoops) {
					// Only a loop made of a lone vertex is checked; that vertex must not also end
					// any edge.
					if (loop.vert == null) {
						continue;
					}
					if (!loop.vert.edges.isEmpty()) {
						throw new ManifoldException(String.format(Intl.intl("Model contains a non-manifold spike touching another face at %s."), format.apply(loop.vert.loc)));
					}
				}
			}
		}
	}
	
	public static class Shell {
		public final Set<Face> faces;
		
		public Shell(Set<Face> faces) {
			this.faces = faces;
		}
	}
	
	public static class Solid {
		public final List<Shell> shells;
		
		public Solid(List<Shell> shells) {
			this.shells = shells;
		}
	}
	
	/**
	 * Group the model shells into Solids.
	 * Each outermost shell forms a solid together with the shells immediately inside it.
	 * Shells nested inside those inner shells start new solids.
	 * 
	 * @param model the model to separate into solids.
	 * @return the list of solids indicated by this model.
	 */
	public static List<Solid> separateSolids(Model model) {
		if (model.getFaces().isEmpty()) {
			return Collections.emptyList();
		}
		
		// get shells and determine the immediate containers of each shell
		List<? extends Set<Face>> shellFaces = getConnectedFaces(model);
		List<Shell> shells = new ArrayList<>(shellFaces.size());
		
		for (Set<Face> shell : shellFaces) {
			shells.add(new Shell(shell));
		}
		
		// A single shell is its own solid, which skips the ray casts.
		if (shells.size() == 1) {
			return Collections.singletonList(new Solid(Collections.singletonList(shells.get(0))));
		}
		
		Map<Shell, List<Shell>> shellChildrenMap = new LinkedIdentityHashMap<>();
		Map<Shell, Shell> parentMap = new IdentityHashMap<>();
		
		// Linear search over all shells for each intersected face.
		Function<Face, Shell> getShell = face -> shells.stream().filter(s -> s.faces.contains(face)).findFirst().orElse(null);
		
		for (Shell shell : shells) {
			// get immediate parent of this shell
			Supplier<Shell> getImmediateParent = () -> {
				for (Face seedFace : shell.faces) {
					// Own faces are rejected, so only crossings with other shells are recorded.
					RayCast rc = castRay(model, shell.faces, seedFace, Filters.reject(shell.faces), true);
					if (rc == null) {
						// ray cast failed from this face, try another
						continue;
					}
					
					Map<Shell, Integer> shellIsects = new LinkedIdentityHashMap<>();
					for (Face isect : rc.isectedFaces) {
						Shell isectShell = getShell.apply(isect);
						assert isectShell != shell;
						shellIsects.merge(isectShell, 1, Integer::sum);
					}
					
					// get first shell with an odd number of intersections
					return shellIsects.entrySet().stream().filter(entry -> entry.getValue() % 2 == 1).findFirst().map(entry -> entry.getKey()).orElse(null);
				}
				
				return null;
			};
			
			Shell parent = getImmediateParent.get();
			if (parent != null) {
				shellChildrenMap.computeIfAbsent(parent, p -> new ArrayList<>()).add(shell);
				parentMap.put(shell, parent);
			}
		}
		
		List<Solid> result = new ArrayList<>();
		Set<Shell> closed = new IdentityHashSet<>();
		// Shells without a parent are outermost and each start a solid.
		Deque<Shell> open = new ArrayDeque<>(theUtil.filter(shells, shell -> !parentMap.containsKey(shell)));
		closed.addAll(open);
		while (!open.isEmpty()) {
			Shell shell = open.removeFirst();
			List<Shell> children = shellChildrenMap.getOrDefault(shell, Collections.emptyList());
			// Children join their parent's solid; only grandchildren are queued to start new
			// solids.
			closed.addAll(children);
			
			List<Shell> solidShells = new ArrayList<>(1+children.size());
			solidShells.add(shell);
			solidShells.addAll(children);
			result.add(new Solid(solidShells));
			
			for (Shell child : children) {
				for (Shell grandChild : shellChildrenMap.getOrDefault(child, Collections.emptyList())) {
					// The closed set keeps a shell from being queued twice.
					if (closed.add(grandChild)) {
						open.addLast(grandChild);
					}
				}
			}
		}
		
		assert result.stream().flatMap(s -> s.shells.stream()).distinct().count() == shells.size();
		
		return result;
	}
}

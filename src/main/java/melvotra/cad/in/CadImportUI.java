/*
 * Drives the CAD import wizard and turns the imported node tree into the final result. The wizard
 * runs OpenCard, then one ImporterPropCard per importer editor, then AnalyzeCard, and all of them
 * share one options property set. A CADImportMgr kept under MGR in that set owns the importer and
 * two background tasks, one opening the file and one analyzing it. The cards poll those tasks with
 * Swing timers and re-enter initFrom when a task stops. After analysis, getConvertOptions and the
 * options panel fill in the import settings. finalizeResult then filters, splits, offsets or
 * flattens the nodes, and drops nodes with unsafe bounds.
 */
package melvotra.cad.in;

import static java.util.Collections.emptyList;
import static melvotra.Intl.intl;
import static melvotra.geometry.GeomConstants.IDENTITY4d;
import static melvotra.geometry.Util.translateMat;
import static melvotra.geometry.objs.node.GeomNodeUtil.newNode;
import static melvotra.io.FilenameManager.splitFilename;
import static melvotra.util.Predicates.alwaysTrue;
import static melvotra.util.Predicates.and;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import melvotra.cad.bim.BIMType;
import melvotra.cad.in.CadImporter.Editor;
import melvotra.cad.in.GeomImportSession.ICallback;
import melvotra.cad.in.GeomImportSession.Material;
import melvotra.cad.in.IGeomImportSession.Node;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil.QuickFlatten;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiJFXDirectoryChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.gui.wizard.AWizardCard;
import melvotra.gui.wizard.WizardDlg;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPrimProps.Face;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.TaskProgress;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

public class CadImportUI {
	/**
	 * The file being imported; createWizard and the Callback read it directly, so it must be set
	 * before the wizard is built.
	 */
	public static final Prop<File> FILE = new Prop<>("SepImportCAD.FILE", null);
	public static final Prop<IUnitSrc> LENGTH_UNIT_SRC = new Prop<>("SepImportCAD.LENGTH_UNIT_SRC", null);
	/**
	 * Builds a material from a material name and attributes; the default factory returns null for
	 * every material.
	 */
	public static final Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY = new Prop<>("SepImportCAD.MAT_FACTORY", (name, attrs) -> null);
	/**
	 * Used as the Z offset when analysis detects a floorplan.
	 */
	public static final Prop<UnitDouble> DEF_OFFSET = new Prop<>("SepImportCAD.DEF_Z_LOC", new UnitDouble(0, SI.METER));
	/**
	 * When false, nodes whose BIM type descends from FeatureElementSubtraction are dropped, both
	 * in finalizeResult and in the counts shown by the options panel.
	 */
	public static final Prop<Boolean> INCLUDE_ELEMENT_SUBTRACTIONS = new Prop<>("SepImportCAD.INCLUDE_ELEMENT_SUBTRACTIONS", false);
	/**
	 * Optional report; removeUnsafeGeometry adds one warning to it for each leaf node it drops.
	 */
	public static final Prop<WarningReport<Warning>> WARNINGS = new Prop<>("CadImportUI.WARNINGS", null);

	/**
	 * Holds the import manager for the whole wizard; getFirstWizardCard stores a fresh one and
	 * cleanup closes and clears it.
	 */
	private static final Prop<CADImportMgr> MGR = new Prop<>("SepImportCAD.MGR", null);

	private static final Prop<Boolean> IMPORT_LINES = new Prop<>("IMPORT_LINES", false);
	private static final Prop<Boolean> IMPORT_FACES = new Prop<>("IMPORT_FACES", false);
	private static final Prop<UnitDouble> Z_OFFSET = new Prop<>("Z_OFFSET", null);
	private static final Prop<UnitDouble> X_OFFSET = new Prop<>("X_OFFSET", null);
	private static final Prop<UnitDouble> Y_OFFSET = new Prop<>("Y_OFFSET", null);
	private static final Prop<Boolean> MOVE_TO_ORIGIN = new Prop<>("MOVE_TO_ORIGIN", false);
	private static final Prop<Boolean> FLATTEN = new Prop<>("FLATTEN", false);
	private static final Prop<Color> BG_QUADS_COLOR = new Prop<>("BG_QUADS_COLOR", null);

	/**
	 * Supplies the properties handled by the importer's own editors; OpenCard.saveTo replaces the
	 * default empty supplier, and AnalyzeTask uses the supplier to decide whether an earlier
	 * analysis is still valid.
	 */
	private static final Prop<Supplier<Stream<? extends Prop<?>>>> IMPORTER_PROPS = new Prop<>("IMPORTER_PROPS", Collections.<Prop<?>>emptyList()::stream);

	public static FileChooser.ExtensionFilter[] getFileFilters() {
		return CadImporter.getSupportedFileFormats();
	}

	public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet options) {
		// Every card reads the manager from the options, so it must exist before the first card is
		// built.
		options.set(MGR, new CADImportMgr());
		return new OpenCard(options);
	}

	public static WizardDlg<IPropertySet> createWizard(Window parent, IPropertySet options) {
		WizardDlg<IPropertySet> wizard = new WizardDlg<>(
				parent,
				intl("Import"),
				String.format(intl("Import %s"), options.get(FILE).getName()),
				getFirstWizardCard(options)
			);
		// init receives the same options set that the cards read and write.
		wizard.init(options);
		return wizard;
	}

	public static void cleanup(IPropertySet options) {
		CADImportMgr mgr = options.get(MGR);
		if (mgr != null) {
			// Cancelling blocks until any running task thread has stopped, and only then is the
			// importer closed.
			mgr.cleanup();
			options.setIfNotDefault(MGR, null);
		}
	}

	//
	// finalize api
	//

	private static void getBounds(Node node, AABox bounds) {
		// The transformer maps geometry through this node's transform and grows the given box, so
		// each child, which receives the transformer in turn, is measured through the whole chain
		// of ancestor transforms.
		AABox btransformer = GeomUtil.getBoundsTransformer(node.transform.getInfo(), bounds);
		node.dg.node.getBoundingBox(btransformer);
		for (Node child : node.children)
			getBounds(child, btransformer);
	}

	public static Collection<Node> finalizeResult(IPropertySet options) {
		// Requires a finished analysis; analyze.get() is null while the task is running or after
		// it failed.
		Collection<Node> result = options.get(MGR).analyze.get().importedNodes;

		// filter out nodes we don't care about
		Predicate<Node> nodeFilter = alwaysTrue();
		// The filter starts as alwaysTrue so that filter() can skip copying the tree when no
		// subtraction filter is added.
		if (!options.get(INCLUDE_ELEMENT_SUBTRACTIONS))
			nodeFilter = and(nodeFilter, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
		// Filtering runs before splitting, so removed subtrees are never split.
		result = filter(result, nodeFilter);

		// split results
		List<Node> splitResult = new ArrayList<>();
		// Each top-level node maps to exactly one split node, so the result has as many roots as
		// the filtered input.
		CadSplitter splitter = new CadSplitter();
		for (Node node : result)
			splitResult.add(split(options, splitter, node));
		result = splitResult;

		// apply xforms and remove objects with unsafe geometry
		double totalOffset = options.get(X_OFFSET).getRawValue() + options.get(Y_OFFSET).getRawValue() + options.get(Z_OFFSET).getRawValue();
		// Offsets are summed in raw values as a quick test; the per-axis values are then read in
		// the destination length unit.
		boolean isOffset = !theUtil.eq0(totalOffset, 1e-9);

		// Bounds are taken after splitting, so they cover only the geometry types chosen for
		// import.
		AABox importBounds = new AABox();
		for (Node node : result)
			getBounds(node, importBounds);

		// The matrix starts as the identity, and when neither offset, move nor flatten applies it
		// stays equal to IDENTITY4d, so the nodes are not rebuilt.
		Matrix4d xform = new Matrix4d(IDENTITY4d);
		if (isOffset || options.get(MOVE_TO_ORIGIN)) {
			double z = options.get(Z_OFFSET).getValue(options.get(IGeomImportSession.DST_LENGTH_UNIT));
			double x = options.get(X_OFFSET).getValue(options.get(IGeomImportSession.DST_LENGTH_UNIT));
			double y = options.get(Y_OFFSET).getValue(options.get(IGeomImportSession.DST_LENGTH_UNIT));
			// Subtracting the minimum puts the lowest corner at the entered offset; for example,
			// an X offset of 100 with a minimum X of 250 gives a translation of -150, so the
			// minimum X lands at 100.
			if (options.get(MOVE_TO_ORIGIN)) {
				z -= importBounds.getMinZ();
				x -= importBounds.getMinX();
				y -= importBounds.getMinY();
			}
			xform.mul(translateMat(x, y, z));
		}
		// Geometry that already has near-zero height is not flattened.
		if (options.get(FLATTEN) && !theUtil.eq0(importBounds.getHeight(), 1e-6)) {
			// Scales Z by 1e-9 and adds minZ, so every point ends up at about minZ; a point at z =
			// 3 with minZ = 0 maps to 3e-9. Because mul post-multiplies, this projection is
			// applied before the translation.
			Matrix4d projectionXform = new Matrix4d(
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1e-9, importBounds.getMinZ(),
					0, 0, 0, 1
				);
			xform.mul(projectionXform);
		}
		if (!xform.equals(IDENTITY4d)) {
			// One shared transform is put in front of each root's own transform; the children keep
			// their transforms and inherit it through the root.
			ITransform transform = new MatrixXform(xform);
			List<Node> xformed = new ArrayList<>(result.size());
			for (Node node : result)
				xformed.add(new Node(node.id, node.name, transform.concatenate(node.transform), node.props, node.dg, node.children));
			result = xformed;
		}

		// Runs last, so the bounds it checks include the offset and flatten transform.
		result = removeUnsafeGeometry(result, options);
		return result;
	}

	/**
	 * Builds the transform from node space to world space by putting the ancestors' transforms,
	 * taken from path, in front of the node's own. The result for each ancestor is memoized in the
	 * cache, so siblings share the work.
	 */
	private static ITransform computeTransform(List<Node> path, Node n, Map<Node, ITransform> cache) {
		if (path.isEmpty())
			return n.transform;
		Node parent = path.get(path.size() - 1);
		// The sublist is the path above the parent; recursion ends at a root, whose own transform
		// is its world transform.
		ITransform parentXform = cache.computeIfAbsent(parent, p -> computeTransform(path.subList(0, path.size() - 1), p, cache));
		return parentXform.concatenate(n.transform);
	}

	private static Collection<Node> removeUnsafeGeometry(Collection<Node> nodes, IPropertySet options) {
		WarningReport warningReport = options.get(WARNINGS);
		// Identity keys are used because nodes are compared as objects here, and each filter pass
		// rebuilds nodes as new objects.
		Map<Node, ITransform> xformCache = new IdentityHashMap<>();
		BiPredicate<List<Node>, Node> unsafeGeomFilter = (path, n) -> {
			// Nodes with children are always kept at this level; only leaves are tested, and a
			// group whose leaves are all removed survives with no children.
			if (!n.children.isEmpty())
				return true;
			ITransform nxform = computeTransform(path, n, xformCache);
			AABox importBounds = new AABox();
			AABox boundsCalc = GeomUtil.getBoundsTransformer(nxform.getInfo(), importBounds);
			n.dg.node.getBoundingBox(boundsCalc);
			// Leaves with no valid bounds, such as those with empty geometry, are kept.
			if (!importBounds.isValid())
				return true;
			boolean unsafe = importBounds.hasUnsafeBounds();
			if (unsafe && warningReport != null)
				warningReport.addWarning(new Warning(
						String.format(intl("Geometry \"%s\" is unsafe - excessively large bounds."), n.name),
						intl("Geometry was ignored during import.")
					));
			return !unsafe;
		};
		return filter(nodes, unsafeGeomFilter);
	}

	public static DisplayGeom createBackgroundQuad(IPropertySet options, Supplier<AABox> modelBounds) {
		// The model bounds are computed only when a background color was chosen, which is why they
		// come through a supplier.
		if (options.get(BG_QUADS_COLOR) != null) {
			AABox importBounds = modelBounds.get();
			return createBackgroundQuad(importBounds, options.get(BG_QUADS_COLOR));
		}
		return null;
	}

	public static DisplayGeom createBackgroundQuad(AABox geomBounds, Color color) {
		// Grows the box by a factor of 1.05 so the rectangle extends a little past the geometry.
		AABox bb = geomBounds.scale(1.05); // add a boundary to the bounding box
		// The rectangle is drawn at the lowest Z of the box, corner by corner around the XY
		// extent, so it lies under the geometry.
		Quad quad = new Quad(
				new Point3d(bb.getMinX(), bb.getMinY(), bb.getMinZ()),
				new Point3d(bb.getMaxX(), bb.getMinY(), bb.getMinZ()),
				new Point3d(bb.getMaxX(), bb.getMaxY(), bb.getMinZ()),
				new Point3d(bb.getMinX(), bb.getMaxY(), bb.getMinZ())
			);
		IPrimProps props = new Face(color, null, 0);
		return new DisplayGeom(newNode(quad), props);
	}

	public static Collection<Node> filter(Collection<Node> nodes, Predicate<Node> nodeFilter) {
		// Returns the input collection itself, not a copy, when the predicate is alwaysTrue.
		if (alwaysTrue(nodeFilter))
			return nodes;
		return filter(nodes, (path, node) -> nodeFilter.test(node));
	}

	/**
	 * Applies the predicate depth first; a rejected node is dropped with its whole subtree, and
	 * kept nodes are rebuilt with their kept children. The predicate sees the list of ancestors
	 * from the root down.
	 */
	public static Collection<Node> filter(Collection<Node> nodes, BiPredicate<List<Node>, Node> nodeFilter) {
		List<Node> result = new ArrayList<>();
		// One path list is shared through the whole walk; the recursive filter pushes and pops
		// nodes on it.
		List<Node> path = new ArrayList<>();
		for (Node node : nodes) {
			Node fnode = filter(path, node, nodeFilter);
			if (fnode != null)
				result.add(fnode);
		}
		return result;
	}

	private static Node filter(List<Node> path, Node node, BiPredicate<List<Node>, Node> filter) {
		// A rejected node's children are never visited, so the predicate is never called for them.
		if (!filter.test(path, node))
			return null;
		// The node is pushed before its children are visited and popped afterwards, so its
		// siblings never see it on their path.
		path.add(node); // node exists on the path to its children
		List<Node> newChildren = new ArrayList<>();
		for (Node child : node.children) {
			Node fchild = filter(path, child, filter);
			if (fchild != null)
				newChildren.add(fchild);
		}
		path.remove(path.size() - 1);
		// The kept node is rebuilt even when no child was removed; the original tree is not
		// modified.
		return new Node(node.id, node.name, node.transform, node.props, node.dg, newChildren);
	}

	/**
	 * Splits the geometry of a node into a faces part and a non-faces part and keeps only the
	 * parts enabled by IMPORT_FACES and IMPORT_LINES. The rest of the subtree is split the same
	 * way below it.
	 */
	private static Node split(IPropertySet options, CadSplitter splitter, Node node) {
		List<Node> objs = new ArrayList<>();

		// Nodes with EMPTY geometry skip straight to splitting their children.
		if (node.dg != DisplayGeom.EMPTY) {
			// split the object
			Pair<DisplayGeom, DisplayGeom> split = splitter.splitDisplay(node.dg);

			// A part counts only when it is both enabled and not null, so a node with only lines
			// and only faces enabled keeps no part.
			boolean faces = options.get(IMPORT_FACES) && split.v1 != null;
			boolean nonFaces = options.get(IMPORT_LINES) && split.v2 != null;

			// add back any relevant data from the split
			if (faces) {
				// The name gets a suffix only when the other part exists; for example "Wall" with
				// both parts becomes "Wall [Faces]" and "Wall [Lines]".
				String name = (split.v2 != null) ? String.format(intl("%s [Faces]"), node.name) : node.name;
				// Split parts get the identity transform because they sit under the original node,
				// which keeps node.transform.
				Node fnode = new Node(node.id, name, TransformUtil.IDENTITY, node.props, split.v1, emptyList());
				objs.add(fnode);
			}

			if (nonFaces) {
				String name = (split.v1 != null) ? String.format(intl("%s [Lines]"), node.name) : node.name;
				Node nfnode = new Node(node.id, name, TransformUtil.IDENTITY, node.props, split.v2, emptyList());
				objs.add(nfnode);
			}
			// remove the extra parent from the split
			if (node.children.isEmpty() && objs.size() == 1) {
				// A leaf with exactly one kept part is collapsed into that part, with the parent's
				// transform moved onto it, so no extra group level is added.
				Node obj = objs.get(0);
				return new Node(obj.id, obj.name, node.transform.concatenate(obj.transform), obj.props, obj.dg, obj.children);
			}
		}

		// split the children
		for (Node child : node.children)
			objs.add(split(options, splitter, child));
		// Otherwise the node becomes a group with EMPTY geometry whose children are the kept parts
		// followed by the split children; a leaf that keeps no part becomes an empty group.
		return new Node(node.id, node.name, node.transform, node.props, DisplayGeom.EMPTY, objs);
	}

	//
	// ui
	//

	private static class Task<T> {
		/**
		 * Runs a function on its own thread as soon as the task is built; this progress object is
		 * passed to that function and is how the task is cancelled and polled.
		 */
		public final TaskProgress progress;

		/**
		 * Holds the cause of a RuntimeException thrown by the task function; the subclasses wrap
		 * each failure in a RuntimeException, so this is the original error.
		 */
		private Throwable d_caughtError;
		private T d_data;
		/**
		 * Starts as true and is set to false, with notifyAll, when the worker ends either way;
		 * cancel waits on it.
		 */
		private boolean d_running = true;

		public Task(Function<TaskProgress, T> tsk) {
			this.progress = new TaskProgress();

			Runnable task = () -> {
				try {
					T result = tsk.apply(progress);
					// The result and the error are written under the task's lock so that get and
					// validate, which are synchronized, see them from the polling thread.
					synchronized (this) {
						d_data = result;
					}
					return;
				} catch (RuntimeException e) {
					synchronized (this) {
						d_caughtError = e.getCause();
					}
				} finally {
					synchronized (this) {
						// Cancelling the progress on the way out makes progress.isRunning() false,
						// which the cards' timers treat as the signal that the task has ended,
						// whether it succeeded or failed.
						progress.cancel();
						d_running = false;
						this.notifyAll();
					}
				}
			};

			new Thread(task).start();
		}

		public synchronized T get() {
			return d_data;
		}

		/**
		 * Blocks the caller until the worker has stopped, asking it to cancel again each time the
		 * wait wakes; wait releases the lock so the worker's finally block can run.
		 */
		public synchronized void cancel() {
			while (d_running) {
				progress.cancel();
				try {
					this.wait();
				} catch (InterruptedException e) {
					TeciLogging.logUnhandledException(e);
				}
			}
		}

		/**
		 * A task that failed, or whose result is null, never counts as finished.
		 */
		public boolean isFinished() {
			return !progress.isRunning() && get() != null;
		}

		public boolean isRunning() {
			return progress.isRunning();
		}

		/**
		 * Turns the stored failure back into an exception for the caller; it returns normally
		 * after success and also while the task is still running.
		 */
		public synchronized void validate() throws ExecutionException, CancellationException {
			if (d_caughtError instanceof CancellationException)
				throw new CancellationException();
			if (d_caughtError != null)
				throw new ExecutionException(d_caughtError);
		}
	}

	private static class OpenTask extends Task<PropertySet> {
		/**
		 * The absolute path opened, which CADImportMgr.open compares to decide whether the task
		 * can be reused.
		 */
		public final String filename;

		public OpenTask(IPropertySet options) {
			super(progress -> {
				CADImportMgr mgr = options.get(CadImportUI.MGR);
				try {
					// Each failure is wrapped so that Task stores it as the cause.
					mgr.importer.openCad(progress, options.get(CadImportUI.FILE).getAbsolutePath());
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
				PropertySet result = new PropertySet();
				// Returns the importer's properties after opening, which OpenCard.saveTo copies
				// into the wizard options.
				mgr.importer.initProperties(result, true);
				return result;
			});
			this.filename = options.get(CadImportUI.FILE).getAbsolutePath();
		}
	}

	/**
	 * The nodes produced by analysis together with a guess of whether they are a flat plan or a 3D
	 * model; the guess chooses the default import settings.
	 */
	private static class Analysis {
		public static enum Type {
			FLOORPLAN(intl("2D Floorplan")),
			MODEL(intl("3D Model"));

			public final String name;

			private Type(String name) {
				this.name = name;
			}
		}

		public final Collection<Node> importedNodes;
		public final Type detectedType;

		public Analysis(Collection<Node> importedNodes) {
			this.importedNodes = importedNodes;
			this.detectedType = detectType(importedNodes);
		}

		private static Type detectType(Collection<Node> nodes) {
			// A tree with no prims for type argument 6 is classed as a model, and one with none
			// for argument 1 as a floorplan; only trees with both reach the height test.
			if (nodes.stream().noneMatch(n -> hasPrimTypes(n, 6)))
				return Type.MODEL;
			if (nodes.stream().noneMatch(n -> hasPrimTypes(n, 1)))
				return Type.FLOORPLAN;

			// check for 3d shapes that aren't floors, toilets or floor-mounted furniture
			for (Node node : nodes) {
				// The walk starts from the identity and stops at the first node that has tall,
				// non-flat faces.
				if (isModel(TransformUtil.IDENTITY_INFO, node))
					return Type.MODEL;
			}
			return Type.FLOORPLAN;
		}

		private static boolean hasPrimTypes(Node node, int types) {
			if (node.dg.node.getNumPrims(types) > 0)
				return true;
			return node.children.stream().anyMatch(n -> hasPrimTypes(n, types));
		}

		private static boolean isModel(TransformInfo parentToWorldXform, Node node) {
			// Transforms are concatenated on the way down, so each node's geometry is tested in
			// world Z.
			TransformInfo nodeToWorld = parentToWorldXform.concatenate(node.transform);
			if (isModel(nodeToWorld, node.dg.node))
				return true;
			for (Node child : node.children)
				if (isModel(nodeToWorld, child))
					return true;
			return false;
		}

		/**
		 * Reports whether the faces of one geometry node, in world coordinates, span at least 0.01
		 * in Z once faces whose Z ranges overlap are merged. Flat faces are ignored.
		 */
		private static boolean isModel(TransformInfo parentToWorldXform, IGeomNode node) {
			// z min and z max of each non-flat face
			AABox bounds = new AABox();
			List<double[]> primZBounds = new ArrayList<>();
			// Flattening after the transform gives each geometry with its world transform; the
			// geometry is then transformed before its faces are measured.
			List<QuickFlatten> flattened = node
					.quickTransform(parentToWorldXform)
					.quickFlatten();
			for (QuickFlatten qf : flattened) {
				IGeom geom = qf.geom.transform(qf.ti, 0);
				for (IFace prim : GeomUtil.explode(geom, IFace.class)) {
					bounds.reset();
					prim.getBoundingBox(bounds);
					// Faces whose height is within 1e-9 of zero add nothing to the Z ranges.
					if (theUtil.eq0(bounds.getHeight(), 1e-9)) // ignore flat faces
						continue;
					primZBounds.add(new double[] { bounds.getMinZ(), bounds.getMaxZ() });
				}
			}
			// Geometry with only flat faces, or with no faces, never counts as a model.
			if (primZBounds.isEmpty())
				return false;

			// combine the z extents into subsets of geometry that overlap in z
			Collections.sort(primZBounds, (pair1, pair2) -> Double.compare(pair1[0], pair2[0]));
			// After sorting by minimum Z, overlapping ranges are merged and the largest merged
			// extent is kept. For example, [0,1], [0.5,2] and [3,3.005] merge into [0,2], giving
			// an extent of 2, and [3,3.005], giving 0.005; the maximum, 2, passes the 0.01 test.
			double maxZExtents = 0;
			// The range is copied so that widening it never changes the stored face bounds.
			double[] currZRange = Arrays.copyOf(primZBounds.get(0), 2);
			for (int m = 1; m < primZBounds.size(); ++m) {
				double[] z = primZBounds.get(m);
				// A range starting at or within 1e-9 of the current top joins it, so faces that
				// touch end to end are merged.
				if (theUtil.le(z[0], currZRange[1], 1e-9))
					currZRange[1] = Math.max(currZRange[1], z[1]);
				else {
					// set the max z extents and reset for the next z range
					maxZExtents = Math.max(maxZExtents, currZRange[1] - currZRange[0]);
					currZRange = Arrays.copyOf(z, 2);
				}
			}
			// The last open range is never closed inside the loop, so it is measured here.
			maxZExtents = Math.max(maxZExtents, currZRange[1] - currZRange[0]);

			return maxZExtents >= 0.01; // below a cm, just assume it's a floor slab or other inconsequential data
		}

		/**
		 * Writes the default import settings for the detected type into the options; the options
		 * panel then reads them back to set its controls.
		 */
		public void getConvertOptions(IPropertySet opts) {
			switch (detectedType) {
				// Floorplans import lines only, offset by DEF_OFFSET in Z and flattened, with a
				// background rectangle that defaults to black.
				case FLOORPLAN:
					opts.set(IMPORT_FACES, false);
					opts.set(IMPORT_LINES, true);
					opts.set(Z_OFFSET, opts.get(DEF_OFFSET));
					opts.set(FLATTEN, true);
					if (opts.get(BG_QUADS_COLOR) == null) // keep any color already set
						opts.set(BG_QUADS_COLOR, Color.BLACK);
					break;
				// Models import faces only, with no Z offset, no flattening and no background
				// rectangle.
				case MODEL:
					opts.set(IMPORT_LINES, false);
					opts.set(IMPORT_FACES, true);
					opts.set(Z_OFFSET, null);
					opts.set(FLATTEN, false);
					opts.set(BG_QUADS_COLOR, null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the import into a geometry session on the worker thread and wraps the finished nodes in
	 * an Analysis. It keeps a snapshot of the options it was started with.
	 */
	private static class AnalyzeTask extends Task<Analysis> {
		private static final List<? extends Prop<?>> INPUT_PROPS = IGeomImportSession.PROPS;

		/**
		 * A snapshot of the input properties at start, which CADImportMgr.analyze compares against
		 * the current options to decide whether to run again.
		 */
		public final PropertySet props = new PropertySet();

		public AnalyzeTask(IPropertySet options, Function<IPropertySet, ICallback> callbackSupplier) {
			super(progress -> {
				try {
					CADImportMgr mgr = options.get(CadImportUI.MGR);
					// The callback is built from the options at start; it handles missing
					// referenced files and material creation while importing.
					IGeomImportSession cadGeom = mgr.importer.createCompatibleGeomTarget(callbackSupplier.apply(options), options);
					if (cadGeom == null)
						throw new IOException(String.format(intl("Could not create importer for %s"), options.get(CadImportUI.FILE).getName()));
					// The importer's properties are set before importCad so the run uses the
					// options chosen on the editor cards.
					mgr.importer.setProperties(options);
					mgr.importer.importCad(progress, cadGeom);
					return new Analysis(cadGeom.finalizeGeom());
				} catch (Throwable t) {
					// Each failure, including the IOException above, is wrapped so that Task
					// stores it as the cause.
					throw new RuntimeException(t);
				}
			});
			// Filled on the calling thread right after the worker starts, from the same options
			// the worker reads.
			props.merge(options, getInputProps(options));
		}

		/**
		 * The importer's editor properties plus the session's fixed properties; a change to any of
		 * them means the analysis must run again.
		 */
		public static Stream<? extends Prop<?>> getInputProps(IPropertySet options) {
			return Stream.concat(options.get(IMPORTER_PROPS).get(), INPUT_PROPS.stream());
		}
	}

	/**
	 * Owns the importer and the open and analyze tasks for one wizard session. It starts a task
	 * only when none exists or the inputs have changed, and cancels and closes everything in
	 * cleanup.
	 */
	public static class CADImportMgr {

		/**
		 * The five options that Analysis.getConvertOptions writes.
		 */
		public static final List<? extends Prop<?>> ANALYZE_PROPS = Arrays.asList(
				IMPORT_LINES,
				IMPORT_FACES,
				FLATTEN,
				Z_OFFSET,
				BG_QUADS_COLOR
			);

		public CadImporter importer;
		/**
		 * Null until the open card starts a task; replaced when the chosen file changes.
		 */
		public OpenTask open = null;
		public AnalyzeTask analyze = null;

		public CADImportMgr() {
			importer = new CadImporter();
		}

		public void cleanup() {
			if (open != null) {
				// Tasks are cancelled before the importer is closed, because they run against it.
				open.cancel();
				open = null;
			}
			if (analyze != null) {
				analyze.cancel();
				analyze = null;
			}
			if (importer != null) {
				importer.close();
				importer = null;
			}
		}

		/**
		 * Starts opening the file unless a task for the same path already exists.
		 */
		public void open(IPropertySet options) {
			if (open != null) {
				File file = options.get(FILE);
				assert file != null;
				// Paths are compared without case, so a path differing only in case reuses the
				// earlier task.
				if (open.filename.equalsIgnoreCase(file.getAbsolutePath()))
					return;
				open.cancel();
				open = null;
			}

			assert importer != null;
			// The assert only documents that cleanup has not run; with assertions off, a task
			// would start with a null importer.
			open = new OpenTask(options);
		}

		/**
		 * Starts an analysis unless the current one was started with the same input properties, in
		 * which case its result or running task is kept.
		 */
		public void analyze(IPropertySet options, Function<IPropertySet, ICallback> callbackSupplier) {
			if (analyze != null) {
				// check if up to date
				if (analyze.props.compare(options, AnalyzeTask.getInputProps(options)))
					return;
				// Cancelling waits for the old worker to stop before a new one starts against the
				// same importer.
				analyze.cancel();
				analyze = null;
			}

			assert importer != null;
			analyze = new AnalyzeTask(options, callbackSupplier);
		}
	}

	/**
	 * Shows the editor panel of one importer editor; the cards form a chain, one per editor, that
	 * ends with AnalyzeCard.
	 */
	private static class ImporterPropCard extends AWizardCard<IPropertySet> {
		private static final long serialVersionUID = -4578456191568714125L;

		private final List<Editor> d_editors;
		private final int d_ix;
		private final IPropertySet d_options;

		public ImporterPropCard(IPropertySet options, List<Editor> editors, int ix) {
			super(editors.get(ix).desc);
			d_options = options;
			d_editors = editors;
			d_ix = ix;

			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addFilledRow(editors.get(ix).editor.getEditorPanel());
			gb.finalizeRows();
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action) {
			switch (action) {
				// Action code 4 is always disabled on these cards.
				case 4:
					return false;
				default:
					return true;
			}
		}

		@Override
		public void initFrom(IPropertySet data) {
			// Each card reads and writes only the properties of its own editor.
			d_editors.get(d_ix).editor.init(data);
		}

		@Override
		public void saveTo(IPropertySet data) {
			d_editors.get(d_ix).editor.commit(data);
		}

		@Override
		public Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public AWizardCard getNext() {
			// The same editor list and options are passed on so that the next card shows the next
			// editor.
			if (d_ix < d_editors.size() - 1)
				return new ImporterPropCard(d_options, d_editors, d_ix + 1);
			return new AnalyzeCard(d_options);
		}

		@Override
		public void cancel() {
		}
	}

	private static class OpenCard extends AWizardCard<IPropertySet> {
		private static final long serialVersionUID = 2843375251244962914L;

		private final CadImporter d_importer;
		private final ProgressPnl d_progPnl;
		private final IPropertySet d_options;

		/**
		 * The timer polling the open task; it is non-null only while the card is waiting.
		 */
		private Timer d_progTimer;

		public OpenCard(IPropertySet options) {
			super(intl("Import Settings"));
			setSubTitle(intl("Opening File"));

			d_options = options;
			// The importer is taken once from the manager when the card is built.
			d_importer = options.get(MGR).importer;

			d_progPnl = new ProgressPnl();
			add(d_progPnl);
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action) {
			// Action code 1 is enabled only after the open task has stopped, and code 4 is always
			// disabled.
			CADImportMgr mgr = data.get(MGR);

			switch (action) {
				case 0:
					return true;
				case 1:
					return (mgr.open != null) && (!mgr.open.progress.isRunning());
				case 4:
					return false;
				default:
					return false;
			}
		}

		@Override
		public void initFrom(IPropertySet data) {
			CADImportMgr mgr = data.get(MGR);
			// Starts or reuses the open task; this method is called again from the timer once the
			// task stops, and that second call falls through to the checks below.
			mgr.open(data);
			if (mgr.open.progress.isRunning()) {
				// The timer calls initFrom again when the task stops, so this method runs once per
				// poll cycle and not in a loop.
				d_progTimer = startProgressTimer(mgr.open.progress, d_progPnl, () -> initFrom(data));
				return;
			}
			d_progTimer = null;

			try {
				mgr.open.validate();
			} catch (CancellationException e) {
				// A cancelled open shows no error.
				return;
			} catch (Throwable t) {
				guiUtil.showError(
						SwingUtilities.getWindowAncestor(this),
						intl("File Error"),
						String.format(intl("Error opening file: %s"), data.get(FILE).getAbsolutePath()),
						t
					);
				return;
			}

			// On success the card is marked modified and the wizard skips ahead to the next card
			// at once.
			setModified(true);

			WizardDlg<IPropertySet> wizard = getWizard();
			if (wizard != null) {
				wizard.skip();
				wizard.pack();
			}
		}

		@Override
		public Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public void cancel() {
			// Stopping the timer keeps initFrom from being called again after the card is left.
			if (d_progTimer != null) {
				d_progTimer.stop();
				d_progTimer = null;
			}
		}

		private List<Editor> createEditors(IPropertySet options) {
			// The editor list is built again for each call; saveTo and getNext each build their
			// own.
			return d_importer.createPropertyEditors(true, true, options, options.get(LENGTH_UNIT_SRC));
		}

		@Override
		public void saveTo(IPropertySet data) {

			// collect the properties handled by the importer's editors
			List<Editor> editors = createEditors(data);
			// The properties of all editors together become IMPORTER_PROPS, which AnalyzeTask uses
			// to tell when the analysis is out of date.
			List<Prop<?>> editorProps = editors.stream().flatMap(ed -> ed.props.stream()).collect(Collectors.toList());
			Supplier<Stream<? extends Prop<?>>> propsSrc = editorProps::stream;
			data.set(IMPORTER_PROPS, propsSrc);

			// extract parameters for the importer
			PropertySet oprops = data.get(MGR).open.get();
			// Copies only the editor properties from the opened file into the wizard options,
			// which seeds the editor cards with the file's values.
			data.merge(oprops, propsSrc.get());
		}

		@Override
		public AWizardCard getNext() {
			List<Editor> editors = createEditors(d_options);
			// With no editors, the wizard goes straight to the analysis card.
			if (editors.isEmpty())
				return new AnalyzeCard(d_options);
			return new ImporterPropCard(d_options, editors, 0);
		}
	}

	/**
	 * Shows a progress panel while analysis runs and swaps to the options panel once the result is
	 * ready. It is the last card, since getNext returns null.
	 */
	private static class AnalyzeCard extends AWizardCard<IPropertySet> {
		private static final long serialVersionUID = -286310142875790103L;

		/**
		 * Keys used with the CardLayout to switch between the two panels.
		 */
		private static final String PROGRESS_CARD = "Progress";
		private static final String OPTIONS_CARD = "Options";

		private final CardLayout d_layout;
		private final ProgressPnl d_progPnl = new ProgressPnl();
		private final OptionsPnl d_optsPnl;

		/**
		 * The timer polling the analysis task; it is non-null only while waiting.
		 */
		private Timer d_progTimer;

		public AnalyzeCard(IPropertySet options) {
			super("");
			d_optsPnl = new OptionsPnl(options);
			d_layout = new CardLayout();
			setLayout(d_layout);
			add(d_progPnl, PROGRESS_CARD);
			add(d_optsPnl, OPTIONS_CARD);
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action) {
			CADImportMgr mgr = data.get(MGR);

			switch (action) {
				case 0:
					return true;
				case 1:
					return false;
				case 4:
					// Action code 4 is enabled only after the analysis has finished with a result.
					return mgr.analyze != null && mgr.analyze.isFinished();
				default:
					return false;
			}
		}

		@Override
		public void initFrom(IPropertySet data) {
			CADImportMgr mgr = data.get(MGR);
			// The callback is built from the wizard dialog so that missing-file prompts can use it
			// as their parent window.
			mgr.analyze(data, options -> new Callback<>(getWizard(), options));

			// Polls like OpenCard: the timer calls initFrom again when the task stops, and that
			// call either reuses the task or starts a new one if the inputs changed.
			if (mgr.analyze.isRunning()) {
				setSubTitle(intl("Analyzing File"));
				d_layout.show(this, PROGRESS_CARD);
				d_progTimer = startProgressTimer(mgr.analyze.progress, d_progPnl, () -> initFrom(data));
				return;
			}
			d_progTimer = null;

			try {
				mgr.analyze.validate();
			} catch (CancellationException e) {
				return;
			} catch (Throwable e) {
				String msg = String.format(intl("Error reading %s."), data.get(FILE).getAbsolutePath());
				guiUtil.showError(this, intl("Import Error"), msg, e);
				return;
			}

			setSubTitle(intl("Import Options"));
			Analysis analysis = mgr.analyze.get();
			Collection<Node> nodes = analysis.importedNodes;
			assert nodes != null;
			// The default settings for the detected type are written into the options before the
			// panel reads them, so the panel starts from those values.
			analysis.getConvertOptions(data);
			d_optsPnl.initFrom(analysis, data);
			d_layout.show(this, OPTIONS_CARD);
			setModified(true);
		}

		@Override
		public void saveTo(IPropertySet data) {
			// The user's choices in the panel replace the defaults that getConvertOptions wrote.
			d_optsPnl.saveTo(data);
		}

		@Override
		protected Dimension getMaxCardSize() {
			return getMaxSizeThisOrNext();
		}

		@Override
		public AWizardCard getNext() {
			return null;
		}

		@Override
		public void cancel() {
			if (d_progTimer != null) {
				d_progTimer.stop();
				d_progTimer = null;
			}
		}

		/**
		 * Lets the user choose which geometry types to import, the offset, moving to the origin,
		 * flattening and the background rectangle. It also shows the detected type, the primitive
		 * counts and the minimum corner of the bounds.
		 */
		private static class OptionsPnl extends guiPanel {
			private static final long serialVersionUID = 7401123860311472518L;

			/**
			 * Starts with the floorplan label; initFrom replaces it with the detected type.
			 */
			private final guiLabel d_typeLbl = new guiLabel(Analysis.Type.FLOORPLAN.name);
			private final guiCheckBox d_linesCB;
			private final guiCheckBox d_facesCB;
			private final ComponentGroup d_geomTypeGroup;

			private final guiLabel d_geomBoundsMinLabel;
			private final ValueField<UnitDouble> d_offsetZ;
			private final ValueField<UnitDouble> d_offsetX;
			private final ValueField<UnitDouble> d_offsetY;
			private final guiCheckBox d_moveToOrigin;

			private final guiCheckBox d_flattenCB;

			private final guiCheckBox d_makeBoxesCB;
			private final ColorButton d_makeBoxesColor;

			public OptionsPnl(IPropertySet options) {
				d_typeLbl.setFont(d_typeLbl.getFont().deriveFont(Font.BOLD));

				guiLabel geomTypeLbl = new guiLabel(intl("Geometry types to import:"));
				d_linesCB = new guiCheckBox(intl("Lines"));
				d_facesCB = new guiCheckBox(intl("Faces"));

				d_geomTypeGroup = new ComponentGroup(geomTypeLbl, d_linesCB, d_facesCB);

				d_moveToOrigin = new guiCheckBox(intl("Move geometry to origin (0,0,0)"));

				guiLabel offsetLabel = new guiLabel(intl("Geometry Offset: "));
				// Offsets are entered in the wizard's length unit when one is given, otherwise in
				// millimeters.
				IUnitSrc offsetUnit = (options.get(LENGTH_UNIT_SRC) != null) ? options.get(LENGTH_UNIT_SRC) : new ConstantUnitSrc(SI.MILLI(SI.METER));
				guiLabel offsetXLabel = new guiLabel("X: ");
				d_offsetX = ValueFields.udFld(offsetUnit);
				guiLabel offsetYLabel = new guiLabel("Y: ");
				d_offsetY = ValueFields.udFld(offsetUnit);
				guiLabel offsetZLabel = new guiLabel("Z: ");
				d_offsetZ = ValueFields.udFld(offsetUnit);

				d_flattenCB = new guiCheckBox(intl("Flatten so geometry lies in one plane"));

				d_makeBoxesCB = new guiCheckBox(intl("Add a blank rectangle to obscure lower floors"));

				d_makeBoxesColor = new ColorButton();
				guiLabel colorLbl = new guiLabel(intl("Color:"));
				// The color controls are linked to the check box.
				LinkStatus.link2(d_makeBoxesCB,d_makeBoxesColor, colorLbl);

				GridBagHelper gb = new GridBagHelper(this, true);
				gb.addRow(intl("Detected Geometry Type:"), d_typeLbl);
				gb.addRow(geomTypeLbl, 0);
				gb.addIdentRow(d_linesCB, 0);
				gb.addIdentRow(d_facesCB, 0);

				gb.addRowSpace(0);
				d_geomBoundsMinLabel = new guiLabel(intl("Geometry bounds minimum: "));
				gb.addRow(d_geomBoundsMinLabel, 0);
				gb.addRow(d_moveToOrigin, 0);
				guiPanel offsetPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
				offsetPanel.add(offsetXLabel);
				offsetPanel.add(d_offsetX, "width 50::");
				offsetPanel.add(offsetYLabel);
				offsetPanel.add(d_offsetY, "width 50::");
				offsetPanel.add(offsetZLabel);
				offsetPanel.add(d_offsetZ, "width 50::");
				gb.addRow(offsetLabel, 0.3, offsetPanel, 0);

				gb.addRowSpace(0);
				gb.addRow(d_flattenCB, 0);		
				gb.addRow(d_makeBoxesCB, 0);
				gb.indent();
				guiPanel colorPnl = new guiPanel(new MigLayout("insets 0, gap 6"));
				colorPnl.add(colorLbl);
				colorPnl.add(d_makeBoxesColor, "width 60::, height 25::");
				gb.addRow(colorPnl, 0);
				gb.finalizeRows();
			}

			public void initFrom(Analysis analysis, IPropertySet co) {
				// The Z field takes the analysis default, which is DEF_OFFSET for a floorplan; X
				// and Y always start at zero.
				d_offsetZ.setValue((co.get(Z_OFFSET) != null) ? co.get(Z_OFFSET) : new UnitDouble(0, SI.METER));
				d_offsetX.setValue(new UnitDouble(0, SI.METER));
				d_offsetY.setValue(new UnitDouble(0, SI.METER));
				d_linesCB.setSelected(co.get(IMPORT_LINES));
				d_facesCB.setSelected(co.get(IMPORT_FACES));

				// The flatten and rectangle check boxes both start cleared; only the rectangle
				// color is seeded from the options.
				d_flattenCB.setSelected(false);

				d_makeBoxesCB.setSelected(false);
				// Falls back to black when no background color was set, which is the case after
				// the model defaults.
				Color bgColor = (co.get(BG_QUADS_COLOR) != null) ? co.get(BG_QUADS_COLOR) : Color.BLACK;
				d_makeBoxesColor.setColor(bgColor);

				// display some feedback about what was imported
				int[] counts = { 0, 0 };

				// filter out nodes we don't care about
				Collection<Node> filteredSplitNodes = analysis.importedNodes;
				// Repeats the filter and split steps of finalizeResult so that the bounds shown
				// match the types that will be imported.
				Predicate<Node> nodeFilter = alwaysTrue();
				if (!co.get(INCLUDE_ELEMENT_SUBTRACTIONS))
					nodeFilter = and(nodeFilter, n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction));
				filteredSplitNodes = filter(filteredSplitNodes, nodeFilter);

				List<Node> splitNodes = new ArrayList<>();
				CadSplitter splitter = new CadSplitter();
				for (Node node : filteredSplitNodes)
					splitNodes.add(split(co, splitter, node));
				filteredSplitNodes = splitNodes;

				AABox importBounds = new AABox();
				// Counts are taken from the unfiltered, unsplit nodes, so they cover everything in
				// the file.
				for (Node node : analysis.importedNodes)
					countPrims(node, counts);
				for (Node node : filteredSplitNodes)
					CadImportUI.getBounds(node, importBounds);
				// The minimum corner is added to the label text only when the bounds are valid and
				// finite.
				if (importBounds.isValid() && !importBounds.isInfinite())
					d_geomBoundsMinLabel.setText(String.format("%s %f, %f, %f", d_geomBoundsMinLabel.getText(), importBounds.getMinX(), importBounds.getMinY(), importBounds.getMinZ()));
				int numFaces = counts[0];
				int numLines = counts[1];

				// only offer the type choice when detected geometry would otherwise be left out
				boolean showGeomTypeGroup = false;
				// The type check boxes are shown only when some detected lines or faces would be
				// left out; for example, floorplan defaults with 12 faces detected show them.
				showGeomTypeGroup |= !co.get(IMPORT_LINES) && (numLines != 0);
				showGeomTypeGroup |= !co.get(IMPORT_FACES) && (numFaces != 0);
				d_geomTypeGroup.setVisible(showGeomTypeGroup);

				d_linesCB.setText(String.format(intl("Lines (%d detected)"), numLines));
				d_facesCB.setText(String.format(intl("Faces (%d detected)"), numFaces));
				d_typeLbl.setText(analysis.detectedType.name);
			}

			/**
			 * Adds the prim counts of each node in the subtree into counts; index 0 takes the
			 * count for argument 1, shown as faces, and index 1 the count for argument -2, shown
			 * as lines.
			 */
			private void countPrims(Node node, final int[] counts) {
				counts[0] += node.dg.node.getNumPrims(1);
				counts[1] += node.dg.node.getNumPrims(-2);

				for (Node ent : node.children)
					countPrims(ent, counts);
			}

			public void saveTo(IPropertySet data) {
				data.set(IMPORT_FACES, d_facesCB.isSelected());
				data.set(IMPORT_LINES, d_linesCB.isSelected());

				data.set(MOVE_TO_ORIGIN, d_moveToOrigin.isSelected());
				data.set(Z_OFFSET, d_offsetZ.getValue());
				data.set(X_OFFSET, d_offsetX.getValue());
				data.set(Y_OFFSET, d_offsetY.getValue());
				data.set(FLATTEN, d_flattenCB.isSelected());
				// A null color means no background rectangle, which createBackgroundQuad checks
				// for.
				data.set(BG_QUADS_COLOR, d_makeBoxesCB.isSelected() ? d_makeBoxesColor.getColor() : null);
			}

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify))
					return false;

				// At least one type must be chosen; otherwise split would keep no geometry at all.
				if (!d_linesCB.isSelected() && !d_facesCB.isSelected()) {
					if (showWarn) {
						String msg = intl("At least lines or faces must be imported.");
						guiDialog.showInvalidEntryMessage(this, msg);
					}
					return false;
				}

				return true;
			}
		}
	}

	/**
	 * Resolves files that the imported file refers to. When a file cannot be found it asks the
	 * user to pick another folder, skip the file, or skip all missing files. Materials are passed
	 * to MAT_FACTORY.
	 */
	private static class Callback<T> extends GeomImportSession.ACallback {
		private final WizardDlg<T> d_parent;
		private final IPropertySet d_options;
		/**
		 * Set once the user cancels the wizard from the missing-file prompt; after that every
		 * lookup returns null.
		 */
		private boolean d_cancelled = false;
		private boolean d_skipAllMissing = false;
		/**
		 * Where the next folder chooser starts.
		 */
		private File d_lastAddedDir = null;
		/**
		 * Paths the user chose to skip one by one; they are not asked about again.
		 */
		private final Set<String> d_skippedPaths = new HashSet<>();

		public Callback(WizardDlg<T> parent, IPropertySet options) {
			// The base class gets the file's folder and a folder in it named after the first part
			// that splitFilename returns for the file name.
			super(
					options.get(FILE).getParentFile(),
					new File(options.get(FILE).getParentFile(), splitFilename(options.get(FILE).getName())[0])
				);

			d_parent = parent;
			d_options = options;
			d_lastAddedDir = options.get(FILE).getParentFile();
		}

		@Override
		public File resolvePath(String path) {
			// check if exists, ask for dir, repeat, if cancel, cancel the callback
			while (!d_cancelled) {
				// Each time round, the lookup is retried, which includes any folders added in
				// earlier rounds.
				File result = super.resolvePath(path);
				if (result != null)
					return result;
				// Skipped paths return null at once without a prompt.
				if (d_skipAllMissing || d_skippedPaths.contains(path))
					return null;

				final String CHOOSE_DIR = intl("Choose another search location.");
				final String SKIP_FILE = intl("Skip this file.");
				final String SKIP_ALL = intl("Skip all missing files.");
				// Blocks the calling import thread until the user answers.
				Object sel = JOptionPane.showInputDialog(
						d_parent,
						"<html>" + String.format(
								intl("The following file was referenced in the import but could not be found:<br>%s<br>What would you like to do?"),
								path),
						intl("Missing File"),
						JOptionPane.WARNING_MESSAGE,
						null,
						new Object[] { CHOOSE_DIR, SKIP_FILE, SKIP_ALL },
						CHOOSE_DIR);
				// The choice is compared by identity, which works because the dialog returns one
				// of the option objects given to it.
				if (sel == CHOOSE_DIR) {
					guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(d_lastAddedDir.getAbsolutePath(), null);
					File selectedDir = chooser.showDirDialog();
					if (selectedDir != null) {
						addLibDir(selectedDir);
						// Starting next time from the parent of the chosen folder makes it easy to
						// pick a sibling folder.
						d_lastAddedDir = selectedDir.getParentFile();
					}
				}
				else if (sel == SKIP_FILE) {
					d_skippedPaths.add(path);
					return null;
				} else if (sel == SKIP_ALL) {
					d_skipAllMissing = true;
					return null;
				}
				else if (d_parent.cancel()) {
					// Closing the prompt cancels the wizard; if the wizard refuses to cancel, the
					// loop asks again.
					d_cancelled = true;
					return null;
				}
			}
			// Reached only after cancelling.
			return null;
		}

		@Override
		public IMaterial createMaterial(Material imat, IMatAttrs attrs) {
			// The material factory takes the material's name and its attributes.
			return d_options.get(MAT_FACTORY).apply(imat.name, attrs);
		}
	}

	/**
	 * Shows the task's message above a progress bar; startProgressTimer updates both directly.
	 */
	private static class ProgressPnl extends guiPanel {
		private static final long serialVersionUID = -2760625913955266920L;
		private final JProgressBar d_progBar;
		private final guiLabel d_msg;

		public ProgressPnl() {
			d_progBar = new JProgressBar(0, 100);
			d_msg = new guiLabel("");
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(d_msg, 0);
			gb.addFilledRow(d_progBar);
		}
	}

	/**
	 * Polls a task's progress every 16 ms on the Swing event thread and updates the panel. When
	 * the progress stops running, it stops itself and runs whenDone once.
	 */
	private static Timer startProgressTimer(TaskProgress progress, ProgressPnl progPnl, Runnable whenDone) {
		Timer timer = new Timer(16, e -> {
			// The timer stops itself before the callback runs, so the callback can start a new
			// timer without two of them running.
			if (!progress.isRunning()) {
				Timer ltimer = ((Timer) e.getSource());
				ltimer.stop();
				whenDone.run();
			} else {
				int[] prog = progress.getProgress();
				// A null progress array means the total is unknown, so the bar runs in
				// indeterminate mode.
				boolean indeterminate = (prog == null);
				// The mode is changed only when it differs from the bar's current mode.
				if (indeterminate != progPnl.d_progBar.isIndeterminate())
					progPnl.d_progBar.setIndeterminate(indeterminate);
				if (!indeterminate) {
					// Index 1 is the total and index 0 the amount done; for example {30, 120}
					// shows a quarter-full bar.
					progPnl.d_progBar.setMaximum(prog[1]);
					progPnl.d_progBar.setValue(prog[0]);
				}
				progPnl.d_msg.setText(progress.getMessage());
			}
		});
		timer.start();
		return timer;
	}

}

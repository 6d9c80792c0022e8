/*
 * Wraps a native CAD reader object and drives it in a fixed order. Construction loads the native
 * library and creates the peer, and openCad reads a file and records its kind. initProperties,
 * createPropertyEditors and setProperties then choose settings by that kind and push some of them
 * to the native side, and importCad streams materials, nodes and geometry to one or more import
 * sessions. Every native call goes through one shared single-thread executor, so all instances
 * reach native code from the same thread, and calls already on that thread run inline. The peer is
 * freed once, either by close or by a Cleaner when the instance becomes unreachable.
 */
package melvotra.cad.in;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javafx.stage.FileChooser;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.cad.in.fbx.FbxMaterialEditor;
import melvotra.cad.in.fbx.FbxPropEditor;
import melvotra.cad.in.gltf.GltfPropEditor;
import melvotra.cad.in.ifc.IfcMaterialEditor;
import melvotra.cad.in.ifc.IfcPropEditor;
import melvotra.cad.in.teigha.TeighaGeomImportSession;
import melvotra.cad.in.teigha.TeighaPropEditor;
import melvotra.cad.in.teigha.TeighaTriangulationPnl;
import melvotra.geometry.AABox;
import melvotra.gui.IEditor;
import melvotra.io.FilenameManager;
import melvotra.units.IUnitSrc;
import melvotra.util.BiIntFunction;
import melvotra.util.FileFilters;
import melvotra.util.IPropertySet;
import melvotra.util.JniTaskProgress;
import melvotra.util.TaskProgress;

public class CadImporter implements AutoCloseable {

	/**
	 * Kinds of opened file. d_openedType holds the value jniOpen returned, and every per-type
	 * switch below compares it against these, with -1 meaning no file has been opened yet.
	 */
	public static final int TYPE_TEIGHA = 0;
	public static final int TYPE_FBX = 1;
	public static final int TYPE_IFC = 2;
	public static final int TYPE_GLTF = 3;
	
	/**
	 * Applications a CAD model may have been exported from; the native detection result is an ordinal of this enum.
	 */
	public enum Exporter {
		SIMLAB(Intl.intl("SimLab"), ""),
		UNKNOWN(Intl.intl("Unknown"), ""),
		UNREAL_ENGINE(Intl.intl("Unreal Engine"), "")
		;
		public final String name, desc;
		private Exporter(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////		JNI thread management			////////////////////////////
	
	private static volatile WeakReference<Thread> s_currThread = new WeakReference<>(null);
	/**
	 * One worker thread serializes the native calls of every instance. run, call and runIO compare
	 * the current thread with s_currThread so that a task issued from that worker runs directly
	 * instead of waiting on a future only the worker itself could complete.
	 */
	private static final ExecutorService s_executor; 
	static {
		ThreadFactory tfactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				System.out.println("Creating new CAD import thread: " + t);
				// Recorded each time the executor makes a thread, so the identity check follows a
				// replacement worker too. The weak reference keeps this static field from holding
				// the Thread object alive.
				s_currThread = new WeakReference<>(t);
				return t;
			}
		};
		s_executor = Executors.newSingleThreadExecutor(tfactory);
	}
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////		Instance variables				////////////////////////////
	
	private long d_peerObj;
	/**
	 * A one-element array so that the Cleaner action, which must not capture this, shares the
	 * freed flag with close. Whichever runs first sets it, and the other then does nothing.
	 */
	private final boolean d_freed[] = new boolean[] { false };
	/**
	 * Stays -1 until a native open succeeds, which leaves every type switch on its default branch.
	 */
	private int d_openedType = -1;
	/**
	 * Read by isBoundsSlow for the file extension and handed to UnitsPnl.initProps.
	 */
	private String d_openedFn = "";
	
	private static final Cleaner s_cleaner = Cleaner.create();
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////		JNI entry points				////////////////////////////
	
	private native void create();
	private static native void destroy(long peerObj);
	private native int jniOpen(String fileName, ByteBuffer buffer) throws IOException;
	private native int jniGetLengthUnit();
	private native double[] jniGetModelBounds();
	private native void jniImportCad(IImportSession session, ByteBuffer buffer) throws IOException, CancellationException;

	private native int jniSetTriangulationParams(double normTol, int udiv);
	private native int jniSetIfcParameters(int grouping);

	private native int jniDetectExporter();
	
////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////		Public API					////////////////////////////

	public static FileChooser.ExtensionFilter[] getSupportedFileFormats() {
		// Builds a new array of eight filters on each call, so a caller may change it without
		// affecting others.
		return new FileChooser.ExtensionFilter[] {
				FileFilters.EXT_FILTER_IFC,
				FileFilters.EXT_FILTER_DXF,
				FileFilters.EXT_FILTER_DWG,
				FileFilters.EXT_FILTER_FBX,
				FileFilters.EXT_FILTER_DAE,
				FileFilters.EXT_FILTER_OBJ,
				FileFilters.EXT_FILTER_GLB,
				FileFilters.EXT_FILTER_GLTF
		};
	}
	
	public CadImporter() {
		// The task runs on the executor thread and run waits for it, so d_peerObj is read below
		// only after the task has finished. If loading the library throws, run prints the error
		// and returns, and create is never called.
		this.run(() -> {
			this.loadLibraries();
			this.create();
		});
		final long peerPtr = this.d_peerObj;
		final boolean freed[] = this.d_freed;
		// The cleaning action captures only the pointer and the flag array, never this. Capturing
		// the instance would keep it reachable, and the action would then never run.
		s_cleaner.register(this, () -> {
			if (!freed[0]) {
				freed[0] = true;
				run(() -> CadImporter.destroy(peerPtr));
			}
		});
	}
	
	@Override
	public void close() {
		// Setting the flag before destroying makes the Cleaner action, which reads the same array,
		// skip its own destroy, and makes a second close do nothing.
		if (!this.d_freed[0]) {
			this.d_freed[0] = true;
			this.run(() -> {
				CadImporter.destroy(this.d_peerObj);
				this.d_peerObj = 0;
			});
		}
	}
	
	/**
	 * Any failure, including an interrupted wait or an exception the executor wraps, is printed
	 * and swallowed, so callers cannot tell whether the task ran.
	 */
	private static void run(Runnable task) {
		if (Thread.currentThread() == s_currThread.get()) {
			task.run();
		} else {
			try {
				s_executor.submit(task).get();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Any failure, whether from the task or from waiting, returns defVal instead. For example,
	 * getLengthUnit yields 0 and getModelBounds an empty AABox when the native call throws.
	 */
	private <T> T call(T defVal, Callable<T> task) {
		try {
			if (Thread.currentThread() == s_currThread.get()) {
				return task.call();
			} else {
				return s_executor.submit(task).get();
			}
		} catch (Throwable t) {
			return defVal;
		}
	}
	
	/**
	 * Unlike call, this surfaces failures. Through the executor, task exceptions arrive wrapped in
	 * ExecutionException and are unwrapped: an IOException or CancellationException reaches the
	 * caller unchanged, and any other cause becomes an IOException whose message comes from
	 * format. In the inline branch, exceptions are thrown directly and take the later catch
	 * clauses.
	 */
	private void runIO(Callable<?> task) throws IOException, CancellationException {
		try {
			if (Thread.currentThread() == s_currThread.get()) {
				//need to be careful about reentrant stuff, but this is enough to prevent an obvious deadlock
				task.call();
			} else {
				s_executor.submit(task).get();
			}
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			} else if (e.getCause() instanceof CancellationException) {
				throw (CancellationException)e.getCause();
			} else {
				throw new IOException(format(e.getCause()), e.getCause());
			}
		} catch (IOException e) {
			throw e;
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}
	
	/**
	 * For example, a NullPointerException with message "x" gives "NullPointerException: x".
	 */
	private static String format(Throwable t) {
		return t.getClass().getSimpleName() + ": " + t.getLocalizedMessage();
	}
	
	/**
	 * Must run before any per-type method, because it sets d_openedType. While curr is -1 the
	 * message shows only the file name, and otherwise a percentage: curr 25 of max 200 gives 12.5,
	 * truncated to 12 %.
	 */
	public void openCad(TaskProgress progress, String fnIn) throws IOException, CancellationException {
		final String name = new File(fnIn).getName();
		progress.setMessageGenerator((curr, max) -> {
			switch (curr) {
			case -1:
				return String.format(Intl.intl("Opening %s"), name);
			default:
				return String.format(Intl.intl("Opening %s: %d %%"), name, (int)(curr / (float)max * 100));
			}
		});
		// The progress bridge is closed only after runIO has waited for the native open to finish,
		// so its buffer stays valid for the whole native run.
		try (JniTaskProgress nprogress = new JniTaskProgress(progress)) {
			this.runIO(() -> {
				this.loadLibraries();
				// If jniOpen throws, neither field is assigned, so the type and name from any
				// earlier open remain.
				this.d_openedType = this.jniOpen(fnIn, nprogress.getBuffer());
				this.d_openedFn = fnIn;
				return null;
			});
		}
	}
	
	private static boolean s_librariesLoaded = false;
	/**
	 * Loads the native IFC engine library, once per process.
	 */
	private void loadLibraries() {
		// Locks on the class because the flag is static and shared by all instances. If
		// loadLibrary throws, the flag stays false and the next call tries again.
		synchronized (CadImporter.class) {
			if (s_librariesLoaded) {
				return;
			}
			System.loadLibrary("ifcengine");
			s_librariesLoaded = true;
		}
	}
	
	/**
	 * Creates a geometry target suited to the type of the opened file.
	 * @param callback
	 * @param props
	 * @return the target, or null if no file of a known type is open
	 */
	public IGeomImportSession createCompatibleGeomTarget(GeomImportSession.ICallback callback, IPropertySet props) {
		// The Teigha type gets its own session class, while FBX, IFC and glTF share the generic
		// one.
		switch (this.d_openedType) {
		case TYPE_FBX: return new GeomImportSession(callback, props);
		case TYPE_TEIGHA: return new TeighaGeomImportSession(callback, props);
		case TYPE_IFC: return new GeomImportSession(callback, props);
		case TYPE_GLTF: return new GeomImportSession(callback, props);
		case -1:
		default:
			return null;
		}
	}

	public int getLengthUnit() {
		return this.call(0, () -> this.jniGetLengthUnit());
	}
	public AABox getModelBounds() {
		// The native array is read as six coordinates and passed in order to the AABox
		// constructor. A shorter array throws inside the task, and the empty AABox default is
		// returned.
		return this.call(new AABox(), () -> {
			double[] coords = this.jniGetModelBounds();
			return new AABox(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
		});
	}
	/**
	 * Tells callers whether getModelBounds is costly for the opened kind. For the Teigha type only
	 * a dxf extension, in any case, counts as fast: "plan.DXF" gives false and "plan.dwg" gives
	 * true. With no file opened, the default branch reports slow.
	 */
	public boolean isBoundsSlow() {
		//TODO -- super small CAD models might be OK to query, but hard to tell
		switch (this.d_openedType) {
		case TYPE_FBX:
			return false;
		case TYPE_TEIGHA:
			return !FilenameManager.getExtension(this.d_openedFn).equalsIgnoreCase("dxf");
		case TYPE_IFC:
			return true;
		case TYPE_GLTF:
			return false;
		default:
			//unknown!
			return true;
		}
	}
	
	public int setTriangulationParams(double normTol, int betweenKnots) {
		// betweenKnots is passed as the native udiv argument. The native return code is handed
		// back, or 0 if the call fails.
		return this.call(0, () -> this.jniSetTriangulationParams(normTol, betweenKnots));
	}
	public int setIfcParameters(IfcPropEditor.IfcGrouping grouping) {
		// The enum ordinal is the value sent to native code, so reordering the IfcGrouping
		// constants changes what the native side receives.
		return this.call(0, () -> this.jniSetIfcParameters(grouping.ordinal()));
	}
	
	/**
	 * Detects the application used to export the CAD model
	 */
	public Exporter detectExporter() {
		// The native result indexes Exporter.values(), so the enum order must match the native
		// numbering. An out-of-range index throws inside the task, and call turns that into
		// UNKNOWN.
		return this.call(Exporter.UNKNOWN, () -> {
			int iexporter = this.jniDetectExporter();
			return Exporter.values()[iexporter];
		});
	}
	
	public void initProperties(IPropertySet props, boolean includeGeom) {
		// Nothing is initialized when geometry is excluded, not even units.
		if (!includeGeom) {
			return;
		}
		UnitsPnl.initProps(props, this.d_openedFn, this);
		
		// Only FBX runs exporter detection. The result is stored under DETECTED_EXPORTER and then
		// used to initialize the exporter settings.
		if (this.d_openedType == TYPE_FBX) {
			Exporter exporter = this.detectExporter();
			props.set(ExporterPnl.DETECTED_EXPORTER, exporter);
			ExporterPnl.initExporter(props, exporter);
		}
		
	}
	
	/**
	 * Editors come in this order: the exporter editor (FBX only), then units, then the settings
	 * for the opened kind.
	 */
	public List<Editor> createPropertyEditors(boolean wizardStyle, boolean includeGeom, IPropertySet props, IUnitSrc lengthUnitSrc) {
		if (!includeGeom) {
			return Collections.emptyList();
		}
		List<Editor> editors = new ArrayList<>();
		if (this.d_openedType == TYPE_FBX) {
			editors.add(new Editor(Intl.intl("FBX Exporter"), new ExporterPnl(props), ExporterPnl.PROPS));
		}
		editors.add(new Editor(Intl.intl("Units"), new UnitsPnl(lengthUnitSrc, wizardStyle), UnitsPnl.PROPS));
		switch (this.d_openedType) {
		case CadImporter.TYPE_FBX:
			editors.add(new Editor(Intl.intl("Import Settings"), new FbxPropEditor(), FbxPropEditor.PROPS));
			editors.add(new Editor(Intl.intl("Import Settings"), new FbxMaterialEditor(), FbxMaterialEditor.PROPS));
			break;
		case CadImporter.TYPE_IFC:
			editors.add(new Editor(Intl.intl("Import Settings"), new IfcPropEditor(), IfcPropEditor.PROPS));
			editors.add(new Editor(Intl.intl("Import Settings"), new IfcMaterialEditor(), IfcMaterialEditor.PROPS));
			break;
		case CadImporter.TYPE_TEIGHA:
			editors.add(new Editor(Intl.intl("Import Settings"), new TeighaPropEditor(), TeighaPropEditor.PROPS));
			break;
		case CadImporter.TYPE_GLTF:
			editors.add(new Editor(Intl.intl("Import Settings"), new GltfPropEditor(), GltfPropEditor.PROPS));
			break;
		default:
			// An unopened or unknown type returns an empty list, discarding the Units editor added
			// above.
			return Collections.emptyList();
		}
		return editors;
	}
	
	/**
	 * Sets the values that CadImporter reads directly
	 */
	public void setProperties(IPropertySet props) {
		// Pushes only the parameters the native side reads, and ignores the int codes the setters
		// return. Teigha takes the normal tolerance converted to degrees and the knot subdivision
		// count. FBX and glTF fall through to default and send nothing.
		switch (this.d_openedType) {
		case CadImporter.TYPE_TEIGHA:
			this.setTriangulationParams(props.get(TeighaTriangulationPnl.NORMAL_TOLERANCE).get(NonSI.DEGREE_ANGLE), props.get(TeighaTriangulationPnl.BETWEEN_KNOTS).intValue());
			break;
		case CadImporter.TYPE_IFC:
			this.setIfcParameters(props.get(IfcPropEditor.IFC_GROUPING));
			break;
		case CadImporter.TYPE_FBX:
			//no-op
		case CadImporter.TYPE_GLTF:
			//no-op
		default:
			break;
		}
	}
	
	/**
	 * Pairs a label and an editor panel with the property keys that panel edits. Several entries
	 * can share the label "Import Settings".
	 */
	public static class Editor {
		public final String desc;
		public final IEditor<IPropertySet> editor;
		public final List<? extends IPropertySet.Prop<?>> props;
		public Editor(String desc, IEditor<IPropertySet> editor, List<? extends IPropertySet.Prop<?>> props) {
			this.desc = desc;
			this.editor = editor;
			this.props = props;
		}
	}
	
	/**
	 * IFC shows a percentage only while 0 <= curr <= max, e.g. 30 of 120 gives 25%, and a bare
	 * label otherwise. Every other kind shows -1 as a bare label and any other value as a count
	 * such as "Importing object: 3 / 40".
	 */
	private BiIntFunction<String> getProgressMsg() {
		switch (this.d_openedType) {
		case TYPE_IFC:
			return (curr, max) -> {
				if (curr >= 0 && curr <= max) {
					return String.format(Intl.intl("Importing objects: %d%%"), (int)((double)curr / max * 100.));
				} else {
					return Intl.intl("Importing objects");
				}
			};
		case TYPE_TEIGHA:
		default:
			return (curr, max) -> {
				switch (curr) {
				case -1: return Intl.intl("Importing objects");
				default: return String.format(Intl.intl("Importing object: %1$d / %2$d"), curr, max);
				}
			};
		}
	}
	
	/**
	 * Recipients arrive as a varargs array that the splitter reverses in place, so an array a
	 * caller passes explicitly is left reversed afterwards.
	 */
	public void importCad(TaskProgress progress, IImportSession... callbackObjs) throws IOException, CancellationException {
		progress.setMessageGenerator(this.getProgressMsg());
		try (JniTaskProgress nprogress = new JniTaskProgress(progress)) {
			this.runIO(() -> {
				IImportSession splitter = new ImportSessionSplitter(callbackObjs);
				try {
					this.jniImportCad(splitter, nprogress.getBuffer());
				} finally {
					// Placed in finally so the sessions are ended even when the native import
					// throws or is cancelled.
					splitter.endSession();
				}
				return null;
			});
		}
	}
	
	/**
	 * Forwards each callback to every recipient in turn. Methods with results call all recipients
	 * and return the value from the last one visited, which after the reversal is the first one
	 * passed to importCad. For example, importCad(progress, a, b) stores [b, a], so beginGeom
	 * returns a's id and b's is dropped.
	 */
	private static class ImportSessionSplitter implements IImportSession {
		private final IImportSession[] d_recipients;
		
		public ImportSessionSplitter(IImportSession[] recipients) {
			//reverses the given array in place, so the last recipient is notified first
			this.d_recipients = recipients;
			// Swaps pairs from both ends toward the middle. With three recipients only indexes 0
			// and 2 swap and the middle one stays, and with zero or one nothing moves.
			for (int i = 0; i < recipients.length / 2; i++) {
				int j = recipients.length - 1 - i;
				IImportSession temp = recipients[i];
				recipients[i] = recipients[j];
				recipients[j] = temp;
			}
		}
		
		@Override
		public void beginMaterial(int id, String name, boolean twoSided) {
			for (IImportSession is : this.d_recipients) {
				is.beginMaterial(id, name, twoSided);
			}
		}
		@Override
		public void endMaterial() {
			for (IImportSession is : this.d_recipients) {
				is.endMaterial();
			}
		}
		@Override
		public void setMatlChnlColor(int chnl, double r, double g, double b) {
			for (IImportSession is : this.d_recipients) {
				is.setMatlChnlColor(chnl, r, g, b);
			}
		}
		@Override
		public void setMatlChnlMap(int chnl, double blendFactor, int uTiling, int vTiling, String filename, String uvSet, int component) {
			for (IImportSession is : this.d_recipients) {
				is.setMatlChnlMap(chnl, blendFactor, uTiling, vTiling, filename, uvSet, component);
			}
		}
		@Override
		public void setMatlChnlParams(int chnl, double... params) {
			for (IImportSession is : this.d_recipients) {
				// The same params array instance is handed to every recipient.
				is.setMatlChnlParams(chnl, params);
			}
		}
		@Override
		public void registerImageData(String key, ByteBuffer imageData) {
			// Every recipient receives the same buffer object, so a recipient that moves its
			// position changes what the next one sees.
			for (IImportSession is : this.d_recipients) {
				is.registerImageData(key, imageData);
			}
		}
		@Override
		public void pushModelTransform(double[] xform) {
			for (IImportSession is : this.d_recipients) {
				is.pushModelTransform(xform);
			}
		}
		@Override
		public void popModelTransform() {
			for (IImportSession is : this.d_recipients) {
				is.popModelTransform();
			}
		}
		@Override
		public long beginGeom() {
			// Starts at 0, so with no recipients the caller gets 0 back.
			long result = 0;
			for (IImportSession is : this.d_recipients) {
				result = is.beginGeom();
			}
			return result;
		}
		@Override
		public void endGeom() {
			for (IImportSession is : this.d_recipients) {
				is.endGeom();
			}
		}
		@Override
		public long beginNode(String name, NodeProps props) {
			long result = 0;
			for (IImportSession is : this.d_recipients) {
				result = is.beginNode(name, props);
			}
			return result;
		}
		@Override
		public void endNode() {
			for (IImportSession is : this.d_recipients) {
				is.endNode();
			}
		}
		@Override
		public void endSession() {
			for (IImportSession is : this.d_recipients) {
				is.endSession();
			}
		}
		@Override
		public void insertReference(long id) {
			for (IImportSession is : this.d_recipients) {
				is.insertReference(id);
			}
		}
		@Override
		public void setCurrentColor(int r, int g, int b, int a) {
			for (IImportSession is : this.d_recipients) {
				is.setCurrentColor(r, g, b, a);
			}
		}
		@Override
		public void setCurrentMatl(int id) {
			for (IImportSession is : this.d_recipients) {
				is.setCurrentMatl(id);
			}
		}
		@Override
		public void polygonOut(double[] flatverts, double[] texuv, double[] normal) {
			for (IImportSession is : this.d_recipients) {
				is.polygonOut(flatverts, texuv, normal);
			}
		}
		@Override
		public void polylineOut(double[] flatverts) {
			for (IImportSession is : this.d_recipients) {
				is.polylineOut(flatverts);
			}
		}
		@Override
		public void shellProc(int faceOrient, double[] flatverts, int[] faceList, double[] uvs, String[] uvSetNames,
				int[] uvSets, int colorMapping, double[] flatColors, int[] colorFaceList, int normalMapping,
				double[] flatNormals, int[] normalFaceList, int creaseMapping, boolean[] creases, int[] creaseFaceList,
				int[] materials) {
			for (IImportSession is : this.d_recipients) {
				is.shellProc(faceOrient, flatverts, faceList, uvs, uvSetNames, uvSets, colorMapping, flatColors, colorFaceList, normalMapping, flatNormals, normalFaceList, creaseMapping, creases, creaseFaceList, materials);
			}
		}
		@Override
		public void meshProc(int faceOrient, int rows, int cols, double[] flatverts, boolean[] creases) {
			for (IImportSession is : this.d_recipients) {
				is.meshProc(faceOrient, rows, cols, flatverts, creases);
			}
		}
		@Override
		public boolean circleProc(double[] center, double radius, double[] normal, double[] extrusion) {
			// Stays false when there are no recipients. Otherwise every recipient is still called,
			// with no short-circuit on earlier results.
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.circleProc(center, radius, normal, extrusion);
			}
			return result;
		}
		@Override
		public boolean plineProc(double elevation, double[] verts2d, double[] bulges, double[] widths, int[] segTypes,
				double thickness, double[] normal, boolean isClosed, double[] planeXform, int segStart, int numSegs) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.plineProc(elevation, verts2d, bulges, widths, segTypes, thickness, normal, isClosed, planeXform, segStart, numSegs);
			}
			return result;
		}

		@Override
		public void metafileProc(double[] origin, double[] u, double[] v) {
			for (IImportSession is : this.d_recipients) {
				is.metafileProc(origin, u, v);
			}
		}

		@Override
		public boolean circularArcProc(double[] center, double radius, double[] normal, double[] startVector,
				double sweepAngle, int arcType, double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				// Both arc overloads keep the last-visited result rule of the other boolean
				// callbacks.
				result = is.circularArcProc(center, radius, normal, startVector, sweepAngle, arcType, extrusion);
			}
			return result;
		}

		@Override
		public boolean circularArcProc(double[] firstPoint, double[] secondPoint, double[] thirdPoint, int arcType,
				double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.circularArcProc(firstPoint, secondPoint, thirdPoint, arcType, extrusion);
			}
			return result;
		}

		@Override
		public boolean ellipticalArcProc(double[] center, double[] majorAxis, double majorRadius, double[] minorAxis,
				double minorRadius, double[] normal, double startAngle, double endAngle, double[] endPointOverrides,
				int arcType, double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				result = is.ellipticalArcProc(center, majorAxis, majorRadius, minorAxis, minorRadius, normal, startAngle, endAngle, endPointOverrides, arcType, extrusion);
			}
			return result;
		}

		@Override
		public boolean textProc(double[] position, double[] direction, double[] upVector, String msg, boolean raw,
				int style, double[] extrusion) {
			boolean result = false;
			for (IImportSession is : this.d_recipients) {
				// Like the other boolean callbacks, a false from the first registered recipient is
				// returned even if another returned true.
				result = is.textProc(position, direction, upVector, msg, raw, style, extrusion);
			}
			return result;
		}
	}
	
}

/*
 * Collects geometry and materials that an importer streams in through begin/end calls, and builds
 * them into a tree of nodes with merged display geometry. Materials are filled in on a stack of
 * Material records between beginMaterial and endMaterial, then turned into native attributes and,
 * if enabled, replaced by an earlier material with identical attributes. Nodes are built on a
 * stack of NodeBuilder objects under a root whose transform scales source lengths to destination
 * units. Each builder keeps its own model-transform stacks and passes primitive calls on to a
 * GeomImportHelper. Nodes and geometry blocks share one id list, so insertReference can reuse
 * anything an earlier endNode or endGeom committed, and finalizeGeom must be called last.
 */
package melvotra.cad.in;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.Converter;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.io.IOUtil;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.ColorPool;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.StringPool;
import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

public class GeomImportSession implements IGeomImportSession {

  /**
   * Markers that fill an id slot while its node or geometry block is still open; commitId later
   * overwrites them with the finished object.
   */
  private static enum Placeholder {NODE, GEOM};

  /**
   * When true, a node with no geometry of its own absorbs a single child of the same name, and a
   * transformed node reference has the transform folded into it instead of being wrapped in a new
   * node.
   */
  public static final IPropertySet.Prop<Boolean> COMBINE_NODES = new IPropertySet.Prop<>(
    "GeomImportSession.COMBINE_NODES", false);

  private final IPropertySet d_importProps;
  private final boolean d_combineNodes;
  private final ICallback d_callback;
  /**
   * Converts source-unit lengths to destination-unit lengths; only its factor for 1.0 is used
   * afterwards.
   */
  private final Converter d_lengthUnitConverter;
  /**
   * Factor for source to destination lengths, e.g. 0.001 for a converter that multiplies by 0.001;
   * it scales the root node and door dimensions.
   */
  private final double d_lengthScale;
  private final IPointOptimizer d_pointPool;
  /**
   * Finished materials by importer id, in insertion order, each paired with its raw record; with
   * replacement on, several ids can share one IMaterial.
   */
  private final Map<Integer, Pair<Material,IMaterial>> d_materials;
  /**
   * Finished materials keyed by their attributes; consulted only when REPLACE_IDENTICAL_MATERIALS
   * is on, so the first material with given attributes is kept.
   */
  private final Map<IMatAttrs, IMaterial> d_uniqueMats;
  /**
   * Materials being filled in; every setMatlChnl* call goes to the most recently begun one.
   */
  private final Deque<Material> d_matlStack;
  /**
   * Open node builders with the innermost at the head; the bottom entry is the root opened by the
   * constructor.
   */
  private final Deque<NodeBuilder> d_nodes;
  /**
   * Index is the id returned by beginNode or beginGeom; each slot holds a Placeholder until
   * commitId stores the finished Node or DisplayGeom.
   */
  private final List<Object> d_idObjs;

  /**
   * Images registered by key through registerImageData, checked by textures before any file path
   * is resolved.
   */
  private final Map<String, Image> d_cachedImageMap = new HashMap<>();

  /**
   * Reads every option once and opens the root node, so the node stack is not empty until
   * finalizeGeom pops it.
   */
  public GeomImportSession(ICallback callback, IPropertySet props) {
    d_importProps = props;
    d_combineNodes = props.get(COMBINE_NODES);
    d_callback = callback;
    d_pointPool = props.get(POINT_OPTIMIZER).get();
    d_lengthUnitConverter = props.get(SRC_LENGTH_UNIT).getConverterTo(
      props.get(DST_LENGTH_UNIT));
    d_materials = new LinkedHashMap<>();
    d_uniqueMats = new HashMap<>();
    d_matlStack = new ArrayDeque<>();
    d_idObjs = new ArrayList<>();
    d_nodes = new ArrayDeque<>();
    // Converting 1.0 gives the uniform factor; with a converter that multiplies by 0.001 the root
    // becomes a scale of 0.001 on all three axes.
    double scale = d_lengthUnitConverter.convert(1.0);
    d_lengthScale = scale;
    ITransform rootXform = TransformUtil.scale(scale, scale, scale);
    // The id list is still empty here, so the root always gets id 0.
    beginNode("root", new IImportSession.NodeProps(), rootXform);
  }

  public ICallback getCallback() { return d_callback; }

  public IPointOptimizer getPointPool() { return d_pointPool; }

  public Converter getUnitConverter() { return d_lengthUnitConverter; }

  @Override
  public Collection<IMaterial> getMaterials() {
    // Yields the finished IMaterial of each stored id in insertion order; when identical materials
    // are replaced, the same object can appear more than once.
    return theUtil.map(d_materials.values(), p -> p.v2);
  }

  /**
   * Returns null for an id never stored, including one whose finish returned null in endMaterial.
   */
  public IMaterial getMaterial(int id) {
    var result = d_materials.get(id);
    return result != null ? result.v2 : null;
  }

  /**
   * ArrayDeque.getLast throws NoSuchElementException when no material is open, so channel setters
   * must come between beginMaterial and endMaterial.
   */
  protected Material currMaterial() { return d_matlStack.getLast(); }

  @Override
  public void beginMaterial(int id, String name, boolean twoSided) {
    // Materials may nest; each endMaterial finishes the innermost one first.
    Material matl = new Material(id, name, twoSided);
    d_matlStack.addLast(matl);
  }

  private static boolean isSimLabMat(Material mat) {
    String prefix = "Material~";
    if (!mat.name.startsWith(prefix)) return false;
    try {
      Integer.parseInt(mat.name.substring(prefix.length()));
      return true;
    } catch (Throwable t) {}
    return false;
  }

  @Override
  public void endMaterial() {
    // A null result is not recorded, so geometry that refers to that id later finds a pair of
    // nulls through the builder's material lookup.
    Material matl = d_matlStack.removeLast();
    IMaterial nmat = matl.finish(d_callback, d_importProps, d_cachedImageMap);
    if (nmat != null) {
      if (d_importProps.get(REPLACE_IDENTICAL_MATERIALS)) {
        // putIfAbsent returns the earlier material with equal attributes; e.g. ids 3 and 7 with
        // matching attributes both end up mapped to the IMaterial made for id 3.
        IMaterial existing = d_uniqueMats.putIfAbsent(nmat.getAttributes(),
          nmat);
        if (existing != null) nmat = existing;
      }
      d_materials.put(matl.id, new Pair<>(matl, nmat));
    }
  }

  @Override
  public void setMatlChnlColor(int chnl, double r, double g, double b) {
    // The int is a MatlChannel ordinal; a value outside the enum throws
    // ArrayIndexOutOfBoundsException.
    currMaterial().setMatlChnlColor(IImportSession.MatlChannel.values()[chnl],
      r, g, b);
  }

  @Override
  public void setMatlChnlMap(int chnl, double blendFactor, int uTiling,
    int vTiling, String filename, String uvSet, int component) {
    currMaterial().setMatlChnlMap(IImportSession.MatlChannel.values()[chnl],
      blendFactor, uTiling, vTiling, filename, uvSet, component);
  }

  @Override
  public void setMatlChnlParams(int chnl, double... params) {
    currMaterial().setMatlChnlParams(IImportSession.MatlChannel.values()[chnl],
      params);
  }

  @Override
  public void pushModelTransform(double[] matData) {
    // The vecmath Matrix4d array constructor reads 16 values in row-major order; an identity
    // matrix is swapped for the shared IDENTITY so later isIdentity tests avoid extra child nodes.
    Matrix4d mat = new Matrix4d(matData);
    ITransform xform = GeomConstants.IDENTITY4d.equals(mat) ?
      TransformUtil.IDENTITY : new MatrixXform(mat);
    // Model transforms apply to the innermost open node only and are discarded when that node
    // ends.
    currBuilder().pushModelTransform(xform);
  }

  @Override
  public void popModelTransform() { currBuilder().popModelTransform(); }

  @Override
  public void setCurrentColor(int r, int g, int b, int a) {
    // The color, alpha included, goes to the current geometry builder, which is created on demand
    // if none is open.
    currGeom().setCurrentColor(
      ColorPool.get(new Color(r, g, b, a)));
  }

  @Override
  public void setCurrentMatl(int id) { currGeom().setCurrentMatl(id); }

  @Override
  public void polygonOut(double[] flatverts, double[] texuv, double[] normal) {
    currGeom().polygonOut(flatverts, texuv, normal);
  }

  @Override
  public void polylineOut(double[] flatverts) {
    currGeom().polylineOut(flatverts);
  }

  @Override
  public void shellProc(int faceOrient, double[] flatverts, int[] faceList,
    double[] uvs, String[] uvSetNames, int[] uvSets,
    int colorMapping, double[] flatColors, int[] colorFaceList,
    int normalMapping, double[] flatNormals, int[] normalFaceList,
    int creaseMapping, boolean[] creases, int[] creaseFaceList, int[] materials) {
    // Each int argument (face orientation and the three element mappings) is converted to its enum
    // by ordinal, so out-of-range values throw.
    currGeom().shellProc(IImportSession.FaceOrient.values()[faceOrient], flatverts,
      faceList, uvs, uvSetNames, uvSets,
      IImportSession.MeshElementMapping.values()[colorMapping], flatColors, colorFaceList,
      IImportSession.MeshElementMapping.values()[normalMapping], flatNormals,
        normalFaceList,
      IImportSession.MeshElementMapping.values()[creaseMapping], creases, creaseFaceList,
      materials);
  }

  @Override
  public void meshProc(int faceOrient, int rows, int cols, double[] flatverts,
    boolean[] creases) {
    // Face orientation is passed as an ordinal and converted the same way as in shellProc.
    currGeom().meshProc(IImportSession.FaceOrient.values()[faceOrient], rows, cols,
      flatverts, creases);
  }

  @Override
  public boolean circleProc(double[] center, double radius,
    double[] normal, double[] extrusion) {
    // Returns the helper's result unchanged; this and the following curve and text procedures only
    // forward to the current geometry builder.
    return currGeom().circleProc(center, radius, normal, extrusion);
  }

  @Override
  public void metafileProc(double[] origin, double[] u, double[] v) {
    currGeom().metafileProc(origin, u, v);
  }

  @Override
  public boolean circularArcProc(double[] center, double radius,
    double[] normal, double[] startVector, double sweepAngle,
    int arcType, double[] extrusion) {
    return currGeom().circularArcProc(center, radius, normal, startVector,
      sweepAngle, arcType, extrusion);
  }

  @Override
  public boolean circularArcProc(double[] firstPoint, double[] secondPoint,
    double[] thirdpoint, int arcType, double[] extrusion) {
    return currGeom().circularArcProc(firstPoint, secondPoint,
      thirdpoint, arcType, extrusion);
  }

  @Override
  public boolean ellipticalArcProc(double[] center, double[] majorAxis,
    double majorRadius, double[] minorAxis, double minorRadius,
    double[] normal, double startAngle, double endAngle,
    double[] endPointOverrides, int arcType, double[] extrusion) {
    return currGeom().ellipticalArcProc(center, majorAxis, majorRadius,
      minorAxis, minorRadius, normal, startAngle, endAngle, endPointOverrides,
      arcType, extrusion);
  }

  @Override
  public boolean plineProc(double elevation, double[] verts2d, double[] bulges,
    double[] widths, int[] segTypes, double thickness, double[] normal,
    boolean isClosed, double[] planeXform, int segStart, int numSegs) {
    return currGeom().plineProc(elevation, verts2d, bulges, widths, segTypes,
      thickness, normal, isClosed, planeXform, segStart, numSegs);
  }

  @Override
  public boolean textProc(double[] position, double[] direction,
    double[] upVector, String msg, boolean raw, int style, double[] extrusion) {
    return currGeom().textProc(position, direction, upVector, msg, raw, style,
      extrusion);
  }

  /**
   * Ids equal the list size before adding, so they are dense and increase from 0, with nodes and
   * geometry blocks sharing one sequence.
   */
  protected int newId(Placeholder type) {
    int id = d_idObjs.size();
    d_idObjs.add(type);
    return id;
  }

  /**
   * Replaces the placeholder reserved by newId so insertReference can find the finished object.
   */
  protected void commitId(int id, Object obj) {
    d_idObjs.set(id, obj);
  }

  /**
   * Closes the root and returns the top-level nodes; every nested beginNode must already have been
   * matched by endNode.
   */
  @Override
  public Collection<IGeomImportSession.Node> finalizeGeom() {
    assert !d_nodes.isEmpty();
    NodeBuilder root = d_nodes.pop();
    IGeomImportSession.Node rnode = root.toNode();
    // When the root holds no geometry of its own, its children are returned directly, each with
    // the root transform (the unit scale) concatenated before its own transform so the scaling is
    // not lost.
    if (rnode.dg == DisplayGeom.EMPTY) {
      // With a scale factor of 1.0 the root transform is identity and the children list is
      // returned as it stands.
      if (rnode.transform.isIdentity()) return rnode.children;
      List<IGeomImportSession.Node> result = new ArrayList<>(
        rnode.children.size());
      for (IGeomImportSession.Node child : rnode.children) {
        IGeomImportSession.Node newNode = new IGeomImportSession.Node(child.id,
          child.name, rnode.transform.concatenate(child.transform), child.props,
          child.dg, child.children);
        result.add(newNode);
      }
      return result;
    }
    // A root with geometry is returned whole; the root's id slot is never committed and keeps its
    // placeholder.
    return Collections.singleton(rnode);
  }

  @Override
  public long beginNode(String name, IImportSession.NodeProps props) {
    assert !d_nodes.isEmpty();
    return beginNode(name, props, d_nodes.peek().currTransform());
  }

  private long beginNode(String name, IImportSession.NodeProps props,
    ITransform xform) {
    // The node's id is reserved now so insertReference can target it once endNode commits it.
    NodeBuilder builder = new NodeBuilder(newId(Placeholder.NODE),
      StringPool.get(name), props, xform);
    d_nodes.push(builder);
    return builder.nodeId;
  }

  @Override
  public void endNode() {
    // A node with no geometry and no children is left out of its parent, but it is still
    // committed, so a later reference to its id adds it anyway.
    NodeBuilder builder = d_nodes.pop();
    IGeomImportSession.Node node = builder.toNode();
    if (node.dg != DisplayGeom.EMPTY || !node.children.isEmpty())
      d_nodes.peek().addChild(node);
    commitId(builder.nodeId, node);
  }

  protected NodeBuilder currBuilder() { return d_nodes.peek(); }

  /**
   * The id must name a node or geometry block already committed; an id still holding a placeholder
   * is neither, and nothing is added when assertions are off.
   */
  @Override
  public void insertReference(long id) {
    assert id < d_idObjs.size() && id >= 0;
    Object ref = d_idObjs.get((int)id);
    assert ref instanceof IGeomImportSession.Node || ref instanceof DisplayGeom;
    if (ref instanceof IGeomImportSession.Node node)
      currBuilder().addNodeRef(node);
    else {
      if (ref instanceof DisplayGeom)
        currBuilder().addGeomRef(id, (DisplayGeom)ref);
    }
  }

  @Override
  public long beginGeom() { return currBuilder().beginGeom(); }

  @Override
  public void endGeom() { currBuilder().endGeom(); }

  /**
   * The builder creates a geometry helper lazily, so primitives may arrive without an explicit
   * beginGeom.
   */
  protected GeomImportHelper currGeom() { return currBuilder().currGeom(); }

  @Override
  public void endSession() {}

  /**
   * Copies the remaining bytes of imageData into a new direct buffer of the same capacity and byte
   * order, leaving the caller's buffer at its limit, then rewinds the copy for reading.
   */
  @Override
  public void registerImageData(String key, ByteBuffer imageData) {
    ByteBuffer imgDataCopy = ByteBuffer.allocateDirect(
      imageData.capacity()).order(imageData.order());
    imgDataCopy.put(imageData);
    imgDataCopy.position(0);
    // The loader wraps the copy as a stream source; a non-null image is cached under the key so a
    // texture whose filename equals that key uses it without resolving a path.
    Image img = (Image)ImageManager.getImage(key, id -> {
      ByteBufferStreamSrc src = new ByteBufferStreamSrc(imgDataCopy);
      return Image.loadUnchecked(id, src);
    });
    if (img != null)
      d_cachedImageMap.put(key, img);
  }

  /**
   * Builds one node: finished geometry with identity transform is kept for merging into the node's
   * own geometry, while geometry or references under a non-identity transform become child nodes.
   */
  private class NodeBuilder {

    public final int nodeId;
    public final String name;
    public final IImportSession.NodeProps props;
    /**
     * Base transform relative to the parent node, fixed at construction and used as the node's
     * transform in toNode.
     */
    private final ITransform d_transform;
    private final List<DisplayGeom> d_finishedGeoms;
    private final List<IGeomImportSession.Node> d_children;
    /**
     * The first stack holds cumulative model transforms within this node; the second grows only
     * while an explicit geometry block is open, so geometry inside a block is relative to the
     * transform in force at beginGeom.
     */
    private final Deque<ITransform> d_xformStack, d_geomXformStack;
    /**
     * -1 means no explicit geometry block is open and loose geometry is being collected.
     */
    private int d_geomId = -1;
    /**
     * Null after commitGeom until currGeom or beginGeom creates a new helper.
     */
    private GeomImportHelper d_geomBuilder;

    public NodeBuilder(int id, String name, IImportSession.NodeProps props,
      ITransform xform) {
      nodeId = id;
      this.name = name;
      this.props = props;
      d_transform = xform;
      d_finishedGeoms = new ArrayList<>();
      d_children = new ArrayList<>();
      d_xformStack = new ArrayDeque<>();
      // Identity at the bottom keeps peek non-null, so pushes and pops from the importer must
      // balance.
      d_xformStack.push(TransformUtil.IDENTITY);
      d_geomXformStack = new ArrayDeque<>();
      d_geomXformStack.push(TransformUtil.IDENTITY);
      resetGeom();
    }

    /**
     * Creates the geometry helper, requiring the previous one to have been committed.
     */
    private void resetGeom() {
      assert d_geomBuilder == null;
      // A method reference rather than a value, so the helper can read whichever transform is
      // current when it asks.
      Supplier<ITransform> transformSrc = this::currGeomTransform;
      var matMap = new IntFunction<Pair<Material, IMaterial>>() {
        @Override
        public Pair<Material, IMaterial> apply(int i) {
          var pair = d_materials.get(i);
          // Unknown material ids give a pair of nulls instead of null, so the helper need not
          // check the pair itself.
          if (pair == null) return new Pair<>(null, null);
          return pair;
        }
      };
      d_geomBuilder = new GeomImportHelper(transformSrc,
        getPointPool(), props.solid, matMap, d_importProps);
    }

    /**
     * Finishes any open helper and places its result; EMPTY output is dropped, and the display
     * geometry is returned either way so endGeom can commit it.
     */
    private DisplayGeom commitGeom() {
      if (d_geomBuilder == null) return DisplayGeom.EMPTY;
      DisplayGeomBuilder.Rep rep = d_geomBuilder.finish();
      DisplayGeom dg = rep.toDisplay();
      if (dg != DisplayGeom.EMPTY) {
        // Geometry from an explicit block under a non-identity model transform becomes a child
        // node carrying the block id, this node's name and props, with the transform applied as
        // node transform rather than baked into vertices.
        if (d_geomId != -1) {
          final ITransform xform = currTransform();
          if (!xform.isIdentity()) {
            IGeomImportSession.Node child = new IGeomImportSession.Node(d_geomId, name, xform,
              props, dg, Collections.emptyList());
            addChild(child);
          } else d_finishedGeoms.add(dg);
        } else d_finishedGeoms.add(dg);
      }
      // Clearing the helper is what lets resetGeom run again and makes a second commitGeom return
      // EMPTY.
      d_geomBuilder = null;
      return dg;
    }

    /**
     * Loose geometry is committed first so it is not mixed into the new block, which is measured
     * relative to the transform at this point.
     */
    public int beginGeom() {
      commitGeom();
      d_geomId = newId(Placeholder.GEOM);
      resetGeom();
      return d_geomId;
    }

    /**
     * Commits the id even when the result is EMPTY, so a reference to this block later resolves to
     * empty geometry.
     */
    public void endGeom() {
      assert d_geomBuilder != null;
      DisplayGeom dg = commitGeom();
      commitId(d_geomId, dg);
      d_geomId = -1;
    }

    /**
     * Lazily opens a loose geometry helper so primitives sent without beginGeom still have a
     * target.
     */
    public GeomImportHelper currGeom() {
      if (d_geomBuilder == null) resetGeom();
      return d_geomBuilder;
    }

    /**
     * Commits pending geometry and merges all identity-transform pieces into one display geometry
     * for the node.
     */
    public IGeomImportSession.Node toNode() {
      commitGeom();
      DisplayGeom dg = finalizeNodeGeom(d_finishedGeoms);
      // Combining needs the option on, no own geometry, exactly one child and the same name; the
      // result keeps the parent's name and concatenates the parent's base transform with the
      // child's.
      if (d_combineNodes && dg == DisplayGeom.EMPTY && d_children.size() == 1 &&
        name.equals(d_children.get(0).name)) {
        // combine nodes
        IGeomImportSession.Node child = d_children.get(0);
        long id = nodeId == -1 ? child.id : nodeId;
        return new IGeomImportSession.Node(id, name,
          d_transform.concatenate(child.transform),
          child.props, child.dg, child.children);
      }
      // convert door dimensions to the destination length unit
      DoubleUnaryOperator convertLength = slen -> {
        // NaN marks an unset dimension and stays NaN; otherwise e.g. a width of 900 with scale
        // 0.001 becomes 0.9.
        if (Double.isNaN(slen)) return slen;
        return d_lengthScale * slen;
      };
      IImportSession.NodeProps nprops = props;
      // Props are cloned only when a door dimension is set, so the shared props object passed to
      // beginNode is never changed.
      if (!Double.isNaN(props.doorWidth) || !Double.isNaN(props.doorHeight)) {
        nprops = props.clone();
        nprops.doorWidth = convertLength.applyAsDouble(nprops.doorWidth);
        nprops.doorHeight = convertLength.applyAsDouble(nprops.doorHeight);
      }
      return new IGeomImportSession.Node(nodeId, name, d_transform, nprops, dg, d_children);
    }

    public void addChild(IGeomImportSession.Node child) { d_children.add(child); }

    /**
     * Adds a reference to an already committed node; the same Node object may be added under
     * several parents.
     */
    public void addNodeRef(IGeomImportSession.Node node) {
      ITransform xform = currTransform();
      // Under a non-identity transform the node is either given the transform concatenated before
      // its own (combine option) or wrapped in an empty node that has the transform and the
      // referenced node as its only child, keeping its id and name.
      if (!xform.isIdentity()) {
        if (d_combineNodes) {
          node = new IGeomImportSession.Node(node.id, node.name,
            xform.concatenate(node.transform),
            node.props, node.dg, node.children);
        } else {
          node = new IGeomImportSession.Node(node.id, node.name, xform,
            node.props, DisplayGeom.EMPTY, Collections.singleton(node));
        }
      }
      addChild(node);
    }

    /**
     * Adds a reference to an already committed geometry block; loose geometry is committed first
     * so the pieces keep their order.
     */
    public void addGeomRef(long id, DisplayGeom dg) {
      commitGeom(); // commit in-progress geometry
      // Referenced geometry must be a single flat piece, which is what commitGeom stores and what
      // finalizeNodeGeom can merge.
      assert dg.node.getLocalTransform().isIdentity() &&
        dg.node.getChildren().isEmpty();
      // With identity it is merged into this node's geometry; otherwise it becomes a child node
      // carrying the geometry id with this node's name and props.
      ITransform xform = currTransform();
      if (!xform.isIdentity()) {
        // wrap the referenced geometry in a transformed child node
        IGeomImportSession.Node child = new IGeomImportSession.Node(id, name,
          xform, props, dg, Collections.emptyList());
        addChild(child);
      } else d_finishedGeoms.add(dg);
    }

    /**
     * Each entry is the current transform concatenated with the new one, so popping restores the
     * previous cumulative transform exactly.
     */
    public void pushModelTransform(ITransform xform) {
      ITransform nxform = currTransform().concatenate(xform);
      d_xformStack.push(nxform);
      // The geometry stack grows only inside an explicit block, and popModelTransform checks the
      // same condition, so a push and its pop must happen with the same block state.
      if (d_geomId != -1) {
        ITransform gxform = currGeomTransform().concatenate(xform);
        d_geomXformStack.push(gxform);
      }
    }

    public void popModelTransform() {
      d_xformStack.pop();
      if (d_geomId != -1) d_geomXformStack.pop();
    }

    public ITransform currTransform() { return d_xformStack.peek(); }

    /**
     * Outside a block, the full model transform is given to the helper; inside, only the
     * transforms pushed since beginGeom.
     */
    private ITransform currGeomTransform() {
      return d_geomId != -1 ? d_geomXformStack.peek() : currTransform();
    }

    /**
     * Rebuilds a Rep from each piece's local geometry, elements and props and merges them into a
     * single display geometry.
     */
    private DisplayGeom finalizeNodeGeom(Collection<DisplayGeom> dgeoms) {
      List<DisplayGeomBuilder.Rep> reps = new ArrayList<>(dgeoms.size());
      for (DisplayGeom dg : dgeoms) {
        assert dg.node.getLocalTransform().isIdentity() &&
          dg.node.getChildren().isEmpty();
        reps.add(new DisplayGeomBuilder.Rep(dg.node.getLocalGeom(),
          dg.node.getLocalElements(), dg.props));
      }
      return DisplayGeomBuilder.merge(reps).toDisplay();
    }
  }

  /**
   * Mutable record of one material's channel colors, textures and parameters as the importer sends
   * them; finish converts it into native attributes.
   */
  public static class Material {

    public final int id;
    public final String name;
    public final boolean twoSided;

    /**
     * Color fields stay null until set, which keeps them out of the attribute list built in
     * toNativeMatl.
     */
    public Color ambColor;
    public ChnlTextureInfo ambTex;
    public Color diffColor;
    public ChnlTextureInfo diffTex;

    public ChnlTextureInfo bumpTex, normTex;
    public double normStrength;
    public Boolean normDx = null;
    public double bumpIndirectBumpScale;

    public Color specColor;
    public ChnlTextureInfo specTex;
    public double shininess;
    public ChnlTextureInfo shininessTex;

    public Color reflColor;
    public ChnlTextureInfo reflTex;
    public double reflReflectanceScale;
    public double reflReflectivity;

    public ChnlTextureInfo refrTex;
    public double refrRefractionIndex;

    public Color transpColor;
    public ChnlTextureInfo opacityTex;
    public double transpFactor;
    public double translucenceFactor;
    public double transmittanceScale;

    public IMatAttrs.Masking alphaMasking = IMatAttrs.Masking.AUTO;
    public double alphaCutoff = 0.5;

    public Color emissionColor;
    public ChnlTextureInfo emissionTex;
    public double luminance;

    public ChnlTextureInfo displacement;
    public double displacementFactor;
    public ChnlTextureInfo vectorDisplacement;
    public double vectorDisplacementFactor;

    public Color roughnessColor;
    public ChnlTextureInfo roughnessTex;

    public Color glossinessColor;
    public ChnlTextureInfo glossinessTex;

    public Color metallicColor;
    public ChnlTextureInfo metallicTex;

    public Color aoColor;
    public ChnlTextureInfo aoTex;
    public boolean aoInvert = false;

    public Material(int id, String name, boolean twoSided) {
      this.id = id;
      this.name = name;
      this.twoSided = twoSided;
      // White transparency color with factor 0 yields a white opacity color, i.e. fully opaque,
      // unless the importer sets them.
      transpColor = Color.WHITE;
      transpFactor = 0.;
    }

    public void setMatlChnlColor(IImportSession.MatlChannel chnl,
      double r, double g, double b) {
      // Each component is clamped to 0..1 before building the Color, e.g. 1.2 becomes 1.0 and -0.1
      // becomes 0.0.
      Supplier<Color> toColor = () -> {
        double re = Util.clampT(r, 0., 1.);
        double gr = Util.clampT(g, 0., 1.);
        double bl = Util.clampT(b, 0., 1.);
        return new Color((float)re, (float)gr, (float)bl);
      };
      switch (chnl) {
      case AMBIENT:
        ambColor = toColor.get();
        break;
      case DIFFUSE:
        diffColor = toColor.get();
        break;
      case SPECULAR:
        specColor = toColor.get();
        break;
      case SHININESS:
        // shininess is taken from r, clamped to the shininess range
        shininess = IMatAttrs.SHININESS.range.clampValue(r).doubleValue();
        break;
      case ILLUMINATION:
        emissionColor = toColor.get();
        break;
      case TRANSPARENCY:
        transpColor = toColor.get();
        break;
      case REFLECTION:
        reflColor = toColor.get();
        break;
      case ROUGHNESS:
        roughnessColor = toColor.get();
        break;
      case GLOSSINESS:
        glossinessColor = toColor.get();
        break;
      case METALLIC:
        metallicColor = toColor.get();
        break;
      case AMBIENT_OCCLUSION:
        aoColor = toColor.get();
        break;
      // Channels without a color slot, such as bump or normal, are ignored.
      default:
        break;
      }
    }

    public void setMatlChnlMap(IImportSession.MatlChannel chnl,
      double blendFactor, int uTiling, int vTiling, String filename,
      String uvSet, int component) {
      // Tiling codes are converted before the channel is chosen, so every channel gets the same
      // mapping.
      ChnlTextureInfo tex = new ChnlTextureInfo(filename, toTiling(uTiling),
        toTiling(vTiling), blendFactor, uvSet, component);
      switch (chnl) {
      case AMBIENT:
        ambTex = tex;
        break;
      case DIFFUSE:
        diffTex = tex;
        break;
      case SPECULAR:
        specTex = tex;
        break;
      case SHININESS:
        shininessTex = tex;
        break;
      case ILLUMINATION:
        emissionTex = tex;
        break;
      case TRANSPARENCY:
        opacityTex = tex;
        break;
      case REFLECTION:
        reflTex = tex;
        break;
      case ROUGHNESS:
        roughnessTex = tex;
        break;
      case GLOSSINESS:
        glossinessTex = tex;
        break;
      case METALLIC:
        metallicTex = tex;
        break;
      case AMBIENT_OCCLUSION:
        aoTex = tex;
        break;
      case BUMP:
        bumpTex = tex;
        break;
      case NORMAL:
        normTex = tex;
        break;
      case REFRACTION:
        refrTex = tex;
        break;
      case DISPLACEMENT:
        displacement = tex;
        break;
      case VECTOR_DISPLACEMENT:
        vectorDisplacement = tex;
        break;
      default:
        break;
      }
    }

    /**
     * Maps tiling codes 1 to 4 onto the enum in order; any other code, e.g. 0 or 7, falls back to
     * TILE.
     */
    private static Tiling toTiling(int tiling) {
      switch (tiling) {
      case 1:
        return Tiling.TILE;
      case 2:
        return Tiling.CROP;
      case 3:
        return Tiling.CLAMP;
      case 4:
        return Tiling.MIRROR;
      default:
        return Tiling.TILE; // default
      }
    }

    /**
     * The number of values needed depends on the channel; too few values for a required index
     * throw ArrayIndexOutOfBoundsException.
     */
    public void setMatlChnlParams(IImportSession.MatlChannel chnl,
      double... params) {
      switch (chnl) {
      case ILLUMINATION:
        luminance = params[0];
        break;
      case TRANSPARENCY:
        // Transparency needs three values; a fourth gives the masking mode as an ordinal and a
        // fifth the alpha cutoff, otherwise AUTO and 0.5 remain.
        transpFactor = params[0];
        translucenceFactor = params[1];
        transmittanceScale = params[2];
        if (params.length > 3)
          alphaMasking = IMatAttrs.Masking.values()[(int)params[3]];
        if (params.length > 4)
          alphaCutoff = params[4];
        break;
      case REFLECTION:
        reflReflectanceScale = params[0];
        reflReflectivity = params[1];
        break;
      case AMBIENT_OCCLUSION:
        // Any nonzero value turns on ambient occlusion inversion.
        aoInvert = params[0] != 0.;
        break;
      case BUMP:
        bumpIndirectBumpScale = IMatAttrs.BUMP_SCALE.range.clampValue(params[0]).doubleValue();
        break;
      case NORMAL:
        normStrength = params[0];
        // An optional second value, when nonzero, marks the normal map as DirectX style; when
        // absent normDx stays null and only the import property decides.
        if (params.length > 1)
          normDx = params[1] != 0.;
        break;
      case REFRACTION:
        refrRefractionIndex = params[0];
        break;
      case DISPLACEMENT:
        displacementFactor = IMatAttrs.PARALLAX_SCALE.range.clampValue(params[0]).doubleValue();
        break;
      case VECTOR_DISPLACEMENT:
        vectorDisplacementFactor = IMatAttrs.PARALLAX_SCALE.range.clampValue(params[0]).doubleValue();
        break;
      default:
        break;
      }
    }

    /**
     * Converts the record to attributes and lets the callback create the material object from the
     * record and those attributes.
     */
    public IMaterial finish(ICallback callback, IPropertySet props,
      Map<String, Image> cachedImageMap) {
      IMatAttrs attrs = toNativeMatl(callback, props, cachedImageMap);
      if (attrs == null) return null;
      return callback.createMaterial(this, attrs);
    }

    private IMatAttrs toNativeMatl(ICallback callback, IPropertySet iprops,
      Map<String, Image> cachedImageMap) {
      // Diffuse color falls back to the ambient color and then to the default diffuse color.
      Color dcolor = null;
      if (diffColor != null) dcolor = diffColor;
      else if (ambColor != null) dcolor = ambColor;
      Texture dtex = toNativeTex(callback, cachedImageMap, diffTex);
      if (dcolor == null) dcolor = IMatAttrs.DIFFUSE_COLOR.defVal;
      Color ocolor;
      // With transpColor white and transpFactor 0.25, each scaled component is 0.25 and the
      // opacity color is gray 0.75; a factor outside 0..1 makes the Color constructor throw
      // IllegalArgumentException.
      if (!iprops.get(IGeomImportSession.IGNORE_TRANSPARENCY_COLOR)) {
        // opacity is the complement of the scaled transparency color
        float[] tcomps = new float[3];
        float tfactor = (float)transpFactor;
        transpColor.getColorComponents(tcomps);
        float tr = tcomps[0]*tfactor;
        float tg = tcomps[1]*tfactor;
        float tb = tcomps[2]*tfactor;
        float transparency = 0.3f*tr + 0.59f*tg + 0.11f*tb;
        float alpha = 1.f - transparency;
        ocolor = new Color(1-tr,1-tg,1-tb);
      } else {
        // When the transparency color is ignored, opacity is a gray of 1 minus the factor, e.g.
        // 0.25 gives gray 0.75.
        float alpha = 1.f-(float)transpFactor;
        ocolor = new Color(alpha,alpha,alpha);
      }
      Texture stex = toNativeTex(callback, cachedImageMap, specTex);
      Texture shtex = toNativeTex(callback, cachedImageMap, shininessTex);
      Texture atex = toNativeTex(callback, cachedImageMap, ambTex);
      Texture btex = toNativeTex(callback, cachedImageMap, bumpTex);
      Texture ntex = toNativeTex(callback, cachedImageMap, normTex);
      Texture otex = toNativeTex(callback, cachedImageMap, opacityTex);
      Texture etex = toNativeTex(callback, cachedImageMap, emissionTex);
      Texture rtex = toNativeTex(callback, cachedImageMap, reflTex);
      Texture disptex = toNativeTex(callback, cachedImageMap, displacement);
      Texture vdisptex = toNativeTex(callback,cachedImageMap, vectorDisplacement);
      Texture roughtex = toNativeTex(callback, cachedImageMap, roughnessTex);
      Texture glosstex = toNativeTex(callback, cachedImageMap, glossinessTex);
      Texture mtex = toNativeTex(callback, cachedImageMap, metallicTex);
      Texture aotex = toNativeTex(callback, cachedImageMap, aoTex);
      // Two textures count as the same when both are null or they refer to the identical image
      // object.
      BiPredicate<Texture,Texture> tImagesEqual = (t1,t2) -> {
        if (t1 == t2) return true;
        if (t1 == null || t2 == null) return false;
        return t1.image == t2.image;
      };
      // check if opacity texture is equivalent to diffuse or ambient texture
      if (otex != null &&
        (tImagesEqual.test(otex, dtex) || tImagesEqual.test(otex, atex)))
        otex = null;
      // material option bits
      int options = 0;
      if (!twoSided)
        options |= 2; // single-sided
      // Flat list of alternating property and value; addParam skips null values, so unset colors
      // and missing textures are simply omitted.
      List<Object> attrs = new ArrayList<>();
      TriConsumer<MatChannel, ChnlTextureInfo, Texture> addTexInfo
        = (channel, ci, tex) -> {
          // Nothing is added for a channel with no texture info; a component of 0 to 3 is added
          // only when the channel has a component property, so e.g. -1 adds none.
          if (ci == null) return;
          addParam(attrs, IMatAttrs.getTextureProp(channel), tex);
          if (ci.component >= 0 && ci.component <= 3) {
            if (IMatAttrs.getCompProp(channel) != null)
              addParam(attrs, IMatAttrs.getCompProp(channel),
                IMatAttrs.Component.values()[ci.component]);
          }
        };
      // put all the attributes
      // basic properties
      addParam(attrs, MatAttrs.AMBIENT_COLOR, ambColor);
      addTexInfo.accept(MatChannel.AMBIENT, ambTex, atex);
      addTexInfo.accept(MatChannel.BUMP, bumpTex, btex);
      addParam(attrs, MatAttrs.BUMP_SCALE, bumpIndirectBumpScale);
      addParam(attrs, MatAttrs.DIFFUSE_COLOR, dcolor);
      addTexInfo.accept(MatChannel.DIFFUSE, diffTex, dtex);
      addParam(attrs, MatAttrs.EMISSIVE_COLOR, emissionColor);
      addTexInfo.accept(MatChannel.EMISSIVE, emissionTex, etex);
      addTexInfo.accept(MatChannel.NORMAL, normTex, ntex);
      addParam(attrs, MatAttrs.OPACITY_COLOR, ocolor);
      addTexInfo.accept(MatChannel.OPACITY, opacityTex, otex);
      addParam(attrs, MatAttrs.MASKING, alphaMasking);
      addParam(attrs, MatAttrs.REFLECTION_COLOR, reflColor);
      addTexInfo.accept(MatChannel.REFLECTION, reflTex, rtex);
      addParam(attrs, MatAttrs.SPECULAR_COLOR, specColor);
      addTexInfo.accept(MatChannel.SPECULAR, specTex, stex);
      addParam(attrs, MatAttrs.SHININESS, shininess);
      addTexInfo.accept(MatChannel.SHININESS, shininessTex, shtex);
      // Parallax uses the displacement texture when it loaded, otherwise the vector displacement,
      // and the scale follows the same choice.
      addTexInfo.accept(MatChannel.PARALLAX,
        disptex != null ? displacement : vectorDisplacement,
        disptex != null ? disptex : vdisptex);
      addParam(attrs, MatAttrs.PARALLAX_SCALE,
          disptex != null ? displacementFactor : vectorDisplacementFactor);
      // PBR properties
      addParam(attrs, MatAttrs.ROUGHNESS_COLOR, roughnessColor);
      addTexInfo.accept(MatChannel.ROUGHNESS, roughnessTex, roughtex);
      addParam(attrs, MatAttrs.GLOSSINESS_COLOR, glossinessColor);
      addTexInfo.accept(MatChannel.GLOSSINESS, glossinessTex, glosstex);
      addParam(attrs, MatAttrs.METALLIC_COLOR, metallicColor);
      addTexInfo.accept(MatChannel.METALLIC, metallicTex, mtex);
      addParam(attrs, MatAttrs.AMBIENT_OCCLUSION_COLOR, aoColor);
      addTexInfo.accept(MatChannel.AMBIENT_OCCLUSION, aoTex, aotex);
      // other options
      if (aoInvert)
        options |= 0x40; // invert ambient occlusion
      // Glossiness is used only when no roughness color or texture exists at all.
      if (roughnessColor == null && roughtex == null &&
        (glossinessColor != null || glosstex != null))
        options |= 4; // use glossiness
      if (ntex == null && btex != null)
        options |= 8; // use bump map
      if (iprops.get(IGeomImportSession.DIRECTX_NORMALS) || (normDx != null && normDx))
        options |= 0x10; // DirectX normals
      // compute initial workflow
      IMatAttrs.Workflow workflow = IMatAttrs.Workflow.SPECULAR; // default
      // Examples: any metallic info gives METALLIC; roughness or glossiness with specular info
      // gives SPECULAR_PBR; glossiness alone gives METALLIC; none of these keeps SPECULAR.
      boolean hasRoughness   = roughnessColor != null || roughtex != null;
      boolean hasGlossiness  = glossinessColor != null || glosstex != null;
      boolean hasMetallic    = metallicColor != null || mtex != null;
      boolean hasSpecular    = specColor != null || stex != null;
      if (hasMetallic)
        workflow = IMatAttrs.Workflow.METALLIC;
      else if (hasRoughness || hasGlossiness) {
        if (hasSpecular)
          workflow = IMatAttrs.Workflow.SPECULAR_PBR;
        else
          workflow = IMatAttrs.Workflow.METALLIC; // fallback to rough/metallic on glossy surfaces
      }
      // check for forcing PBR
      MaterialPbrConversion pbrConv = iprops.get(IGeomImportSession.PBR_CONVERSION);
      // Forced conversion applies only to materials that stayed SPECULAR and only when the
      // configured conversion targets another workflow.
      final boolean convertToPbr = workflow == IMatAttrs.Workflow.SPECULAR &&
        pbrConv.workflow != IMatAttrs.Workflow.SPECULAR;
      if (convertToPbr)
        workflow = pbrConv.workflow;
      addParam(attrs, MatAttrs.WORKFLOW, workflow);
      addParam(attrs, MatAttrs.OPTIONS, options);
      // save initial material
      MatAttrs result = new MatAttrs(attrs);
      // check if transform needed
      if (convertToPbr) {
        // set any PBR specific options
        options = result.getOptions();
        // The invert and glossiness bits are cleared and the configured bits added, so the
        // glossiness choice below depends only on the conversion options.
        options &= ~(0x40 | 4);
        options |= pbrConv.matOptions;
        result = result.apply(IMatAttrs.OPTIONS, options);
        // convert any non-PBR channels to compatible channels.
        // remove original specular, roughness/glossiness
        boolean useGlossiness = (options & 4) != 0;
        Set<MatChannel> resetChannels = EnumSet.noneOf(MatChannel.class);
        // Each PBR channel is filled from the conversion's source rule, except channels that the
        // chosen workflow and roughness or glossiness choice do not use.
        for (MatChannel chnl : MaterialPbrConversion.PBR_CHANNELS) {
          // skip channels that aren't being used
          if ((workflow == IMatAttrs.Workflow.METALLIC && chnl == MatChannel.SPECULAR) ||
            (workflow == IMatAttrs.Workflow.SPECULAR_PBR && chnl == MatChannel.METALLIC) ||
            (useGlossiness && chnl == MatChannel.ROUGHNESS) ||
            (!useGlossiness && chnl == MatChannel.GLOSSINESS))
            continue;
          // add/remove the channel with the appropriate mapping
          MaterialPbrConversion.SrcInfo sinfo = pbrConv.getSrcInfo(chnl);
          switch (sinfo.type) {
          case CONSTANT:
            // Constant sources set a single value from x for single-component channels and a color
            // from x, y and z for the others.
            if (IMatAttrs.isSingleCompChannel(chnl))
              result = result.applyValue(chnl, sinfo.cVal.x);
            else
              result = result.applyColor(chnl, new Color((float)sinfo.cVal.x,
                (float)sinfo.cVal.y, (float)sinfo.cVal.z));
            break;
          case CHANNEL:
            // A channel mapped to itself is left as it is; otherwise texture, fade and fade source
            // are copied from the source channel.
            if (sinfo.chnl != chnl) {
              // copy the texture information
              result = result.applyTexture(chnl, result.getTexture(sinfo.chnl));
              result = result.applyFade(chnl, result.getFade(sinfo.chnl));
              result = result.applyFadeSrc(chnl,result.getFadeSource(sinfo.chnl));
              // check if the channel is single component
              if (IMatAttrs.isSingleCompChannel(chnl)) {
                // A single-component target reads the chosen component, taking the source's value
                // directly or the matching component of the source color when that color is set.
                result = result.applyTexComp(chnl, sinfo.chnlComp);
                if (IMatAttrs.isSingleCompChannel(sinfo.chnl))
                  result = result.applyValue(chnl,result.getValue(sinfo.chnl));
                else {
                  Color color = result.getColor(sinfo.chnl);
                  if (color != null) {
                    float[] comps = new float[4];
                    color.getComponents(comps);
                    result = result.applyValue(chnl,comps[sinfo.chnlComp.ordinal()]);
                  }
                }
              }
              // Source channels are collected so that their original contents are cleared after
              // all copies are made.
              resetChannels.add(sinfo.chnl); // reset the source channel
            }
            break;
          default:
            break;
          }
        }
        // reset values of any modified/orphaned channels
        MatAttrs defAttrs = new MatAttrs();
        // Each collected source channel gets texture, component, fade, color and value from a
        // default attribute set.
        for (MatChannel chnl : resetChannels) {
          result = result.applyTexture(chnl, defAttrs.getTexture(chnl));
          result = result.applyTexComp(chnl, defAttrs.getTexComp(chnl));
          result = result.applyFade(chnl, defAttrs.getFade(chnl));
          result = result.applyFadeSrc(chnl, defAttrs.getFadeSource(chnl));
          result = result.applyColor(chnl, defAttrs.getColor(chnl));
          result = result.applyValue(chnl, defAttrs.getValue(chnl));
        }
      }
      return result;
    }

    /**
     * Appends property then value, keeping the list in pairs; a null value adds neither.
     */
    private static <T> void addParam(List<Object> props, IPropertySet.Prop<T> prop, T val) {
      if (val == null) return;
      props.add(prop);
      props.add(val);
    }

    private Texture toNativeTex(ICallback callback,
      Map<String, Image> cachedImageMap, ChnlTextureInfo tex) {
      return tex == null ? null : tex.toNativeTex(callback, cachedImageMap);
    }

    public static enum Tiling {TILE, CROP, CLAMP, MIRROR}

    public static class ChnlTextureInfo {

      public final String filename;
      public final Tiling uTiling, vTiling;
      public final double blendFactor;
      public final String uvSet;
      public final int component;

      public ChnlTextureInfo(String filename, Tiling uTiling, Tiling vTiling,
        double blendFactor, String uvSet, int component) {
        this.filename = filename;
        this.uTiling = uTiling;
        this.vTiling = vTiling;
        this.blendFactor = blendFactor;
        this.uvSet = uvSet;
        this.component = component;
      }

      /**
       * Looks the image up first among registered images by exact filename, then resolves the path
       * through the callback and loads by absolute path; any failure prints to stderr and returns
       * null, so the channel gets no texture.
       */
      public Texture toNativeTex(ICallback callback,
        Map<String, Image> cachedImageMap) {
        // returns null if image not found
        Supplier<IImage> getImage = () -> {
          if (cachedImageMap.containsKey(filename))
            return cachedImageMap.get(filename);
          File file = callback.resolvePath(filename);
          if (file == null) {
            System.err.println("Could not resolve image path for "
              + filename);
            return null;
          }
          IImage loaded = ImageManager.getImage(file.getAbsolutePath());
          if (loaded == null)
            System.err.println("Could not get image for "
              + file.getAbsolutePath());
          return loaded;
        };
        IImage img = getImage.get();
        if (img == null) return null;
        // CROP maps to CLAMP and CLAMP to CLAMP_TO_EDGE; the assert only triggers for an enum
        // constant not handled by the switch.
        Function<Tiling, Texture.Wrap> wrap = (t) -> {
          switch (t) {
          case TILE:
            return Texture.Wrap.REPEAT;
          case CROP:
            return Texture.Wrap.CLAMP;
          case CLAMP:
            return Texture.Wrap.CLAMP_TO_EDGE;
          case MIRROR:
            return Texture.Wrap.MIRRORED_REPEAT;
          default:
            break;
          }
          assert (false);
          return Texture.Wrap.REPEAT;
        };
        Texture.Wrap uWrap = wrap.apply(uTiling);
        Texture.Wrap vWrap = wrap.apply(vTiling);
        // A black border color is supplied only when either wrap mode requires one.
        return new Texture(img, Texture.Mode.MODULATE, uWrap, vWrap,
          uWrap.requiresBorderColor || vWrap.requiresBorderColor ? Color.BLACK : null,
          uvSet);
      }
    }
  }

  /**
   * Supplied by the caller: builds the final material object from a record and its attributes, and
   * turns a texture filename into a file, or null when not found.
   */
  public static interface ICallback {

    public IMaterial createMaterial(Material matl, IMatAttrs attrs);

    public File resolvePath(String path);
  }

  /**
   * Resolves paths by trying each library directory in order and returning the first match;
   * directories added later are searched last.
   */
  public static abstract class ACallback implements ICallback {

    private final List<File> d_libDirs;

    public ACallback(File... libDirs) {
      // The array is copied into a growable list so addLibDir can append.
      d_libDirs = new ArrayList<>(Arrays.asList(libDirs));
      if (libDirs.length > 0) {
        System.out.println("Searching for resources in:");
        for (File libDir : libDirs)
          System.out.println("\t" + libDir.getAbsolutePath());
      }
    }

    public void addLibDir(File dir) {
      d_libDirs.add(dir);
    }

    @Override
    public File resolvePath(String path) {
      // Returns null when no directory yields a match, which toNativeTex reports as an unresolved
      // image path.
      for (File dir : d_libDirs) {
        File result = IOUtil.resolvePath(path, dir, null);
        if (result != null) return result;
      }
      return null;
    }
  }
}

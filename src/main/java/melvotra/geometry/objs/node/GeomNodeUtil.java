package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

public class GeomNodeUtil
{
   /** Geometry of one node and the transform that places it. */
   public static class QuickFlatten
   {
      public final IGeom geom;
      public final TransformInfo ti;

      public QuickFlatten(IGeom geom, TransformInfo ti)
      {
         this.geom = geom;
         this.ti = ti;
      }
   }

   public static IGeomNode newNode(IGeom geom)
   {
      return newNode(TransformUtil.IDENTITY, geom, Elements.NONE);
   }

   public static IGeomNode newNode(List<? extends IGeomNode> children)
   {
      return newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
   }

   public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements)
   {
      return newNode(xform, geom, elements, Collections.emptyList());
   }

   public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements,
      List<? extends IGeomNode> children)
   {
      return new Node(xform, geom, elements, children);
   }

   private static Matrix4d inverse(Matrix4d mat)
   {
      final Matrix4d inv = new Matrix4d(mat);
      try {
         inv.invert();
      } catch (SingularMatrixException e) {
         inv.setIdentity();
      }
      return inv;
   }

   private static class Node implements IGeomNode
   {
      private static final long serialVersionUID = 1L;

      private final ITransform d_xform;
      private final IGeom d_geom;
      private final IPropertySet d_elements;
      private final List<IGeomNode> d_children;

      Node(ITransform xform, IGeom geom, IPropertySet elements, List<? extends IGeomNode> children)
      {
         d_xform = xform;
         d_geom = geom;
         d_elements = elements;
         d_children = children.isEmpty()? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(children));
      }

      @Override public List<IGeomNode> getChildren() { return d_children; }

      @Override public IGeom getLocalGeom() { return d_geom; }

      @Override public IPropertySet getLocalElements() { return d_elements; }

      @Override public ITransform getLocalTransform() { return d_xform; }

      @Override public int getNumPrims(int types)
      {
         int n = d_geom.getNumPrims(types);
         for (IGeomNode child : d_children) {
            n += child.getNumPrims(types);
         }
         return n;
      }

      @Override public AABox getBoundingBox(AABox aabb)
      {
         final AABox dst = GeomUtil.getBoundsTransformer(d_xform.getInfo(), aabb);
         d_geom.getBoundingBox(dst);
         for (IGeomNode child : d_children) {
            child.getBoundingBox(dst);
         }
         return aabb;
      }

      @Override public Iterator<Byte> iteratePrimTypes()
      {
         final List<Byte> types = new ArrayList<>();
         d_geom.iteratePrimTypes(0).forEachRemaining(types::add);
         for (IGeomNode child : d_children) {
            child.iteratePrimTypes().forEachRemaining(types::add);
         }
         return types.iterator();
      }

      @Override public IGeomNode quickTransform(TransformInfo ti)
      {
         return ti.isIdentity()? this : newNode(ti.xform.concatenate(d_xform), d_geom, d_elements, d_children);
      }

      @Override public List<QuickFlatten> quickFlatten()
      {
         final List<QuickFlatten> result = new ArrayList<>();
         quickFlatten(d_xform.getInfo(), result);
         return result;
      }

      private void quickFlatten(TransformInfo ti, List<QuickFlatten> result)
      {
         result.add(new QuickFlatten(d_geom, ti));
         for (IGeomNode child : d_children) {
            for (QuickFlatten qf : child.quickFlatten()) {
               result.add(new QuickFlatten(qf.geom, ti.concatenate(qf.ti.xform)));
            }
         }
      }

      @Override public IGeomNode flatten()
      {
         if (d_children.isEmpty() && d_xform.isIdentity()) {
            return this;
         }
         final List<IGeom> geoms = new ArrayList<>();
         final ElementsBuilder elems = new ElementsBuilder();
         flatten(TransformUtil.IDENTITY_INFO, geoms, elems);
         return GeomNodeUtil.newNode(TransformUtil.IDENTITY, GeomUtil.group(geoms), elems.finish());
      }

      private void flatten(TransformInfo parent, List<IGeom> geoms, ElementsBuilder elems)
      {
         final TransformInfo ti = parent.concatenate(d_xform);
         final int n = d_geom.getNumPrims(7);
         if (n > 0) {
            geoms.add(d_geom.transform(ti, 1));
            elems.add(Elements.transform(d_elements, ti), n);
         }
         for (IGeomNode child : d_children) {
            if (child instanceof Node) {
               ((Node)child).flatten(ti, geoms, elems);
            } else {
               final IGeomNode flat = child.quickTransform(ti).flatten();
               geoms.add(flat.getLocalGeom());
               elems.add(flat.getLocalElements(), flat.getNumPrims(7));
            }
         }
      }

      @Override public IGeomNode applyLocalGeom(IGeom geom)
      {
         return geom == d_geom? this : newNode(d_xform, geom, d_elements, d_children);
      }

      @Override public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, List<IGeomNode> children)
      {
         return GeomNodeUtil.newNode(xform, geom, elements, children);
      }

      @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin,
         Vector3d rayDir, double maxDist, ITest<AABox> tester)
      {
         IIsectCollector dst = isects;
         Point3d begin = rayBegin;
         Vector3d dir = rayDir;
         double dist = maxDist;
         ITest<AABox> test = tester;
         if (!d_xform.isIdentity()) {
            final Matrix4d mat = d_xform.toMatrix(false), inv = inverse(mat);
            begin = Util3D.xform(inv, rayBegin);
            dir = Util3D.xform(inv, rayDir);
            final double len = dir.length();
            dir.scale(1.0/len);
            dist = maxDist*len;
            test = box -> tester.test(box.transform(mat));
            dst = new WorldCollector(isects, mat, d_xform.getInfo());
         }
         d_geom.pickPoints(dst, filter, source, d_elements.get(Elements.CREASE), begin, dir, dist, test);
         int offset = d_geom.getNumPrims(7);
         for (IGeomNode child : d_children) {
            final int base = offset;
            child.pickPoints(new melvotra.geometry.objs.AdjustIxIsectCollector(dst, i -> i + base), filter, source,
               begin, dir, dist, test);
            offset += child.getNumPrims(7);
         }
      }

      @Override public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
         throws CancelObjectPicking
      {
         final ConvexHull local = d_xform.isIdentity()? region : region.transform(inverse(d_xform.toMatrix(false)));
         d_geom.pickBox(source, d_elements.get(Elements.CREASE), filter, local, isects);
         int offset = d_geom.getNumPrims(7);
         for (IGeomNode child : d_children) {
            final int base = offset;
            child.pickBox(source, filter, local, new melvotra.geometry.objs.AdjustIxBoxCollector(isects, i -> i + base));
            offset += child.getNumPrims(7);
         }
      }

      @Override public boolean canManipulate()
      {
         return d_children.isEmpty() && d_geom instanceof IManipulatable;
      }

      @Override public void generateManipHandles(Consumer<? super IHandle> handles)
      {
         if (canManipulate()) {
            ((IManipulatable)d_geom).generateManipHandles(h -> handles.accept(new NodeHandle(this, h)));
         }
      }
   }

   /** Passes local intersections on in the parent's coordinates. */
   private static class WorldCollector implements IIsectCollector
   {
      private final IIsectCollector d_base;
      private final Matrix4d d_mat;
      private final TransformInfo d_ti;

      WorldCollector(IIsectCollector base, Matrix4d mat, TransformInfo ti)
      {
         d_base = base;
         d_mat = mat;
         d_ti = ti;
      }

      @Override public void validate() { d_base.validate(); }

      @Override public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
      {
         d_base.addNonFace(obj, Util3D.xform(d_mat, p), type, primIx, primElements);
      }

      @Override public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
      {
         d_base.addInfinite(obj, Util3D.xform(d_mat, p), type, prim == null? null : prim.transform(d_ti, 0));
      }

      @Override public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
         Supplier<Vector3d> getNormal, IPrimElements faceElements)
      {
         d_base.addFace(obj, Util3D.xform(d_mat, p), primIx, () -> getPrim.get().transform(d_ti, 0), () -> {
            final Vector3d n = d_ti.getTransformer().transformNew(getNormal.get());
            n.normalize();
            return n;
         }, faceElements);
      }
   }

   /** A handle of a node's local geometry; locations are in the parent's coordinates, results are nodes. */
   private static class NodeHandle implements IHandle
   {
      private final Node d_node;
      private final IHandle d_base;

      NodeHandle(Node node, IHandle base)
      {
         d_node = node;
         d_base = base;
      }

      @Override public boolean equals(Object obj)
      {
         return obj == this || obj instanceof NodeHandle && ((NodeHandle)obj).d_base.equals(d_base);
      }

      @Override public int hashCode()
      {
         return d_base.hashCode();
      }

      private Point3d toLocal(Point3d p)
      {
         return d_node.d_xform.isIdentity()? p : Util3D.xform(inverse(d_node.d_xform.toMatrix(false)), p);
      }

      private Object toNode(Object geom)
      {
         return geom instanceof IGeom? d_node.applyLocalGeom((IGeom)geom) : geom;
      }

      @Override public IGeomNode getGeom()
      {
         return d_base.getGeom().quickTransform(d_node.d_xform.getInfo());
      }

      @Override public Pair<SnapMode, IIsectFilter> getPickFilter()
      {
         return d_base.getPickFilter();
      }

      @Override public ISnapConstraint getConstraint(Point3d handleLoc)
      {
         final ISnapConstraint c = d_base.getConstraint(toLocal(handleLoc));
         return (c == null || d_node.d_xform.isIdentity())? c : c.transform(d_node.d_xform.toMatrix(false));
      }

      @Override public void begin(Point3d handleLoc, ISnapConstraint constraint)
      {
         final ISnapConstraint c = (constraint == null || d_node.d_xform.isIdentity())? constraint
            : constraint.transform(inverse(d_node.d_xform.toMatrix(false)));
         d_base.begin(toLocal(handleLoc), c);
      }

      @Override public Object modify(Point3d newLoc) throws ManipException
      {
         return toNode(d_base.modify(toLocal(newLoc)));
      }

      @Override public Object end()
      {
         return toNode(d_base.end());
      }
   }
}

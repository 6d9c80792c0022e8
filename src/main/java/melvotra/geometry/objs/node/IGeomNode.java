package melvotra.geometry.objs.node;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.IPropertySet;

/**
 * A node of a geometry tree: local geometry with its elements, and child nodes, all under the local transform.
 * Primitives are numbered local geometry first, then each child in order.
 */
public interface IGeomNode extends Serializable
{
   List<IGeomNode> getChildren();

   IGeom getLocalGeom();

   IPropertySet getLocalElements();

   ITransform getLocalTransform();

   int getNumPrims(int types);

   /** Adds the bounds in the parent's coordinates. */
   AABox getBoundingBox(AABox aabb);

   Iterator<Byte> iteratePrimTypes();

   /** @return this node with {@code ti} applied after its local transform */
   IGeomNode quickTransform(TransformInfo ti);

   /** @return the geometry of every node with the transform from this node's parent */
   List<GeomNodeUtil.QuickFlatten> quickFlatten();

   /** @return one node holding all geometry transformed into the parent's coordinates */
   IGeomNode flatten();

   IGeomNode applyLocalGeom(IGeom geom);

   IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, List<IGeomNode> children);

   void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Vector3d rayDir,
      double maxDist, ITest<AABox> tester);

   void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
      throws CancelObjectPicking;

   boolean canManipulate();

   void generateManipHandles(Consumer<? super IHandle> handles);
}

package melvotra.geometry.objs;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;

/** Geometry without primitives. */
public class EmptyGeom implements IGeom
{
   private static final long serialVersionUID = 1L;

   public static final EmptyGeom INSTANCE = new EmptyGeom();

   private EmptyGeom() { }

   private Object readResolve() throws ObjectStreamException
   {
      return INSTANCE;
   }

   @Override public boolean isManifold() { return false; }

   @Override public IGeom optimize(IPointOptimizer pool) { return this; }

   @Override public AABox getBoundingBox(AABox aabb) { return aabb; }

   @Override public IDOF getDOF() { return IDOF.FREE; }

   @Override public IDOF getRetainingDOF() { return IDOF.FREE; }

   @Override public IGeom transform(TransformInfo ti, int options) { return this; }

   @Override public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }

   @Override public boolean isShell() { return true; }

   @Override public boolean canExplode() { return true; }

   @Override public int getNumPrims(int types) { return 0; }

   @Override public Iterator<Byte> iteratePrimTypes(int offset) { return Collections.emptyIterator(); }

   @Override public Collection<IGeom> explode(Collection<IGeom> prims) { return prims; }

   @Override public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
      ConvexHull region, IBoxCollector isects) { }

   @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
      IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) { }

   @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) { }

   @Override public void getAll(IResult<? super IPrimitive> result) { }
}

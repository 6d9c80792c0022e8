package melvotra.geometry.objs;

import java.util.Collection;
import java.util.Iterator;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/** IGeom behaviour of a geometry that is a single primitive. */
public abstract class APrimitive implements IPrimitive
{
   private static final long serialVersionUID = 1L;

   @Override public boolean isManifold()
   {
      return false;
   }

   @Override public boolean isAxisAlignedBlock(TransformInfo parentXform)
   {
      return false;
   }

   @Override public boolean isShell()
   {
      return true;
   }

   @Override public boolean canExplode()
   {
      return false;
   }

   @Override public int getNumPrims(int types)
   {
      return (types & getPrimType()) != 0? 1 : 0;
   }

   @Override public Iterator<Byte> iteratePrimTypes(int offset)
   {
      return theUtil.iterate((byte)getPrimType(), 1 - offset);
   }

   @Override public Collection<IGeom> explode(Collection<IGeom> prims)
   {
      prims.add(this);
      return prims;
   }

   @Override public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
   {
      final Containment ctmt = test.test(getBoundingBox(new AABox()));
      if (ctmt.positive) {
         result.mark(new FoundPrimitive(0, this), ctmt);
      }
   }

   @Override public void getAll(IResult<? super IPrimitive> result)
   {
      result.mark(this, Containment.INSIDE);
   }
}

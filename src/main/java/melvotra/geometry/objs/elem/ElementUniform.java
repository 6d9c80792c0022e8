package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.scene3d.geom.IPropsSrc;

/** One element for every vertex of any number of primitives. */
public class ElementUniform<ElemT> implements IElemSource<ElemT>, Serializable
{
   private static final long serialVersionUID = 1L;

   public final ElemT element;

   public ElementUniform(ElemT element)
   {
      this.element = element;
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof ElementUniform && Objects.equals(((ElementUniform<?>)obj).element, element);
   }

   @Override public int hashCode()
   {
      return Objects.hashCode(element);
   }

   @Override public int getNumPrims()
   {
      return -1;
   }

   @Override public ElemT getPrimVertElement(int primIx, int vix)
   {
      return element;
   }

   @Override public IElemSource<ElemT> getPrimSource(int primIx)
   {
      return this;
   }

   @Override public IElemSource<ElemT> subset(int begin, int length)
   {
      return this;
   }

   @Override public ElementUniform<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform)
   {
      final ElemT newElem = xform.apply(element);
      return Objects.equals(newElem, element)? this : new ElementUniform<>(newElem);
   }

   @Override public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source)
   {
      return equals(source)? this : null;
   }

   @Override public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source)
   {
      return equals(source)? this : null;
   }

   @Override public List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims,
      IElemSource<Elements.Orient> primOrients, IPropsSrc props)
   {
      int n = 0;
      for (IPolygon prim : prims) {
         n += PolyUtil.getNumVerts(prim);
      }
      return Collections.nCopies(n, element);
   }
}

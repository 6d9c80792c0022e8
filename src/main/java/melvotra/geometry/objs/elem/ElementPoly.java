package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.theUtil;

/** Elements of the vertices of one polygon. */
public class ElementPoly<ElemT> implements IElemSource<ElemT>, Serializable
{
   private static final long serialVersionUID = 1L;

   public final ElemT[] elements;

   public ElementPoly(ElemT[] elements)
   {
      this.elements = elements;
   }

   @Override public int getNumPrims()
   {
      return 1;
   }

   @Override public ElemT getPrimVertElement(int primIx, int vix)
   {
      return elements[vix];
   }

   @Override public IElemSource<ElemT> getPrimSource(int primIx)
   {
      return this;
   }

   @Override public IElemSource<ElemT> subset(int begin, int length)
   {
      return this;
   }

   @Override public ElementPoly<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform)
   {
      final ElemT[] newElems = theUtil.lazyTransform(elements, type, xform);
      return newElems == elements? this : new ElementPoly<>(newElems);
   }

   @Override public List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims,
      IElemSource<Elements.Orient> primOrients, IPropsSrc props)
   {
      if (prims.size() == 1) {
         return Arrays.asList(elements);
      }
      final List<ElemT> result = new ArrayList<>(prims.size()*elements.length);
      for (int i = 0; i < prims.size(); ++i) {
         result.addAll(Arrays.asList(elements));
      }
      return result;
   }
}

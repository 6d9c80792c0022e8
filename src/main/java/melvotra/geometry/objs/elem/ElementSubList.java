package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import melvotra.geometry.objs.IPolygon;
import melvotra.scene3d.geom.IPropsSrc;

/** A run of primitives of another source. */
public class ElementSubList<ElemT> implements IElemSource<ElemT>, Serializable
{
   private static final long serialVersionUID = 1L;

   private final IElemSource<ElemT> d_base;
   private final int d_offset, d_length;

   public ElementSubList(IElemSource<ElemT> base, int offset, int length)
   {
      d_base = base;
      d_offset = offset;
      d_length = length;
   }

   public IElemSource<ElemT> getBaseSource()
   {
      return d_base;
   }

   public int getOffset()
   {
      return d_offset;
   }

   public int getEnd()
   {
      return d_offset + d_length;
   }

   @Override public int getNumPrims()
   {
      return d_length;
   }

   @Override public ElemT getPrimVertElement(int primIx, int vix)
   {
      return d_base.getPrimVertElement(d_offset + primIx, vix);
   }

   @Override public IElemSource<ElemT> getPrimSource(int primIx)
   {
      return d_base.getPrimSource(d_offset + primIx);
   }

   @Override public IElemSource<ElemT> subset(int begin, int length)
   {
      return (begin == 0 && length == d_length)? this : d_base.subset(d_offset + begin, length);
   }

   @Override public IElemSource<ElemT> transform(Class<ElemT> type, UnaryOperator<ElemT> xform)
   {
      final IElemSource<ElemT> newBase = d_base.transform(type, xform);
      return newBase == d_base? this : new ElementSubList<>(newBase, d_offset, d_length);
   }

   @Override public IElemSource<ElemT> postConcatenate(IElemSource<ElemT> source)
   {
      if (source instanceof ElementSubList && ((ElementSubList<ElemT>)source).d_base == d_base
         && ((ElementSubList<ElemT>)source).d_offset == getEnd()) {
         return d_base.subset(d_offset, d_length + ((ElementSubList<ElemT>)source).d_length);
      }
      return null;
   }

   @Override public IElemSource<ElemT> preConcatenate(IElemSource<ElemT> source)
   {
      return (source instanceof ElementSubList)? ((ElementSubList<ElemT>)source).postConcatenate(this) : null;
   }

   @Override public boolean isComposite()
   {
      return d_base.isComposite();
   }

   @Override public boolean isPropsSourceRequired()
   {
      return d_base.isPropsSourceRequired();
   }

   @Override public List<ElemT> generate(Class<ElemT> type, List<? extends IPolygon> prims,
      IElemSource<Elements.Orient> primOrients, IPropsSrc props)
   {
      final List<ElemT> result = new ArrayList<>();
      for (int i = 0; i < prims.size(); ++i) {
         result.addAll(getPrimSource(i).generate(type, prims.subList(i, i+1), primOrients.subset(i, 1), props.subset(i, 1)));
      }
      return result;
   }
}

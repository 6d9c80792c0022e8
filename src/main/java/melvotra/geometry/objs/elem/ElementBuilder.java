package melvotra.geometry.objs.elem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melvotra.util.Pair;

/** Joins the sources of consecutive primitive runs into one source. */
public class ElementBuilder<T>
{
   private final IElemSource<T> d_defVal;
   private final List<Pair<IElemSource<T>, Integer>> d_parts = new ArrayList<>();

   /** @param defVal the source to give when nothing but defaults were added */
   public ElementBuilder(IElemSource<T> defVal)
   {
      d_defVal = defVal;
   }

   /** Adds the first {@code numPrims} primitives of {@code src}. */
   public void add(IElemSource<T> src, int numPrims)
   {
      if (numPrims <= 0) {
         return;
      }
      if (!d_parts.isEmpty()) {
         final Pair<IElemSource<T>, Integer> last = d_parts.get(d_parts.size() - 1);
         if (last.v1 == src && src.getNumPrims() < 0 || last.v1.equals(src) && src instanceof ElementUniform) {
            d_parts.set(d_parts.size() - 1, new Pair<>(last.v1, last.v2 + numPrims));
            return;
         }
      }
      d_parts.add(new Pair<>(src, numPrims));
   }

   @SuppressWarnings("unchecked")
   public IElemSource<T> finish()
   {
      if (d_parts.isEmpty()) {
         return d_defVal;
      }
      if (d_parts.size() == 1) {
         final Pair<IElemSource<T>, Integer> part = d_parts.get(0);
         final int n = part.v1.getNumPrims();
         return (n < 0 || n == part.v2)? part.v1 : part.v1.subset(0, part.v2);
      }
      final List<IElemSource<T>> prims = new ArrayList<>();
      for (Pair<IElemSource<T>, Integer> part : d_parts) {
         final Iterator<IElemSource<T>> it = part.v1.getPrimIterator(0);
         for (int i = 0; i < part.v2; ++i) {
            prims.add(it.next());
         }
      }
      return new ElementFlattened<>(prims.toArray(new IElemSource[prims.size()]));
   }
}

package melvotra.scene3d.geom;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A view of length props of a source, starting at begin. */
public class PropsSubList implements IPropsSrc
{
   private static final long serialVersionUID = 1L;

   private final IPropsSrc d_src;
   private final int d_begin;
   private final int d_length;

   public PropsSubList(IPropsSrc src, int begin, int length)
   {
      d_src = src;
      d_begin = begin;
      d_length = length;
   }

   @Override public IPrimProps get(int ix)
   {
      if (ix < 0 || ix >= d_length) throw new IndexOutOfBoundsException(ix);
      return d_src.get(d_begin + ix);
   }

   @Override public IPropsSrc subset(int begin, int length)
   {
      if (begin == 0 && length == d_length) return this;
      return d_src.subset(d_begin + begin, length);
   }

   @Override public IPrimProps[] flatten(int count)
   {
      IPrimProps[] result = new IPrimProps[count];
      for (int i = 0; i < count && i < d_length; i++) result[i] = d_src.get(d_begin + i);
      return result;
   }

   @Override public int getUniformCount(int startix, int maxCount)
   {
      return d_src.getUniformCount(d_begin + startix, Math.min(maxCount, d_length - startix));
   }

   @Override public Iterator<IPrimProps> iterator()
   {
      return new Iterator<IPrimProps>()
      {
         private int d_ix = 0;
         @Override public boolean hasNext() { return d_ix < d_length; }
         @Override public IPrimProps next()
         {
            if (!hasNext()) throw new NoSuchElementException();
            return d_src.get(d_begin + d_ix++);
         }
      };
   }
}

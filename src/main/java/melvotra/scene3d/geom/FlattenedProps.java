package melvotra.scene3d.geom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/** One props entry per primitive, held in an array. */
public class FlattenedProps implements IPropsSrc
{
   private static final long serialVersionUID = 1L;

   private final IPrimProps[] d_props;

   public FlattenedProps(IPrimProps[] props)
   {
      d_props = props;
   }

   public int size()
   {
      return d_props.length;
   }

   @Override public IPrimProps get(int ix)
   {
      return d_props[ix];
   }

   @Override public IPropsSrc subset(int begin, int length)
   {
      if (begin == 0 && length == d_props.length) return this;
      if (getUniformCount(begin, length) == length) return new UniformProps(d_props[begin]);
      return new FlattenedProps(Arrays.copyOfRange(d_props, begin, begin + length));
   }

   @Override public IPrimProps[] flatten(int count)
   {
      return Arrays.copyOf(d_props, count);
   }

   @Override public int getUniformCount(int startix, int maxCount)
   {
      int end = Math.min(d_props.length, startix + maxCount);
      int ix = startix + 1;
      while (ix < end && Objects.equals(d_props[ix], d_props[startix])) ix++;
      return ix - startix;
   }

   @Override public Iterator<IPrimProps> iterator()
   {
      return Arrays.asList(d_props).iterator();
   }
}

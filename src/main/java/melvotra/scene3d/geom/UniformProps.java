package melvotra.scene3d.geom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/** The same props for every primitive. */
public class UniformProps implements IPropsSrc
{
   private static final long serialVersionUID = 1L;

   public final IPrimProps props;

   public UniformProps(IPrimProps props)
   {
      this.props = props;
   }

   @Override public IPrimProps get(int ix)
   {
      return props;
   }

   @Override public IPropsSrc subset(int begin, int length)
   {
      return this;
   }

   @Override public IPrimProps[] flatten(int count)
   {
      final IPrimProps[] result = new IPrimProps[count];
      Arrays.fill(result, props);
      return result;
   }

   @Override public int getUniformCount(int startix, int maxCount)
   {
      return maxCount;
   }

   /** Endless: the props repeat for as many primitives as asked. */
   @Override public Iterator<IPrimProps> iterator()
   {
      return new Iterator<IPrimProps>()
      {
         @Override public boolean hasNext() { return true; }

         @Override public IPrimProps next() { return props; }
      };
   }

   @Override public boolean equals(Object obj)
   {
      return obj == this || obj instanceof UniformProps && Objects.equals(((UniformProps)obj).props, props);
   }

   @Override public int hashCode()
   {
      return Objects.hashCode(props);
   }
}

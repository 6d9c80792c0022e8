package melvotra.scene3d.geom;

import java.io.Serializable;

/** Display properties per primitive index. */
public interface IPropsSrc extends Iterable<IPrimProps>, Serializable
{
   IPrimProps get(int ix);

   IPropsSrc subset(int begin, int length);

   IPrimProps[] flatten(int count);

   /** @return how many props from {@code startix} on (at most {@code maxCount}) equal the one at startix */
   int getUniformCount(int startix, int maxCount);
}

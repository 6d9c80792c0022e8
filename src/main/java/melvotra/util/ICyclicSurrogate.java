package melvotra.util;

import java.util.HashSet;

/** An object compared through a graph that may hold cycles; comparedSet holds the pairs under comparison. */
public interface ICyclicSurrogate {
   boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> comparedSet);
}

package melvotra.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/** A weighted set of values to draw from. */
public interface IUrn<T> {
   void forEach(Consumer<T> consumer);

   Stream<T> stream();

   boolean isEmpty();

   /** Adds each distinct value to the collection. */
   void getUnique(Collection<? super T> unique);

   /** @return the weight of each value */
   Map<T, Double> getWeights();

   boolean isConstant();

   T getValue(Random rand);

   IUrnSampler<T> getSampler(Random r);

   String format2(Function<T, String> valFormatter);
}

package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.util.Global;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * An urn with an infinite number of balls, possibly with different distributions.
 * Changing an urn in anyway would make it not immutable (and possibly not well behaved when getting a value).
 */
public class InfiniteUrn<T> implements IUrn<T>, Serializable, ICyclicSurrogate
{
   private static final long serialVersionUID = 1L;

   /**
    * Entries hold cumulative lower bounds in insertion order. For example, weights a=0.2, b=0.5,
    * c=0.3 give f = 0.0, 0.2, 0.7, and each value owns [f, next f), with the last range ending at
    * 1.0.
    */
   private final Entry<T>[] d_ballWeights;
   
   /**
    * Constructs a new urn for a set of values and weights
    */
   public InfiniteUrn(Map<T, Double> ballWeights)
   {
      // Weights must be non-negative and sum to 1. The last value's share is read as 1.0 minus its
      // f, so any shortfall or excess lands on it.
      assert(theUtil.eq(sumWeights(ballWeights.values()), 1.0, 1e-6));
      
      // Transform weights to a random value histogram
      d_ballWeights = new Entry[ballWeights.size()];
      
      int ix = 0;
      double f = 0.0;
      for (Map.Entry<T, Double> mentry : ballWeights.entrySet()) {
         d_ballWeights[ix++] = new Entry<>(f, mentry.getKey());
         f += mentry.getValue();
      }
   }
   
   @SafeVarargs
   public InfiniteUrn(T... uniformVals)
   {
      this(toUniformWeights(uniformVals));
   }
   
   private static <T> Map<T, Double> toUniformWeights(T... vals)
   {
      assert vals.length > 0;
      Map<T,Double> map = new LinkedIdentityHashMap<>(vals.length);
      double weight = 1.0 / vals.length;
      BiFunction<Double,Double,Double> sum = Double::sum;
      
      for (T val : vals) {
         // merge adds the weights of values the map already holds as one key. For example, (x, x,
         // y) gives x 2/3 when both x match.
         map.merge(val, weight, sum);
      }
      
      return map;
   }
   
   public InfiniteUrn(T val1, double weight1, Object... vals)
   {
      this(toWeights(val1, weight1, vals));
   }
   
   @SuppressWarnings("unchecked")
   private static <T> Map<T, Double> toWeights(T val1, double weight1, Object... vals)
   {
      // Arguments alternate value and weight, and each weight must be a Double object. The cast
      // fails for an Integer such as a bare 1.
      assert vals.length % 2 == 0;
      Map<T, Double> map = new LinkedIdentityHashMap<>();
      map.put(val1, weight1);
      BiFunction<Double,Double,Double> sum = Double::sum;
      
      for (int m = 0; m < vals.length; m += 2) {
         map.merge((T)vals[m], (Double)vals[m+1], sum);
      }
      
      return map;
   }
   
   @Override
   public int hashCode()
   {
      // Only the key set is hashed because equals compares weights with a 1e-9 tolerance. Hashing
      // the weights could split urns that equals treats as equal.
      return 0x005987fa ^ getWeights().keySet().hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == this)
         return true;
      if (!(obj instanceof InfiniteUrn))
         return false;
      Map<?, Double> weights1 = getWeights(), weights2 = ((InfiniteUrn<?>)obj).getWeights();
      return weights1.size() == weights2.size() && weights1.entrySet().stream()
            .allMatch(e -> weights2.containsKey(e.getKey()) && theUtil.eq(e.getValue(), weights2.get(e.getKey()), 1e-9));
   }

   @Override
   public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet)
   {
      if (obj == this)
         return true;

      // Unlike equals, this requires exactly the same class. Keys are matched by linear search
      // because they are compared through theUtil.equal with comparedSet, not by hashing.
      if (obj == null || !obj.getClass().equals(getClass()))
         return false;

      InfiniteUrn<?> urn = (InfiniteUrn<?>)obj;
      var weights2 = urn.getWeights();
      for (Map.Entry<T, Double> entry1 : getWeights().entrySet()) {
         var entry2 = weights2.entrySet().stream().filter(e2 -> theUtil.equal(entry1.getKey(), e2.getKey(), comparedSet))
            .findFirst();
         if (entry2.isEmpty() || !theUtil.eq(entry1.getValue(), entry2.get().getValue(), 1e-9))
            return false;
      }
      return true;
   }

   @Override
   public boolean isConstant()
   {
      return d_ballWeights.length == 1;
   }

   /** 
    * Returns an ordered, equal value partition of the InfiniteUrn with ballCount entries.
    * The method does not guarantee that values from the InfiniteUrn that are not previously
    * in the Map will be included.  Urns will be evenly distributed, and urns with large frequencies
    * will be chosen before small ones.
    * 
    * @param ballCount Number of balls to place into the Urn.  Must be greater than 0.
    * @return an ordered Urn of ballCount items.
     */
   public Urn<T> distribute(int ballCount)
   {
      Map<T, Double> distribution = getWeights();
      // Sort based on highest frequency to lowest frequency...
      List<Map.Entry<T, Double>> sortedDist = new ArrayList<>(distribution.entrySet());
      Collections.sort(sortedDist, new Comparator<Map.Entry<T,Double>>()
      {
         @Override
         public int compare(Map.Entry<T,Double> o1, Map.Entry<T,Double> o2)
         {
            return Double.compare(o2.getValue(), o1.getValue());
         }
      });

      List<T> list = new ArrayList<>(ballCount);
      int remaining = ballCount;
      for (var dist : sortedDist) {
         // Weights 0.6, 0.3, 0.1 with ballCount 4 give 2, 1, and 0 raised to 1. With ballCount 2
         // they give 1 and 1, and then the loop stops, leaving the 0.1 value out.
         int count = (int)Math.round(dist.getValue() * ballCount);
         if (count > remaining)
            count = remaining; // Limit to remaining number of unallocated balls.
         else if (count == 0)
            count = 1;
         
         for (int m = 0; m < count; m++)
            list.add(dist.getKey());
         
         remaining -= count;
         
         // Any more remaining items will be added to most common elements.
         if (remaining <= 0)
            break;
      }

      // Add any remaining elements to the first element.
      while (remaining > 0) {
         list.add(sortedDist.get(0).getKey());
         remaining--;
      }
         
      assert(list.size() == ballCount);  // Precondition for Urn.
      
      return new Urn<>(list);
   }
   
   private static double sumWeights(Collection<Double> weights)
   {
      double sum = 0.0;
      for (Double val : weights) {
         assert val >= 0;
         sum += val;
      }
      return sum;
   }

   @Override
   public void forEach(Consumer<T> consumer)
   {
      for (var entry : d_ballWeights) {
         consumer.accept(entry.val);
      }
   }

   @Override
   public Stream<T> stream()
   {
      return Stream.of(d_ballWeights).map(e -> e.val);
   }

   @Override
   public boolean isEmpty()
   {
      return d_ballWeights.length == 0;
   }

   @Override
   public void getUnique(Collection<? super T> unique)
   {
      for (var entry : d_ballWeights) {
         unique.add(entry.val);
      }
   }

   @Override
   public Map<T, Double> getWeights()
   {
      Map<T, Double> map = new LinkedIdentityHashMap<>();
      
      for (int m = 0; m < d_ballWeights.length; m++) {
         Entry<T> entry = d_ballWeights[m];
         
         // Each weight is recovered as the gap to the next f, with the last gap ending at 1.0.
         double nextF = m < d_ballWeights.length - 1 ? d_ballWeights[m + 1].f : 1.0;
         double weight = nextF - entry.f;
         map.put(entry.val, weight);
      }
      
      return map;
   }
   
   @Override
   public T getValue(Random rand)
   {
      double v = rand.nextDouble();
      // binarySearch calls Entry.compareTo(Double), which needs f in ascending order. With f =
      // 0.0, 0.2, 0.7 and v = 0.5, it returns -3 (insertion point 2), and -(-3) - 2 = 1 selects b.
      // An exact hit on 0.2 also selects b.
      int ix = Arrays.binarySearch(d_ballWeights, v);
      if (ix < 0) {
         // Not found, get the insertion point.  Then subtract 1 (since must be <= v) and negate to find where ix is.
         ix = -ix - 2;
         if (ix < 0)
            ix = 0;  // Found below the first entry (when v < first entry), just return the first element.
      }

      return d_ballWeights[ix].val;
   }

   @Override
   public IUrnSampler<T> getSampler(Random r)
   {
      return new Sampler<T>(getWeights(), r);
   }

   @Override
   public String format2(Function<T,String> valFormatter)
   {
      if (d_ballWeights.length == 0)
         return Intl.intl("<none>");   // Empty InfiniteUrn

      StringBuilder result = new StringBuilder();
      // Only the first value and its share are shown, followed by ", ..." when there are more. A
      // single-value urn prints just the value.
      boolean moreThan1 = d_ballWeights.length > 1;
      if (moreThan1)
         result.append('[');
      
      Entry<T> first = d_ballWeights[0];
      result.append(valFormatter.apply(first.val));
      if (moreThan1) {
         result.append('=');
         result.append(Global.format((d_ballWeights[1].f - first.f) * 100, NonSI.PERCENT, 1));
         result.append(", ...");
      }
      
      if (moreThan1)
         result.append(']');
      
      return result.toString();
   }

   @Override
   public String toString()
   {
      return getWeights().toString();
   }

   //        f1:    f2:     f3:     f4:
   // ------------------------------------
   // v1     v2     v3...   v4
   private static class Entry<T> implements Comparable<Double>, Serializable
   {
      private static final long serialVersionUID = 1L;
      
      public final double f; // 0 <= f < 1.0
      public final T val;
      
      public Entry(double f, T val)
      {
         this.f = f;
         this.val = val;
      }
      
      /**
       * Comparing an entry with a bare Double lets Arrays.binarySearch search the entry array with
       * a double key.
       */
      @Override
      public int compareTo(Double v)  // v is a value from r or a binary search
      {
         return Double.compare(f, v);
      }

      @Override
      public boolean equals(Object obj)
      {
         return obj == this || (obj instanceof Entry && Objects.equals(((Entry<?>)obj).val, val) && ((Entry<?>)obj).f == f);
      }

      @Override
      public int hashCode()
      {
         return 0x034af938 ^ Double.hashCode(f) + Objects.hashCode(val);
      }
   }
   
   /**
    * Deterministic sampler that emits values in nested runs so each cycle matches the weight
    * ratios. For example, weights 0.6, 0.3, 0.1 give desired counts 6, 3, 1, ratios 2 and 3, and
    * the cycle a a b a a b a a b c.
    */
   public static class Sampler<T> implements IUrnSampler<T>
   {
      private final Object[] d_balls;
      private final double[] d_desiredCounts;
      private final int[] d_counts;
      private int d_samplingIndex;
      private T d_currBall;
      private final double[] d_roundingErrors;
      private final double[] d_ratios;
      
      
      public Sampler(Map<T, Double> weights, Random r)
      {
         List<Map.Entry<T, Double>> sortedWeights = new ArrayList<>(weights.entrySet());
         Collections.sort(sortedWeights, new Comparator<Map.Entry<T,Double>>()
         {
            @Override
            public int compare(Map.Entry<T,Double> o1, Map.Entry<T,Double> o2)
            {
               return o2.getValue().compareTo(o1.getValue());
            }
         });
         
         // Big weights should be larger than 1.
         double minWeight = !sortedWeights.isEmpty() ? sortedWeights.get(sortedWeights.size() - 1).getValue() : Double.POSITIVE_INFINITY;
         
         d_balls = new Object[sortedWeights.size()];
         d_desiredCounts = new double[sortedWeights.size()];
         d_roundingErrors = new double[sortedWeights.size() - 1];
         d_ratios = new double[sortedWeights.size() - 1];
         for (int m = 0; m < sortedWeights.size(); m++) {
            Map.Entry<T,Double> entry = sortedWeights.get(m);
            d_balls[m] = entry.getKey();
            
            // Change weights to ratios (so the smallest weight is 1)...
            d_desiredCounts[m] = entry.getValue() / minWeight;
            if (m > 0) {
               // ratios[m] is how many of value m to emit per one of value m + 1. Sorting in
               // descending order keeps every ratio at least 1.
               d_ratios[m - 1] = d_desiredCounts[m - 1] / d_desiredCounts[m];
            }
         }
         
         d_counts = new int[sortedWeights.size()];
         Arrays.fill(d_counts, 0);
         
         sampleNext();
      }

      @Override
      public T getCurrentSample()
      {
         return d_currBall;
      }

      @Override
      public T sampleNext()
      {
         T curr = d_currBall;
         while (true) {
            int currCount = d_counts[d_samplingIndex];
            
            // For the last element, just match exactly the weight.
            int desiredCount = d_samplingIndex < d_ratios.length ? (int)Math.round(d_ratios[d_samplingIndex]) : 1;
            
            // At the start of the round, subtract the desired from the rounding error.
            if (currCount == 0 && d_samplingIndex < d_roundingErrors.length)
               d_roundingErrors[d_samplingIndex] += d_ratios[d_samplingIndex] - desiredCount;
            
            // The rounding error at this level.  Rounding errors will make this smart advancing go faster by adding up
            // these small rounding errors and pushing a higher rate on once each value rounds up.  This may or may not
            // be a good choice.
            int roundingError = 0;
            // A fractional ratio is reached over several rounds. For example, ratio 2.5 rounds to
            // 3, adding an error of -0.5 per round. Once the error reaches -1, that round emits
            // only 2 and the -1 is taken back out, averaging 2.5.
            if (d_samplingIndex < d_roundingErrors.length)
               roundingError = theUtil.gt0(d_roundingErrors[d_samplingIndex], 0) ? (int)Math.floor(d_roundingErrors[d_samplingIndex])
                     : (int)Math.ceil(d_roundingErrors[d_samplingIndex]);
               
            desiredCount += roundingError;
            if (currCount < desiredCount) {
               d_currBall = (T)d_balls[d_samplingIndex];
               d_counts[d_samplingIndex]++;
               // Resetting the lower counts makes the heavier values run a full round again before
               // this value's next pick, which interleaves them.
               if (currCount + 1 < desiredCount) {
                  // We aren't done with this ball.  Reset all smaller indices to make more progress at next sample.
                  for (int i = 0; i < d_samplingIndex; i++)
                     d_counts[i] = 0;
                  d_samplingIndex = 0;
               }
               // Returns the sample that was current before this call. The constructor's call
               // primes the first sample for getCurrentSample.
               return curr;
            }else if (currCount == desiredCount && d_samplingIndex < d_roundingErrors.length) {
               // This error has been accounted for, subtract out the difference.
               d_roundingErrors[d_samplingIndex] -= roundingError;
            }

            // We're done here, go to the next ball.
            if (d_samplingIndex < (d_balls.length - 1))
               d_samplingIndex++;
            else {
               // We've wrapped, reset our counts to restart sampling.
               Arrays.fill(d_counts, 0);
               d_samplingIndex = 0;
            }
         }
      }
   }
}

/*
 * Holds a fixed list of values, duplicates allowed, and draws from it with equal chance for each
 * entry, so a value's probability is its share of the list. getWeights and getCounts tally the
 * entries in order of first appearance. A Sampler walks the same list cyclically from a random
 * start. Equality and hashing follow the list, including its order.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import melvotra.Intl;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * Implementation of getValue() and getSampler() depends on values
 * not being changed after construction
 */
public class Urn<T> implements Serializable, IUrn<T>, ICyclicSurrogate {
	private static final long serialVersionUID = -2045357536456688958L;
	/**
	 * Holds either the shared immutable empty list or a private copy of the constructor input.
	 */
	private final List<T> d_values;

	@SuppressWarnings("unchecked")
	public Urn(T... values) {
		this(Arrays.asList(values));
	}
	public Urn(Collection<? extends T> values) {
		// Null and empty input both give an empty urn, for which getValue returns null.
		if(values==null || values.size()<=0) d_values=(List<T>)Collections.EMPTY_LIST;
		else d_values = new ArrayList<>(values);
	}

	@Override
	public void forEach(Consumer<T> consumer) {
		d_values.forEach(consumer);
	}

	@Override
	public Stream<T> stream() {
		return d_values.stream();
	}

	@Override
	public boolean isEmpty() {
		return d_values.isEmpty();
	}

	@Override
	public void getUnique(Collection<? super T> unique) {
		unique.addAll(d_values);
	}

	@Override
	public Map<T, Double> getWeights() {
		// Tallies each entry, then divides by the list size: [a, a, b] gives a = 2/3 and b = 1/3.
		Map<T, Double> map = new LinkedIdentityHashMap<>();
		for (T value : d_values) {
			Double count = map.get(value);
			if(count==null) map.put(value, 1.0); else
				map.put(value, count+1);
		}
		for(Map.Entry<T, Double> entry : map.entrySet())
			entry.setValue(entry.getValue().doubleValue()/d_values.size());
		return map;
	}

	public Map<T, Integer> getCounts() {
		Map<T, Integer> countMap = new LinkedIdentityHashMap<>();
		for(T val : d_values){
			Integer count = countMap.get(val);
			if(count==null) countMap.put(val, 1); else
				countMap.put(val, count+1);
		}
		return countMap;
	}

	@Override
	public boolean equals(Object comparable)
	{
		// Compares the lists element by element, so [a, b] and [b, a] are different urns.
		return (comparable == this ||
				(comparable instanceof Urn<?> &&
				((Urn<?>)comparable).d_values.equals(d_values)));
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if(obj == this) return true;
		// Requires exactly the same class, not just any Urn, and passes comparedSet on to
		// theUtil.surrogateListsEqual.
		if(obj==null || !obj.getClass().equals(this.getClass()))
			return false;
		Urn<?> urn = (Urn<?>) obj;
		return theUtil.surrogateListsEqual(d_values, urn.d_values, comparedSet);
	}

	@Override
	public int hashCode()
	{
		return 0x95FA3 ^ d_values.hashCode();
	}

	@Override
	public boolean isConstant() {
		// True for exactly one distinct value by equals; an empty urn gives false.
		return d_values.stream().distinct().count() == 1;
	}

	public List<T> getValues()
	{
		// Returns the backing list itself, not a copy.
		return d_values;
	}

	@Override
	public T getValue(Random rand) {
		if(d_values.size()==0) return null; // No error handling: sample ill-defined
		// Each list entry is equally likely, so duplicates raise a value's chance.
		int i = rand.nextInt(d_values.size());
		return d_values.get(i);
	}

	public Urn<T> shuffleRandomly(Random r)
	{
		// The constructor copies the list, so shuffling leaves this urn's order untouched.
		Urn<T> newUrn = new Urn<T>(d_values);
		Collections.shuffle(newUrn.d_values, r);
		return newUrn;
	}

	@Override
	public IUrnSampler<T> getSampler(Random r) {
		// Needs a non-empty urn, because Random.nextInt throws IllegalArgumentException for a
		// bound of zero.
		int i = r.nextInt(d_values.size());
		return new Sampler<T>(this, i);
	}

	@Override
	public String format2(Function<T, String> valFormatter) {
		if(d_values.isEmpty())
			return Intl.intl("<none>");

		StringBuilder result = new StringBuilder();

		// Shows only the first value: [x, y, z] becomes "[x, ...]", and a single value appears
		// without brackets.
		boolean moreThan1 = d_values.size() > 1;
		if(moreThan1) result.append('[');

		result.append(valFormatter.apply(d_values.get(0)));

		if(moreThan1) result.append(", ...");
		if(moreThan1) result.append(']');

		return result.toString();
	}

	@Override
	public String toString()
	{
		return Arrays.toString(d_values.toArray());
	}

	/**
	 * Cycles through the urn's values, starting at a given index and
	 * wrapping around at the end.
	 */
	private static class Sampler<T> implements IUrnSampler<T> {
		private final Urn<T> d_urn;
		/**
		 * Always in [0, size) of the urn's list.
		 */
		private int d_samplingIndex;// index of sampled element

		public Sampler(Urn<T> urn, int samplingIndex) {
			d_urn = urn; d_samplingIndex = samplingIndex;
		}

		@Override
		public T getCurrentSample() {
			return d_urn.d_values.get(d_samplingIndex);
		}

		@Override
		public T sampleNext() {
			T curr = getCurrentSample();
			// Returns the current value before advancing. With three values and a start of 2, the
			// indices visited are 2, 0, 1, 2.
			d_samplingIndex = (d_samplingIndex+1)%d_urn.d_values.size();
			return curr;
		}
	}
}

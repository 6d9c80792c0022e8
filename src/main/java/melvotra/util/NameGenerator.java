package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Utility class to generate object names by appending an incrementing integer to a base name.
 * Generated names skip names already registered, unless duplicates are allowed.
 */
public class NameGenerator implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	/** Base name restored on reset */
	private final String d_originalBaseName;
	/** Whether to allow duplicate names to be generated when the current name is already taken */
	private final boolean d_allowDuplicates;
	/** Base name other names are appended to */
	private String d_baseName;
	/** Minimum number of digits used when generating new names */
	private final int d_minNumWidth;
	/** Format to use when generating numbers from the index */
	private transient NumberFormat d_numFormat;
	/** Index used for generating following name */
	private int d_index;
	/** Cached current generated name, null when it must be recomputed */
	private String d_currName;
	/** Use counts of registered names */
	private transient Map<String, Integer> d_usedNames;

	/**
	 * Constructs a generator based on a given string to generate unique names
	 * @param baseName The string to append the number to
	 */
	public NameGenerator(String baseName) {
		// Defaults are two-digit numbers starting at 1; e.g. base "item" first yields "item01".
		this(baseName, 2, false);
	}

	/**
	 * Constructs a generator based on a given string to generate unique names
	 * @param baseName The string to append the number to
	 * @param minNumWidth Minimum number of digits to use when generating numbers
	 * @param allowDuplicates Whether to allow duplicate names to be generated when the
	 *                        current name is already taken, e.g. many duplicate elements
	 *                        added to a list
	 */
	public NameGenerator(String baseName, int minNumWidth, boolean allowDuplicates) {
		this(baseName, baseName, null, minNumWidth, 1, allowDuplicates);
	}

	/**
	 * Constructs a generator based on a given string to generate unique names
	 * @param originalBaseName The string to append number to when reset
	 * @param baseName The string to currently append the number to
	 * @param currName Current generated name, or null to compute it on demand
	 * @param minNumWidth Minimum number of digits to use when generating numbers
	 * @param currIndex Current number to use for generation
	 * @param allowDuplicates Whether to allow duplicate names to be generated when the
	 *                        current name is already taken, e.g. many duplicate elements
	 *                        added to a list
	 */
	public NameGenerator(String originalBaseName, String baseName, String currName,
			int minNumWidth, int currIndex, boolean allowDuplicates) {
		d_allowDuplicates=allowDuplicates;
		d_originalBaseName=originalBaseName;
		d_minNumWidth=minNumWidth; // min number of digits to pad to
		d_usedNames = new HashMap<>();
		d_baseName=baseName;
		d_index=currIndex;
		d_currName=currName;
		initNumberFormat();
	}

	// -- IO methods --

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject(); // read readable fields as usual
		// Registrations are not serialized. A deserialized copy keeps its index and cached name
		// but treats every other name as free.
		d_usedNames = new HashMap<>(); // set up non-readable fields manually
		initNumberFormat();
	}

	private void initNumberFormat() {
		// init number format to pad (don't recompute if changed as args are final)
		final StringBuilder format = new StringBuilder(3+d_minNumWidth);
		// For width 2 the pattern is "###00": 5 formats as "05" and 123 as "123". There is no
		// grouping symbol, so large indexes get no separators.
		for (int i = 0; i<3; ++i) { // always allow up to 3 extra digits
			format.append('#');
		}
		for (int i = 0; i<d_minNumWidth; ++i) {
			format.append('0');
		}
		d_numFormat=new DecimalFormat(format.toString());
	}

	// -- Object methods --

	@Override
	public NameGenerator clone() {
		try {
			final NameGenerator clone = (NameGenerator) super.clone();
			// copy usedNames map
			clone.d_usedNames = new HashMap<>(d_usedNames);
			return clone;
		} catch (CloneNotSupportedException e) {
			assert false; // cannot happen as this class implements Cloneable
			return null;
		}
	}

	// -- settings methods --

	/** Resets all settings (including used names) and base name to original value */
	public void reset() {
		d_usedNames.clear();
		d_baseName=d_originalBaseName;
		d_index=1;
		d_currName=null;
	}

	/** Sets the name to append the number to when generating new names */
	public void setBaseName(String name) {
		// The same base keeps the current index and cached name; a null name throws
		// NullPointerException.
		if (name.equals(d_baseName)) {
			return;
		}
		d_baseName=name;
		d_index=1;
		d_currName=null;
	}

	/** @return Base name to append number to when generating new names */
	public String getBaseName() { return d_baseName; }

	/** @return Whether duplicate names can be generated */
	public boolean getAllowsDuplicates() { return d_allowDuplicates; }

	/** Registers a name as used, advancing the index if it is the current generated name */
	public void registerName(String name) {
		// With duplicates allowed nothing is tracked, so isRegistered() stays false.
		if (d_allowDuplicates || name == null) { // early out, no need to process names
			return;
		}

		// compute current name BEFORE we update usedNames
		final String currName=generateName();

		// update used set with additional name
		Integer oldCount=d_usedNames.get(name);
		if (oldCount == null) {
			oldCount=0;
		}
		// Must follow the generateName() call above; otherwise the filter would already skip name
		// and the match below would never fire. Counts let a name be registered several times, and
		// each registration needs its own unregisterName().
		d_usedNames.put(name, oldCount+1);

		// recompute the base index for the next generated name
		if (name.equals(currName)) {
			d_currName=null; // clear current name to force lazy recompute on next use
			// Advancing by one is enough, because the next generateName() filters out any later
			// index that is also registered.
			++d_index; // update to guaranteed free index
		}
	}

	/** Registers all given names */
	public void registerNames(Collection<String> names) {
		for (String name : names) {
			registerName(name);
		}
	}

	/** Unregisters one use of a name */
	public void unregisterName(String name) {
		if (d_allowDuplicates || name == null) {
			return;
		}
		Integer oldCount=d_usedNames.get(name);
		// Unknown names are ignored. Freeing a name below d_index does not rewind the index, so
		// generateName() will not hand it out again until reset() or a base change.
		if (oldCount == null || oldCount <= 1) {
			d_usedNames.remove(name);
		} else {
			d_usedNames.put(name, oldCount-1);
		}
	}

	/** Convenience method to register name update */
	public void updateRegisteredName(String oldName, String newName) {
		if (d_allowDuplicates) {
			return;
		}
		unregisterName(oldName);
		registerName(newName);
	}

	/**
	 * @return Whether the name is currently registered (always false when duplicates are allowed)
	 */
	public boolean isRegistered(String name) {
		return !d_allowDuplicates && d_usedNames.containsKey(name);
	}

	// -- name generation methods --

	/** @return filter to check that a name is available for use */
	private Predicate<String> getFilter() {
		// rejectAll as the accept set and acceptAll as the extra test leave only the registration
		// check.
		return getFilter(Filters.rejectAll(String.class), Filters.acceptAll(String.class));
	}

	/**
	 * Filter to check that a name is available for use
	 * @param acceptNames Names accepted even if already registered
	 * @param rejectNames Filter that unregistered names must also pass
	 * @return Filter for names
	 */
	private Predicate<String> getFilter(Predicate<String> acceptNames, Predicate<String> rejectNames) {
		if (d_allowDuplicates) {
			return Filters.acceptAll();
		}
		// A name passes if it is unregistered and passes rejectNames, or if it passes acceptNames.
		return Filters.or(Filters.and(Filters.reject(d_usedNames.keySet()), rejectNames), acceptNames);
	}

	/**
	 * Generates the current name, skipping registered names
	 * @return Computed name, use immediately (no de-duplication against retrieval changes)
	 */
	public String generateName() {
		if (d_currName == null) {
			// Only the name is kept. d_index advances only through registerName(), so repeated
			// calls return the same name.
			Pair<String,Integer> result = getNextName(d_baseName, d_numFormat, d_index, getFilter());
			d_currName = result.v1;
		}
		return d_currName;
	}

	/**
	 * Generates a set of names guarantees to be unique (de-duplicated)
	 * @param count Number of names to generate
	 * @return Computed names, use once to guarantee next name references are correct
	 */
	public List<String> generateNames(int count) {
		return generateNames(count, Filters.rejectAll(String.class));
	}

	/**
	 * Generates a set of names guarantees to be unique (de-duplicated)
	 * @param count Number of names to generate
	 * @param allowNameFilter Names to accept even if already registered
	 * @return Computed names, use once to guarantee next name references are correct
	 */
	public List<String> generateNames(int count, Predicate<String> allowNameFilter) {
		return generateNames(count, allowNameFilter, Filters.acceptAll(String.class));
	}

	/**
	 * Generates a set of names guarantees to be unique (de-duplicated)
	 * @param count Number of names to generate
	 * @param acceptNames Names to accept even if already registered
	 * @param rejectNames Filter that unregistered names must also pass, allowing the caller
	 *           to reject names not otherwise structured in this API
	 * @return Computed names, use once to guarantee next name references are correct
	 */
	public List<String> generateNames(int count, Predicate<String> acceptNames, Predicate<String> rejectNames) {
		List<String> names = new ArrayList<>(count);

		Predicate<String> filter = getFilter(acceptNames, rejectNames);
		// Works on a local index: no name is registered and d_index is untouched, so a second call
		// before registering returns the same list. Each search starts after the previous hit, so
		// the names in one list differ.
		int index = d_index;
		for (int i = 0; i<count; ++i) {
			Pair<String,Integer> result = getNextName(d_baseName, d_numFormat, index, filter);
			names.add(result.v1);
			index = result.v2;
		}
		// callers are expected to register the names they use
		return names;
	}

	/** Impl of name generation algorithm given base and any offsets
	 * @return Next name accepted by the filter, and the index following it
	 */
	private static Pair<String,Integer> getNextName(String baseName, NumberFormat numFormat, int index, Predicate<String> nameFilter) {
		String currName;
		do {
			// E.g. base "item", width 2, index 3 with "item03" registered: tries "item03", then
			// "item04", and returns ("item04", 5).
			currName = baseName+numFormat.format(index++);
		} while (!nameFilter.test(currName));
		return new Pair<>(currName, index);
	}

	/**
	 * Generates a name to be used with de-duplicating semantics, but nothing further
	 * @return Computed name, use immediately or re-generate before a re-use
	 */
	public String generateValidName(String desiredName) {
		return generateValidNames(1, desiredName, Filters.rejectAll(String.class)).get(0);
	}

	/**
	 * Generates a set of names guaranteed to be unique (valid)
	 * @param count Number of names to generate
	 * @param desiredName Suggested name to use for first iteration if valid,
	 *           otherwise generates a name using default algorithm using embedded base
	 * @param allowNameFilter Names to accept even if already registered
	 * @return computed names, use once to guarantee next name references are correct
	 */
	public List<String> generateValidNames(int count, String desiredName, Predicate<String> allowNameFilter) {
		return generateValidNames(count, desiredName, allowNameFilter, Filters.acceptAll(String.class));
	}

	/**
	 * Generates a set of names guaranteed to be unique (valid)
	 * @param count Number of names to generate
	 * @param desiredName Suggested name to use for first iteration if valid,
	 *           otherwise generates a name using default algorithm using embedded base
	 * @param acceptNames Names to accept even if already registered
	 * @param rejectNames Filter that unregistered names must also pass
	 * @return Computed names, use once to guarantee next name references are correct
	 */
	public List<String> generateValidNames(int count, String desiredName,
			Predicate<String> acceptNames, Predicate<String> rejectNames) {
		if (desiredName.isEmpty()) {
			return generateNames(count, acceptNames, rejectNames); // empty names fall back to generated names
		} else if (d_allowDuplicates) {
			final List<String> names = new ArrayList<>(count);
			for (int i = 0; i<count; ++i) {
				// Every entry is the same desired name; nothing is filtered when duplicates are
				// allowed.
				names.add(desiredName); // duplicate supported names
			}
			return names;
		}

		// get filter to check for validity, then use it if the desired name is availble
		final Predicate<String> filter = getFilter(acceptNames, rejectNames);
		// Only for a single name; with count > 1 even a free desired name is replaced by numbered
		// ones.
		if (count == 1 && filter.test(desiredName)) { // optimisation, rather than reconstruct number
			return Arrays.asList(desiredName);
		}

		// name is in use, so we need to generate next name; strip any trailing digits
		//  to get the base of the name
		for (int i = desiredName.length()-1; i>=0; --i) {
			// E.g. "node12" becomes "node". An all-digit name such as "123" has no non-digit, so
			// the loop never breaks and the name stays "123".
			if (!Character.isDigit(desiredName.charAt(i))) {
				desiredName=desiredName.substring(0, i+1);
				break;
			}
		}

		// if the base name is not modified, check with last base counter
		if (desiredName.equals(d_baseName)) {
			// Reuses d_index so that indexes the generator has already moved past are not retried.
			return generateNames(count, acceptNames, rejectNames);
		} else {
			// A different base has no stored index, so the search starts at 1 and relies on the
			// filter alone.
			int index = 1;
			List<String> result = new ArrayList<>(count);
			for (int i = 0; i<count; ++i) {
				Pair<String,Integer> nextValidName = getNextName(desiredName, d_numFormat, index, filter);
				index = nextValidName.v2;
				result.add(nextValidName.v1);
			}
			return result;
		}
	}
}

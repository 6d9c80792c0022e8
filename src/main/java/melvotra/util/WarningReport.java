/*
 * Collects warnings and renders them as a fixed-width text table, one column per info type.
 * Sorting is optional and cached. A sorted copy is built on demand from the insertion-ordered list
 * and discarded whenever warnings change or the sort key or order changes. prepareReport draws
 * from getWarnings, so it follows the current sort order.
 */
package melvotra.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class WarningReport<T extends IWarning> {
	public static final int SORT_NONE = 0;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;
	
	private final Collection<T> d_allWarnings = new ArrayList<T>();
	private final Class<T> d_warningType;
	private Collection<T> d_sortedWarnings;
	private final int [] d_warningInfoTypes;
	private final String [] d_warningInfoDescs;
	private int d_sortType;
	private int d_sortOrder = SORT_NONE;
	
	/**
	 * The two arrays are parallel, column m showing info type m under description m; the length
	 * check runs only with assertions enabled. Sort order starts as SORT_NONE, so insertion order
	 * is used until a sort is requested.
	 */
	public WarningReport(Class<T> warningType,int [] warningInfoTypes,String [] warningInfoDescs,int defaultInfoSort) {
		assert(warningInfoTypes.length==warningInfoDescs.length);
		d_warningType = warningType;
		d_warningInfoTypes = warningInfoTypes;
		d_warningInfoDescs = warningInfoDescs;
		d_sortType = defaultInfoSort;
	}
	
	public Class<T> getType() {
		return d_warningType;
	}
	
	/**
	 * Clearing the cache forces the next sorted read to rebuild.
	 */
	public void addWarning(T warning) {
		d_allWarnings.add(warning);
		
		// Reset sorted List
		d_sortedWarnings = null;
	}
	
	public void removeWarning(T warning) {
		d_allWarnings.remove(warning);
		d_sortedWarnings = null;
		
	}
	
	public int [] getInfoTypes() {
		return d_warningInfoTypes;		
	}
	
	public String [] getInfoDescriptions() {
		return d_warningInfoDescs;		
	}
	
	/**
	 * With SORT_NONE the backing collection itself is returned; otherwise a fixed-size list backed
	 * by the sorted array.
	 */
	public Collection<T> getWarnings() {
		if (d_sortOrder==SORT_NONE) {
			return d_allWarnings;
		} else {
			sortWarnings(d_sortOrder);
			return d_sortedWarnings;
		}
	}
	
	public boolean isEmpty() {
		return d_allWarnings.isEmpty();
	}
	
	public void setSortInfoType(int sortType,boolean resort) {
		d_sortType = sortType;
		d_sortedWarnings = null;
		if (resort) {
			sortWarnings(d_sortOrder);
		}
	}
	
	public void sortWarnings(int sortOrder) {
		sortWarnings(d_sortType, sortOrder);
	}
	
	/**
	 * Rebuilds only when the cache was cleared or the key or order changed; SORT_NONE leaves the
	 * cache empty.
	 */
	public void sortWarnings(int sortType,int sortOrder) {
		if (sortType!=d_sortType || sortOrder!=d_sortOrder) {
			d_sortedWarnings = null;
			d_sortType = sortType;
			d_sortOrder = sortOrder;
		}
		if (d_sortedWarnings==null && d_sortOrder!=SORT_NONE) {
			// Creating the array from the warning class lets the unchecked cast hold at run time.
			T [] arr = (T [])Array.newInstance(d_warningType, d_allWarnings.size());
			d_allWarnings.toArray(arr);
			// Any order other than ascending sorts descending.
			final int mult = d_sortOrder==SORT_ASCENDING ? 1 : -1;  
			Comparator<T> comp = new Comparator<T>() {

				@Override
				public int compare(T arg0, T arg1) {
					Comparable c0 = arg0.getWarningInfo(d_sortType);
					Comparable c1 = arg1.getWarningInfo(d_sortType);
					// Strings compare ignoring case; other values rely on their own compareTo, so
					// both sides must be of comparable types.
					if (c0 instanceof String) {
						return ((String)c0).compareToIgnoreCase((String)c1)*mult;
					} else {
						return c0.compareTo(c1)*mult;
					}
				}
			};
			Arrays.sort(arr,comp);
			d_sortedWarnings = Arrays.asList(arr);	
		}
	}

	/**
	 * Each column width is the longest of its description and values, plus 3. Example: columns
	 * "File" and "Line" with values "a.txt" and "12" give widths 8 and 7. A line then takes 15
	 * characters, plus 1 for the newline and 3 for the bars, 19 in all.
	 */
	public String prepareReport() {
		Collection<T> warnings = getWarnings();

		int [] maxWarningInfoLengths = new int[d_warningInfoTypes.length];
		
		// Set initial size as descriptions
		for (int m = 0;m<d_warningInfoTypes.length;m++) {
			if (d_warningInfoDescs[m].length() > maxWarningInfoLengths[m]) {
				maxWarningInfoLengths[m] = d_warningInfoDescs[m].length();				
			}
		}
		
		// Search for maximum size in line elements
		for (T warning : warnings) {			
			for (int m = 0;m<d_warningInfoTypes.length;m++) {
				int warningInfoLength = warning.getWarningInfo(d_warningInfoTypes[m]).toString().length();
				if (warningInfoLength>maxWarningInfoLengths[m]) {
					maxWarningInfoLengths[m] = warningInfoLength;
				}
			}			
		}
		
		// Add space for characters
		int numCharsPerLine = 0; 
		for (int m = 0;m<maxWarningInfoLengths.length;m++) {
			maxWarningInfoLengths[m] += 3;
			numCharsPerLine+=maxWarningInfoLengths[m];
		}
		
		// Add newline to each string
		numCharsPerLine+=1;
		
		// Add a "|" at every space and edge
		numCharsPerLine+=maxWarningInfoLengths.length+1;
		// One line per warning plus the header and the '=' separator; the capacity is only an
		// initial size, and the buffer grows if the line separator is longer.
		int numLines = warnings.size()+2;
		
		// Only the text building is guarded; any throwable there yields an empty string.
		try {		
			StringBuffer report = new StringBuffer(numCharsPerLine*numLines);
			String nl = System.getProperty("line.separator");
			
			for (int m = 0;m<d_warningInfoTypes.length;m++) {
				report.append("|");
				report.append(d_warningInfoDescs[m]);
				report.append(padding(maxWarningInfoLengths[m]-d_warningInfoDescs[m].length(),' '));
			}
			report.append("|");
			report.append(nl);
			// Width minus the newline equals a row's width including its bars, 18 in the example
			// above.
			report.append(padding(numCharsPerLine-1,'='));
			report.append(nl);

			for (T warning : warnings) {

				for (int m = 0;m<d_warningInfoTypes.length;m++) {
					report.append("|");
					String warningInfo = warning.getWarningInfo(d_warningInfoTypes[m]).toString();
					report.append(warningInfo);
					report.append(padding(maxWarningInfoLengths[m]-warningInfo.length(),' '));
				}
				report.append("|");
				report.append(nl);
			}
			
			return report.toString();
		} catch (Throwable t) {
			t.printStackTrace();
			return "";
		}
	}
	
	private static String padding(int numPads,char pad) {
		char [] padding = new char[numPads];
		Arrays.fill(padding,pad);
		return new String(padding);
	}
	
	/**
	 * Writes in the platform default charset; close flushes the buffered text.
	 */
	public void writeReport(String filename) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

		writer.print(prepareReport());
		writer.close();		
	}
}

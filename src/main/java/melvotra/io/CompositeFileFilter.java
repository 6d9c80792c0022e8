/*
 * Combines file filters under one description and accepts a file when any contained filter accepts
 * it. With no filters, nothing is accepted.
 */
package melvotra.io;

import java.io.File;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import melvotra.util.IdentityHashSet;

/**
 * Supports compositing filters directly.
 */
public class CompositeFileFilter extends FileFilter {

	public CompositeFileFilter(String desc) {
		d_description = desc;
	}

	public void resetFilters() {
		d_filters.clear();
	}

	public void addFilter(FileFilter f) {
		d_filters.add(f);
	}

	public void removeFilter(FileFilter f) {
		d_filters.remove(f);
	}

	@Override
	public boolean accept(File f) {
		// Stops at the first filter that accepts, so later filters are not consulted.
		for (FileFilter filter : d_filters) {
			if (filter.accept(f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return d_description;
	}

	/**
	 * Filters are held in an IdentityHashSet, and removeFilter and resetFilters change it in
	 * place.
	 */
	private final Set<FileFilter> d_filters = new IdentityHashSet<>();
	public final String d_description;
}

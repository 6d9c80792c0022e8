/*
 * A file chooser filter that accepts directories and files whose exact name, compared
 * case-sensitively, was added. The description is fixed at construction.
 */
package melvotra.io;

import java.io.File;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * Adding a better API to the file filter class.
 *
 */
public class BetterFileFilter extends FileFilter {

	public BetterFileFilter(String description) {
		d_desc = description;
		d_filenames = new Hashtable();
	}

	public BetterFileFilter(String filename, String description) {
		this(description);
		addFilename(filename);
	}

	public void addFilename(String filename) {
		// The Hashtable serves as a set, with junk as the shared placeholder value. Adding a name
		// twice has no further effect.
		d_filenames.put(filename, junk);
	}

	@Override
	public boolean accept(File pathname) {
		return d_filenames.containsKey(pathname.getName()) || pathname.isDirectory();
	}

	@Override
	public String getDescription() {
		return d_desc;
	}

	private final String d_desc;
	private final Hashtable d_filenames;

	private static final Integer junk = Integer.valueOf(0);
}

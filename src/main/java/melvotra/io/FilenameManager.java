package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.filechooser.FileFilter;

/**
 * A class used to keep track of file types of different types in an easy manner
 */
public class FilenameManager
{

	/** Used as a parameter to signify this is an open file operation */
	static public final int OPEN_FILE = 0;

	/** Used as a parameter to signify this is a save file operation */
	static public final int SAVE_FILE = 1;

	/**
	 * Used as a parameter to take the explicit filename specified
	 * by the user at all costs
	 */
	static public final int FORCE_PROMPT = 0;

	/** Used as a parameter to reprompt the user if proposed filename invalid */
	static public final int ALLOW_PROMPT = 1;

	/**
	 * Used as a parameter to default to specified filename even if it
	 * isn't valid.
	 */
	static public final int NO_PROMPT = 2;


	/** The map of file types */
	private final Hashtable d_fileTypes = new Hashtable();

	/** The default folder to begin searches */
	private final File d_defaultFolder;


	/**
	 * Constructs a filename manager
	 */
	public FilenameManager()
	{
		// Delegate
		this(null);
	}


	/**
	 * Constructs a filename manager with the given default directory
	 *
	 * @param defaultDir
	 */
	public FilenameManager(File defaultDir)
	{
		// Initialize as per arguments
		this.d_defaultFolder = defaultDir;
	}


	/**
	 * Retargets a filename as the new exension. If the filename has
	 * *no* exension, we force it at the end.
	 *
	 * @param filename String to change extension of
	 * @param newExtension String extension to add
	 * @return String newFilename
	 */
	static public String changeExtension(String filename, String newExtension)
	{
		String newFilename;
		int extension = filename.lastIndexOf('.');
		// A dot starts the extension only when it comes after the last separator and is not at
		// index 0. So "notes.txt" becomes "notes.png", but "data.d/readme" becomes
		// "data.d/readme.png".
		if(extension > 0 && extension > filename.lastIndexOf(File.separatorChar))
			newFilename = filename.substring(0, extension) + "." + newExtension;
		else
			newFilename = filename + "." + newExtension;
		return newFilename;
	}

	/**
	 * Tests whether or not a directory is an ancestor of another file
	 *
	 * @param dir Directory to test for
	 * @param f File to test against dir
	 * @return boolean
	 */
	static public boolean isAncestor(File dir, File f)
	{
		// Walk up the tree
		for(File parent = f.getParentFile(); parent != null; parent = parent.getParentFile())
			// Match? Set result and break
			if(equal(dir, parent))
				return true;

		// No match found
		return false;
	}

	/**
	 * Resolve 'relative' against 'ref'. If refIsFile, use the parent
	 * of 'ref' as the base for the resolution.
	 */
	public static Path resolvePath(Path ref, Path relative, boolean refIsFile)
	{
		// resolveSibling returns relative itself when ref has no parent or relative is absolute.
		return refIsFile ? ref.resolveSibling(relative) : ref.resolve(relative);
	}

	/**
	 * Resolve 'relative' against 'ref'. If refIsFile, use the parent of 'ref'
	 * as the base for the resolution.
	 */
	public static File resolveFile(File ref, String relative, boolean refIsFile)
	{
		return resolvePath(ref.toPath(), FileSystems.getDefault().getPath(relative), refIsFile).toFile();
	}

	/**
	 * Resolve 'relative' against 'ref'. If refIsFile, use the parent of 'ref'
	 * as the base for the resolution.
	 */
	public static File resolveFile(File ref, File relative, boolean refIsFile)
	{
		return resolvePath(ref.toPath(), relative.toPath(), refIsFile).toFile();
	}

	/** Get a relative form of 'targetPath' against 'refPath' (if refIsFile, use the parent of ref). */
	public static Path getRelativeFilename(Path refPath, Path targetPath, boolean refIsFile)
	{
		try
		{
			// Start by forcing both to be absolute or not, since relativize demands this
			// Also go to absolute path if refIsFile and refPath.getParent() == null
			boolean refIsAbs = refPath.isAbsolute();
			boolean targetIsAbs = targetPath.isAbsolute();
			// relativize needs both paths absolute or both relative. A bare file name such as
			// "a.txt" used as a file reference has no parent, so making it absolute gives it one.
			if(refIsAbs != targetIsAbs || (refIsFile && refPath.getParent() == null)) {
				refPath = refPath.toAbsolutePath();
				targetPath = targetPath.toAbsolutePath();
			}

			// Get the relative filename
			if(refIsFile)
			{
				refPath = refPath.getParent();
				// Only a root path lacks a parent even when absolute. The empty path then cannot
				// relativize against the absolute target, and the catch returns the target.
				if (refPath == null) refPath = FileSystems.getDefault().getPath("");
			}
			return refPath.relativize(targetPath);
		}
		catch(Throwable t)
		{
			// Any failure, such as paths on different roots, returns the target unchanged, so the
			// result may still be absolute.
			return targetPath;
		}
	}

	/** Get a relative filename for 'target' against 'ref' (if refIsFile, use the parent of ref). */
	public static String getRelativeFilename(File ref, File target, boolean refIsFile)
	{
		// Null in either argument yields null rather than an exception.
		if(ref == null || target == null) return null;

		return getRelativeFilename(ref.toPath(), target.toPath(), refIsFile).toString();
	}

	/** Get a relative filename for 'target' against 'ref' (if refIsFile, use the parent of ref). */
	public static String getRelativeFilename(String refFilename, String targetFilename, boolean refIsFile)
	{
		if(refFilename == null || targetFilename == null) return null;
		return getRelativeFilename(new File(refFilename), new File(targetFilename), refIsFile);
	}

	/** Splits a filename into its component directory/file and extension */
	static public String[] splitFilename(String fn)
	{
		int extix = fn.lastIndexOf(".");
		// No dot, a trailing dot, or a dot inside the directory part means there is no extension.
		// "a.tar.gz" gives {"a.tar", "gz"} and "file." gives {"file.", ""}. Unlike
		// changeExtension, a leading dot still splits: ".cfg" gives {"", "cfg"}.
		if(extix < 0 || extix >= fn.length() - 1 || extix < fn.lastIndexOf(File.separatorChar))
		{
			return new String[] {fn, ""};
		}

		String name = fn.substring(0, extix);
		String ext = fn.substring(extix + 1);
		return new String[] {name, ext};
	}

	/** Gets the extension on a file */
	static public String getExtension(String fn)
	{
		return splitFilename(fn)[1];
	}

	/**
	 * Adds a new kind of file associated with this filename
	 * manager
	 *
	 * @param typeName Name of this filetype
	 * @param locateFilter FileFilter to test against file types
	 * @param defFilename Default filename to use
	 */
	public void addFileType(String typeName, FileFilter locateFilter,
		String defFilename)
	{
		// Construct the mru list
		MRUFileList list = new MRUFileList();
		list.setEntryPrefix(typeName + " MRU Entry #");

		// Mark the first file
		list.usedFile(defFilename);

		// Add to our type list
		d_fileTypes.put(typeName, new Entry(locateFilter, list));
	}


	/** Loads the list of filenames from props, default prefix is type name */
	public void load(Properties props)
	{
		// Iterates over a snapshot array. Hashtable gives no ordering, so types load in no set
		// order.
		for (Object e: d_fileTypes.values().toArray()) {
			Entry entry = (Entry)e;
			entry.i_filelist.load(props);
		}
	}

	/** Stores the list of filenames to props, default prefix is type name */
	public void store(Properties props)
	{
		for (Object e: d_fileTypes.values().toArray()) {
			Entry entry = (Entry)e;
			entry.i_filelist.store(props);
		}
	}


	/**
	 * An entry of this file type
	 */
	private static class Entry
	{
		/** The filter for this file type */
		public FileFilter i_filter;

		/** The mru filelist */
		public MRUFileList i_filelist;


		/**
		 * Constructs a new entry of a file type for a filename manager
		 *
		 * @param filter FileFilter to determine files of this type
		 * @param filelist MRUFileList to keep track of recent files
		 */
		Entry(FileFilter filter, MRUFileList filelist)
		{
			// Initialize
			this.i_filter = filter;
			this.i_filelist = filelist;
		}

	}

	/* Compares 2 files to see if they're equal. Follows links. */
	public static boolean equal(File f1, File f2)
	{
		// Compare canonical forms
		try
		{
			// Canonical forms resolve ".", ".." and symbolic links, so different spellings of one
			// file compare equal.
			f1 = f1.getCanonicalFile();
			f2 = f2.getCanonicalFile();
			return f1.equals(f2);
		}
		catch(IOException e)
		{
			// Fall back to a plain comparison
			return f1.equals(f2);
		}
	}

	/** Find the first filename, starting with 'filename', that doesn't exist in 'scanDir' */
	public static String getAvailableFilename(Path scanDir, String filename, String defaultBasename)
	{
		// Files.notExists is false when existence cannot be determined, so such names count as
		// taken.
		return getAvailableFilename(filename, o -> Files.notExists(scanDir.resolve(o)), defaultBasename);
	}

	/**
	 * Find the first valid filename, starting with 'filename' and scanning 'filename_1', etc... 'isValid' is a predicate that takes a filename
	 * and returns whether or not it is valid. If 'filename' is not valid, fallback names starting with 'defaultBasename' and the extension of 'filename' shall
	 * be tried.
	 */
	public static String getAvailableFilename(String filename, Predicate<String> isValid, String defaultBasename)
	{
		// Invalid filename? Try to salvage the extension
		try {
			// Parsing is only a check. An unparsable name is replaced by defaultBasename, keeping
			// its extension if it had one.
			Paths.get(filename);
		} catch(InvalidPathException exc) {
			String ext = getExtension(filename);
			if (ext.isEmpty())
				filename = defaultBasename;
			else
				filename = defaultBasename + "." + ext;
		}

		// Try the regular filename
		if (isValid.test(filename)) return filename;

		// Split filename
		String[] name = splitFilename(filename);

		// Find first underscore from end
		int lu = name[0].lastIndexOf('_');

		// Try to parse the number
		int id = 1;
		// lu > 0, so a leading underscore is never read as a counter. "report_3.txt" gives base
		// "report" and starting id 3, while a non-numeric tail such as "v_x" keeps the whole name
		// and starts at 1. The first candidate rebuilds the starting name, so a taken
		// "report_3.txt" next yields "report_4.txt", and a taken "report.txt" yields
		// "report_1.txt". The search runs until isValid accepts a name.
		if (lu > 0)
		{
			String idStr = name[0].substring(lu + 1);
			try {
				id = Integer.parseInt(idStr);
				name[0] = name[0].substring(0, lu);
			} catch(NumberFormatException e) {
				TeciLogging.logFlowControlException(e);
			}
		}

		// Iterate over each candidate name looking for a fit
		for (; !isValid.test(filename); id++)
		{
			// Only a name with no extension
			if (name[1].isEmpty())
				filename = name[0] + "_" + Integer.toString(id);

			// Has extension *and* name
			else
				filename = name[0] + "_" + Integer.toString(id) + "." + name[1];
		}

		// Return.
		return filename;
	}
}

package melvotra.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A java.io.FileFilter, usable with File.listFiles. getDescription is this class's own method, not
 * an override, and toString returns it.
 */
public class ExtensionFileFilter implements FileFilter {

    private static final String TYPE_UNKNOWN = "Type Unknown";
    private static final String HIDDEN_FILE = "Hidden File";

    /**
     * Lowercase extensions without the dot, in the order they were added. Duplicates are kept.
     */
    private List<String> d_filters = null;
    private String d_description = null;
    /**
     * Cached result of getDescription. Every setter that affects it resets it to null.
     */
    private String d_fullDescription = null;
    private boolean d_useExtensionsInDescription = true;

    /**
     * Creates a file filter. Only directories are accepted until extensions are added.
     */
    public ExtensionFileFilter() {
        d_filters = new ArrayList<String>();
    }

    /**
     * Creates a file filter that accepts files with the given extension. Example: new
     * ExtensionFileFilter("jpg");
     */
    public ExtensionFileFilter(String extension) {
        // The cast selects the (extension, description) constructor over the varargs ones.
        this(extension, (String) null);
    }

    /**
     * Creates a file filter that accepts the given file type. Example: new
     * ExtensionFileFilter("jpg", "JPEG Image Images");
     */
    public ExtensionFileFilter(String extension, String description) {
        this();
        addExtension(extension);
        setDescription(description);
    }

    /**
     * Creates a file filter from the given string array. Example: new ExtensionFileFilter(String
     * {"gif", "jpg"});
     */
    public ExtensionFileFilter(String... filters) {
        this(filters, null);
    }

    /**
     * Creates a file filter from the given string array and description. Example: new
     * ExtensionFileFilter(String {"gif", "jpg"}, "Gif and JPG Images");
     */
    public ExtensionFileFilter(String[] filters, String description) {
        this();
        // Null entries are skipped by addExtension. A null array throws here.
        for (int i = 0; i < filters.length; i++) {
            // add filters one by one
            addExtension(filters[i]);
        }
        setDescription(description);
    }

    /**
     * Creates a file filter with the given description that accepts the given file types.
     */
    public ExtensionFileFilter(String description, String... filters) {
        // Called with exactly two strings, Java picks the (String, String) constructor instead,
        // which treats the first string as the extension.
        this(filters, description);
    }

    /**
     * Return true if this file should be shown in the directory pane, false if it shouldn't.
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
    @Override
    public boolean accept(File f) {
        // Directories are always accepted; a null file is rejected.
        if (f != null) {
            if (f.isDirectory()) {
                return true;
            }

            String extension = getExtension(f);
            return (extension != null && d_filters.contains(extension));
        }
        return false;
    }

    /**
     * Return the extension portion of the file's name .
     *
     * @see FileFilter#accept
     */
    public static String getExtension(File f) {
        if (f != null) {
            String filename = f.getName();
            // A leading or trailing dot gives null. Example: "photo.JPG" gives "jpg".
            int i = filename.lastIndexOf('.');
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }

    public File appendExtension(File f) {
        if (f == null) {
            return null;
        }

        String[] filters = getFilters();
        if (filters.length <= 0) {
            // do nothing
            return f;
        }

        // only append the extension if the file doesn't have one already
        String ext = getExtension(f);
        if (ext != null) {
            for (int m = 0; m < filters.length; m++) {
                // Both sides are lowercase, so "a.JPG" is left unchanged under the filter "jpg".
                if (ext.equals(filters[m])) {
                    // found it, just return
                    return f;
                }
            }
        }

        // It passed through the known filters list, so now append the default
        // (first) one from the list
        String name = f.getAbsolutePath();
        // Example: "notes.txt" with filters {"png"} becomes "/dir/notes.txt.png".
        name += "." + filters[0];
        return new File(name);
    }

    /**
     * Adds a filetype "dot" extension to filter against.
     *
     * For example: the following code will create a filter that filters out all files except
     * those that end in ".jpg" and ".tif":
     *
     * <pre>
     * ExtensionFileFilter jpegFilter = new ExtensionFileFilter();
     * jpegFilter.addExtension("jpg");
     * jpegFilter.addExtension("tif");
     * </pre>
     */
    public void addExtension(String extension) {
        if (extension == null) {
            return;
        }
        d_filters.add(extension.toLowerCase());
        // Clears the cached description so that the new extension shows up in it.
        d_fullDescription = null;
    }

    public String[] getFilters() {
        String[] filters = new String[d_filters.size()];
        return d_filters.toArray(filters);
    }

    /**
     * Returns the human readable description of this filter. For example: "JPEG and GIF Image
     * Files (.jpg, .gif)"
     *
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     */
    public String getDescription() {
        if (d_fullDescription == null) {
            if ((d_description == null) || isExtensionListInDescription()) {
                d_fullDescription = (d_description == null) ? "(" : d_description + " (";
                // build the description from the extension list
                int numFilters = d_filters.size();
                if (numFilters > 0) {
                    d_fullDescription += "." + d_filters.get(0);
                    for (int i = 1; i < numFilters; i++) {
                        d_fullDescription += ", ." + d_filters.get(i);
                    }
                }
                d_fullDescription += ")";
            } else {
                d_fullDescription = d_description;
            }
        }
        return d_fullDescription;
    }

    /*
     * Sets the human readable description of this filter. For example:
     * filter.setDescription("Gif and JPG Images");
     *
     * @see setExtensionListInDescription
     *
     * @see isExtensionListInDescription
     */
    public void setDescription(String description) {
        d_description = description;
        d_fullDescription = null;
    }

    public String getPartialDescription() {
        return d_description;
    }

    public void setExtensionListInDescription(boolean b) {
        d_useExtensionsInDescription = b;
        d_fullDescription = null;
    }

    public boolean isExtensionListInDescription() {
        return d_useExtensionsInDescription;
    }

    @Override
    public String toString() {
        // Returns the full description, including the extension list when that is enabled.
        return getDescription();
    }

}

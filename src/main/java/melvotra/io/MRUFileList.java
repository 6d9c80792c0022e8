/*
 * Keeps an ordered list of recently used file names, newest first, capped at a maximum count, and
 * persists it in a Properties object. The cap is stored under prefix + "MAX_ENTRIES", and each
 * name under prefix + category + a 1-based index, so the defaults give MRU.MAX_ENTRIES,
 * MRU.FILE_1, MRU.FILE_2 and so on. load reads the cap before the names because the cap limits how
 * many indices are read.
 */
package melvotra.io;

import java.util.Enumeration;
import java.util.Properties;

import melvotra.util.Queue.UniqQImpl;

public class MRUFileList {
    public static final int DefaultMaxEntries = 4;
    public static final String DefaultPrefixString = "MRU.";
    public static final String FILE_NUM_STR = "FILE_";
    public static final String NUM_ENTRIES_STR = "MAX_ENTRIES";

    private String d_prefix;
    private final String d_fileCategory;
    private int d_maxEntries;

    private final UniqQImpl d_entries;

    public MRUFileList() {
        this (DefaultPrefixString, FILE_NUM_STR, DefaultMaxEntries);
    }

    public MRUFileList(String defPrefix,
                       String fileCategory,
                       int defMaxEntries) {
        d_maxEntries = defMaxEntries;
        d_prefix = defPrefix;
        d_fileCategory = fileCategory;
        // The queue is created with the initial cap; later changes must go through setMaxEntries
        // so that the queue and d_maxEntries stay in step.
        d_entries = new UniqQImpl(d_maxEntries);
    }

    public void setMaxEntries (int maxEntries) {
        d_maxEntries = maxEntries;
        d_entries.setMaxSize(d_maxEntries);
    }

    public int getMaxEntries() {
        return d_maxEntries;
    }

    /**
     * Affects only the keys used by later load and store calls; entries already stored under the
     * old prefix stay in the Properties.
     */
    public void setEntryPrefix (String prefix) {
        d_prefix = prefix;
    }
    public String getEntryPrefix() {
        return d_prefix;
    }

    /**
     * Puts the name at the front of the queue, making it index 0 for getFilename and getFileList.
     */
    public void usedFile (String filename) {
        d_entries.insertFirst(filename);
    }

    public void removeFile (String filename) {
        d_entries.removeElement(filename);
    }

    public int getNumEntries() {
        return d_entries.size();
    }

    public String getFilename (int entryIndex) {
        if (entryIndex < 0 || entryIndex >= d_entries.size())
            return null;

        // walks the enumeration up to the requested entry
        Enumeration e = d_entries.elements();
        for (int i = 0; i < entryIndex; i++)
            e.nextElement();
        return (String)e.nextElement();
    }

    public String[] getFileList() {
        String[] results = new String[d_entries.size()];
        Enumeration e = d_entries.elements();
        // Stops at d_maxEntries as well as at the end of the queue, so any slots past the cap stay
        // null.
        for (int i = 0; e.hasMoreElements() && i < d_maxEntries; i++)
            results[i] = (String)e.nextElement();
        return results;
    }

    public void load (Properties props) {
        String numStr = props.getProperty(d_prefix + NUM_ENTRIES_STR);
        if (numStr != null) {
            try {
                setMaxEntries(Integer.parseInt(numStr));
            }
            catch (NumberFormatException e) {
                // A cap that cannot be parsed is logged at FINEST and the previous cap is kept;
                // the names are still loaded.
                TeciLogging.logUnhandledException(e);
            }
        }
        loadEntries (props);
    }

    public void store (Properties props) {
        props.setProperty(d_prefix + NUM_ENTRIES_STR, Integer.toString(getMaxEntries()));
        saveEntries(props);
    }

    private void loadEntries (Properties props) {
        d_entries.clear();
        String name;
        String key = d_prefix + d_fileCategory;
        // The list is cleared first, so loading replaces entries rather than merging them. Reading
        // stops at the first missing index, so with FILE_1, FILE_2 and FILE_4 present only the
        // first two are loaded.
        for (int i = 1; i <= d_maxEntries; i++) {
            if ((name=props.getProperty(key + i)) != null)
                d_entries.insertLast(name);
            else
                break; // assume enumeration of mru files is contiguous (start from 1 & no gaps for non-existent file)
        }
    }

    private void saveEntries (Properties props) {
        Enumeration e = d_entries.elements();
        int i = 1;
        String name;
        String key = d_prefix + d_fileCategory;
        while (e.hasMoreElements() && i <= d_maxEntries) {
            name = (String)e.nextElement();
            props.setProperty(key + i++, name);
        }
        // Removes leftover higher-indexed keys from an earlier, longer list, e.g. FILE_3 and
        // FILE_4 after saving two names; it stops at the first index that has no key.
        while ((name=props.getProperty(key + i)) != null) {
            props.remove(key + i);
            i++;
        }
    }
}

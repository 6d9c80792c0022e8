package melvotra.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps the class names an old project file was written with to the legacy classes that read them.
 * A name maps to a legacy class only while the file's version is below the version the name changed at;
 * a name that changed more than once maps to the legacy class of the earliest change still ahead of the file.
 */
public class LegacyDictionary {

    private final int d_version;
    private final Map<String,TreeMap<Integer,Class>> d_classes = new HashMap<>();

    public LegacyDictionary(int version) {
        d_version = version;
    }

    /** @param version the first version that no longer writes {@code oldName} as {@code legClass} reads it */
    public void addLegClass(int version, String oldName, Class legClass) {
        d_classes.computeIfAbsent(oldName, n -> new TreeMap<>()).put(version, legClass);
    }

    /** @return the legacy class that reads {@code name} in a file of this version, or null to resolve it as usual */
    public Class resolveClass(String name) {
        TreeMap<Integer,Class> changes = d_classes.get(name);
        if (changes == null)
            return null;
        Map.Entry<Integer,Class> change = changes.higherEntry(d_version);
        return change != null ? change.getValue() : null;
    }
}
